package renbeto.analytics.core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends events to SQS queues named per token. Messages that fail, or that are posted without a
 * token, are kept in memory and in EventStore and retried in size-limited batches.
 */
public class SqsReporter {

    private static final String TAG = "BaseShelter";

    private static final String AUTH_URL = "https://sdk.ua-service.example/sdk/api/auth.php";

    private static final String SQS_BASE_URL = "https://sqs.ap-northeast-1.amazonaws.com/AWS_ACCOUNT_ID";
    private static final String ERROR_QUEUE_URL = SQS_BASE_URL + "/ua_errors_";
    private static final String ACTION_SEND_MESSAGE = "?Action=SendMessage";
    private static final String activeUserQueueUrl = SQS_BASE_URL + "/active_user";


    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs token fetches and active-user sends one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * retryPending is set whenever a message is stored for retry. pendingRequests counts retry
     * batches still in flight.
     */
    private final AtomicBoolean retryPending = new AtomicBoolean();
    private final AtomicInteger pendingRequests = new AtomicInteger();

    private final ConcurrentHashMap<Long, String> pendingMessages = new ConcurrentHashMap<Long, String>();
    private final JsonConverter serializer = new JsonConverter();

    private EventStore storage;
    private String serverName;
    private long sequence;


    protected SqsReporter(String name){
        this.serverName = name;
    }

    /**
     * If EventStore construction throws, null is returned and callers skip storage. The next call
     * tries again.
     */
    private EventStore getStorage() {
        if (storage == null) {
            synchronized (SqsReporter.class) {
                try {
                    if (storage == null) {
                        storage = new EventStore(UAPublics.getContext(), serverName);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return storage;
    }

    /*
     * 메모리와 DB 및 스토리지상에 저장된 모든 메세지를 선택
     */
    @NonNull
    private TreeMap<Long, String> selectPending() {
        if (UAInitializer.DEBUGGING) Log.d(TAG, "select() called with: ");
        // Keys grow with nanoTime, so TreeMap order is oldest first. A stored entry replaces an
        // in-memory one with the same key.
        TreeMap<Long, String> added = new TreeMap<Long, String>();

        if (pendingMessages.size() > 0) {
            added.putAll(pendingMessages);
        }

        EventStore storage = getStorage();
        if (storage != null) {
            Map<Long, String> stored = storage.loadAll();
            if (stored.size() > 0) {
                added.putAll(stored);
            }
        }
        return added;
    }

    /*
     * 메모리상에서 및 스토리지에 저장된 메세지 삭제
     */
    private void removeMessages(Collection<Long> removeKeys) {
        if (UAInitializer.DEBUGGING)  Log.d(TAG, "remove() called with: removeKeys = [" + removeKeys + "]");
        // insertMessage saves each in-memory message to the store as well, so the store receives
        // the full key set whenever there is a key.
        boolean needsToRemoveAtStorage = !removeKeys.isEmpty();
        for (long key : removeKeys) {
            pendingMessages.remove(key);
        }

        if (needsToRemoveAtStorage) {
            EventStore storage = getStorage();
            if (storage != null) {
                storage.removeAll(removeKeys);
            }
        }
    }

    /*
     * 메모리 상, 스토리지상에 메세지 저장
     */
    private void insertMessage(@NonNull String message) {
        if (UAInitializer.DEBUGGING) Log.d(TAG, "insert() called with: ");
        // 나노초와 일련번호로 중복되지 않는 키 생성
        long key = (System.nanoTime() * 100) + (++sequence);
        pendingMessages.put(key, message);

        EventStore s = getStorage();
        if (s != null) {
            // The whole in-memory map is saved on every insert, not only the new entry.
            s.saveAll(pendingMessages);
        }
    }

    /*
     * 토큰 조회 후 활성 유저 데이터 전송.
     */
    public final void authenticate() {
        // Sends nothing once the active user is reported, or if the device data cannot be
        // serialized.
        if(UAPublics.isActiveUserReported()) {
            return;
        }
        DeviceData devInfo = new DeviceData();
        final String payload = serializer.toJson(devInfo);

        if (payload == null) {
            return;
        }

        withToken(token -> submitAsync(payload, token));
    }

    /*
     * 토큰 조회
     */
    private void withToken(final ResultCallback tokenCallback) {
        // With a cached token, the callback runs at once on the caller's thread. Otherwise the
        // fetch runs on the executor, and the result arrives on the main thread, possibly as null.
        String token = UAPublics.getToken();
        if (token == null) {
            executor.execute(() -> fetchAuthToken(tokenCallback));
        } else {
            tokenCallback.onResult(token);
        }
    }

    /*
     * 이벤트 서버 전송
     */
    public final void postEvent(@Nullable Event event) {
        if (UAInitializer.DEBUGGING) Log.d(TAG, "post() called with: data = [" + event + "]");
        if (event == null) {
            return;
        }
        final String payload = serializer.toJson(event);
        if (payload == null) {
            return;
        }
        withToken(token -> sendToServer(payload, token));
    }

    /*
     * 서버로 전송하지 못한 데이터 다시 전송 시도
     */
    public final void postFailedData() {
        if (UAInitializer.DEBUGGING) Log.d(TAG, "postFailedData() called with: ");
        // Skipped while any batch is in flight, so two flushes never send the same stored keys.
        // The flag is cleared first so that new failures can set it again.
        if (pendingRequests.get() != 0) {
            // 전송 중
            return;
        }
        retryPending.set(false);

        authenticate();
        withToken(this::flushPending);
    }


    /*
     * 서버로 전송하지 못한 메세지들 전송시도.
     */
    private void sendBatch(String tokenId, @NonNull Map<Long, String> messages) {
        if (messages.size() == 0) {
            return;
        }
        // 현재 요청 개수 저장.
        pendingRequests.incrementAndGet();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("MessageBody", buildPayload(tokenId, messages.values()));
        String url = ERROR_QUEUE_URL + tokenId + ACTION_SEND_MESSAGE;
        HttpUtils requestSession = UAPublics.getHttpUtils();
        requestSession.request(true, url, parameters, CallbackWrapper.wrap(
                (response, success, error) -> onBatchSent(messages, response, success, error)));
    }

    /*
     * 서버 전송할 데이터 메세지 포맷 변경
     */
    public static String buildPayload(String tokenId, Collection<String> bodies) {
        // Bodies must already be JSON; empty ones are skipped. E.g. token t1 with bodies {"a":1}
        // and "" gives {"server":"t1","data":[{"a":1}]}.
        StringBuilder builder = new StringBuilder();
        builder.append('{')
                .append("\"server\":")
                .append("\"").append(tokenId)
                .append("\"").append(",")
                .append("\"data\":").append("[");
        boolean isFirst = true;
        for (String body : bodies) {
            if (!TextUtils.isEmpty(body)) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(",");
                }
                builder.append(body);
            }
        }
        builder.append("]")
                .append('}');
        return builder.toString();
    }

    /*
     * 서버 전송할 데이터 메세지 포맷 변경
     */
    public static String buildPayload(String tokenId, String... bodies) {
        StringBuilder builder = new StringBuilder();
        builder.append('{')
                .append("\"server\":")
                .append("\"").append(tokenId)
                .append("\"").append(",")
                .append("\"data\":").append("[");
        boolean isFirst = true;
        for (String body : bodies) {
            if (!TextUtils.isEmpty(body)) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    builder.append(",");
                }
                builder.append(body);
            }
        }
        builder.append("]")
                .append('}');
        return builder.toString();
    }

    /*
     * 데이터가 SQS 서버로 전송 성공한 경우, 전송한 메세지를 삭제
     */
    private void onBatchSent(@NonNull Map<Long, String> messages, String response, boolean success, Throwable error) {
        // Messages are deleted only after a successful send. A failed batch stays stored and sets
        // the retry flag again for the next flush. The counter drops either way.
        if (success) {
            removeMessages(messages.keySet());
        } else {
            retryPending.set(true);
        }
        pendingRequests.decrementAndGet();
    }

     /*
     * 저장된 전송 실패 메세지를 묶어서 다시 전송
     */
    final void flushPending(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // 서버로 전송하지 못한 메세지들 조회
        TreeMap<Long, String> all = selectPending();
        int remaining = all.size();

        if (remaining == 0) {
            return;
        }

        // 약 200000 바이트 단위로 묶어서 전송
        while (remaining > 0) {
            int byteCount = 0;
            Map<Long, String> messages = new HashMap<Long, String>();
            Map.Entry<Long, String> item;
            // A batch closes once it reaches 200000 bytes, so it can exceed that limit by its last
            // message. For example, 150000 and 80000 byte messages go together as 230000 bytes.
            while (byteCount < 200000
                    && (item = all.pollFirstEntry()) != null) {
                String message = item.getValue();
                byteCount += message.getBytes().length;
                if (!TextUtils.isEmpty(message)) {
                    messages.put(item.getKey(), message);
                }
            }
            if (messages.size() > 0) {
                sendBatch(token, messages);
            }
            remaining = all.size();
        }
    }

    /*
     * 서버 전송
     */
    private void sendToServer(String message, String token) {
        // A null token means no auth result. The message is kept for retry.
        if (token == null) {  // 서버 인증을 받지 못 한 상태일 경우 메세지를 메모리에 put
            retryPending.set(true);
            insertMessage(message);
            UAPublics.notifySendFailed();
        } else if (token.length() > 0) { // SQS 서버에게 데이터 전송 시도
            Map<String, String> parameters = new HashMap<>();
            parameters.put("MessageBody", buildPayload(token, message));

            String url = ERROR_QUEUE_URL + token + ACTION_SEND_MESSAGE;
            HttpUtils requestSession = UAPublics.getHttpUtils();
            requestSession.request(true, url, parameters, CallbackWrapper.wrap(
                    (response, success, error) -> onEventSent(message, response, success, error)));
        }
    }

    /**
     * @desc 메세지 전송 결과 처리
     */
    private void onEventSent(String message, String response, boolean success, Throwable error) {
        // After a successful send, the active user report is attempted and stored messages are
        // flushed if any are waiting.
        if (success) { // 전송 성공
            authenticate(); // 활성 유저 처리
            if (retryPending.get()) {
                // 메세지 전송 시도
                postFailedData();
            }
        } else { // 전송 실패
            // 보관소에 메세지 저장.
            retryPending.set(true);
            insertMessage(message);
            UAPublics.notifySendFailed();
        }
    }


    // 인증 토큰 요청
    final void fetchAuthToken(final ResultCallback tokenCallback) {
        // The token is checked again on the executor, because an earlier queued fetch may have
        // cached one.
        String token = UAPublics.getToken();
        // 캐시에 토큰이 있는 경우 인증 요청 처리하지 않음
        if (token != null) {
            mainHandler.post(() -> deliverToken(tokenCallback, token));
            return;
        }

        // 비동기 처리로 인한 결과값 반환.
        // baseUrl, Map, Listener
        HttpUtils requestSession = UAPublics.getHttpUtils();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("dev_key", DeviceInfo.devKey);
        parameters.put("app_key", DeviceInfo.appKey);
        requestSession.request(false, AUTH_URL, parameters, CallbackWrapper.wrap(
                (response, success, error) -> onAuthResponse(tokenCallback, response, success, error)));

    }

    // auth 서버 통신 응답 결과값 반환.
    private void onAuthResponse(ResultCallback tokenCallback, String response, boolean success, Throwable error) {
        if (success) {
            // 파라미터 : 데이터, 데이터 저장 할 객체 namespace
            AuthResponse entity = serializer.fromJson(response, AuthResponse.class);

            if (entity != null) {
                final String tokenId = entity.getToken();
                // The token is cached before delivery, so later calls skip the auth request.
                UAPublics.setToken(tokenId);
                mainHandler.post(() -> deliverResult(tokenCallback, tokenId));
            } else {          // 서버에서 내려준 데이터 값이 없는 경우
                mainHandler.post(() -> notifyEmptyResponse(tokenCallback));
            }
        } else {  // 서버와 연결 실패 -- 응답값 없는 경우
            // Both failure paths deliver null, which sendToServer treats as unauthenticated and
            // stores the message.
            mainHandler.post(() -> notifyConnectionFailed(tokenCallback));
        }
    }

    /*
     * 응답값 없는 경우 토큰값 null 전달.
     */
    static void notifyConnectionFailed(ResultCallback tokenCallback) {
        tokenCallback.onResult(null);
    }

    /*
     * 서버에서 내려준 값없는 경우에 대한 토큰값을 null 전달.
     */
    static void notifyEmptyResponse(ResultCallback tokenCallback) {
        tokenCallback.onResult(null);
    }

    /*
     * @desc tokenCallback 함수 객체 매개변수로 토큰 전달 해주는 부분
     */
    private static void deliverToken(ResultCallback tokenCallback, String token) {
        tokenCallback.onResult(token);
    }


    static void deliverResult(ResultCallback tokenCallback, String token) {
        tokenCallback.onResult(token);
    }

    /**
     * 활성 유저 데이터 전송
     *
     * @param payload 활성 유저 데이터
     * @param tokenId device 인증 토큰
     */
    final void submitAsync(final String payload, final String tokenId) {
        if (TextUtils.isEmpty(tokenId)) return;
        executor.execute(() -> sendActiveUserMessage(tokenId, payload));
    }

    /**
     * 활성유저 데이터를 파라미터들(토큰 , 활성 유저 데이터)를 이용하여 서버 전송 수행
     * @param tokenId device 인증 토큰
     * @param payload 활성 유저 데이터
     */
    private void sendActiveUserMessage(String tokenId, String payload) {
        // 서버로 활성 유저 처리 .
        if(UAPublics.isActiveUserReported()) {
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put("MessageBody", buildPayload(tokenId, payload));
        HttpUtils requestSession = UAPublics.getHttpUtils();
        requestSession.request(false, activeUserQueueUrl + ACTION_SEND_MESSAGE, parameters, CallbackWrapper.wrap(this::onActiveUserSent));
    }

    /**
     * 활성 유저 데이터 전송 완료 여부 처리
     * @param response 서버 응답 값
     * @param success 성공 여부
     * @param error 에러
     */
    private void onActiveUserSent(String response, boolean success, Throwable error) {
        // 활성 유저 전송 완료 처리
        if (success) {
            // Marked only on success. After a failure, the report is tried again through
            // authenticate after a later successful send.
            UAPublics.markActiveUserReported();
            if (retryPending.get()) {
                postFailedData();
            }
        }
    }
}
