/*
 * Runs SqsReporter under Robolectric, with or without the local Backend. Tests call startBackend
 * only when a server should answer, and they reset the SDK through UAInitializerTest.start. They
 * poll with await, which keeps the main looper running between checks. The event queue is named
 * after the current token, so errorQueue must be read once the token is set. stored opens a second
 * EventStore on the same database to see what the reporter kept.
 */
package renbeto.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renbeto.analytics.stub.Backend;

@RunWith(RobolectricTestRunner.class)
public class SqsReporterTest {

    private final JsonConverter json = new JsonConverter();
    private Backend backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            // Frees port 443 so that the next test can bind it again. Tests that never started a
            // backend have nothing to stop.
            backend.stop();
        }
    }

    private void startBackend() throws Exception {
        // The null output stream discards the backend's log line for each kept message.
        backend = new Backend("stubs/standin.p12", new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Fails the test once the deadline passes without done becoming true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, which under Robolectric run only when
            // idled from the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        // Waits half a second with the looper running, so that a late or duplicate send shows up
        // before the counts are asserted.
        await(() -> System.currentTimeMillis() > end);
    }

    private List<String> errorQueue() {
        // With no token, this reads the queue named ua_errors_null.
        return backend.messages("ua_errors_" + UAPublics.getToken());
    }

    /** What a new EventStore of the reporter's name loads. */
    private static Map<Long, String> stored() {
        try (EventStore store = new EventStore(RuntimeEnvironment.getApplication(), UAInitializer.REPORTER_NAME)) {
            return store.loadAll();
        }
    }

    private static Event event(String name, String value) {
        return new Event(name, Collections.singletonMap("value", value));
    }

    @Test
    public void buildPayloadSkipsEmptyBodies() {
        String expected = "{\"server\":\"t1\",\"data\":[{\"a\":1},{\"b\":2}]}";
        // Both the empty string and null are skipped, so only the two objects reach data, in
        // argument order.
        assertEquals(expected, SqsReporter.buildPayload("t1", "{\"a\":1}", "", null, "{\"b\":2}"));
        // The list form skips the leading empty entry in the same way.
        assertEquals(expected, SqsReporter.buildPayload("t1", Arrays.asList("", "{\"a\":1}", "{\"b\":2}")));
    }

    @Test
    public void postedEventsArriveInTheTokensQueue() throws Exception {
        startBackend();
        SqsReporter reporter = UAInitializerTest.start();
        Event login = event("login", "u1");
        Event purchase = event("purchase", "9.99");
        reporter.postEvent(login);
        reporter.postEvent(purchase);
        // A null event is dropped: exactly two messages are expected.
        reporter.postEvent(null);
        await(() -> errorQueue().size() == 2);
        // The results are compared as sets, because the two sends may arrive in either order.
        settle();
        String token = UAPublics.getToken();
        assertEquals(new HashSet<>(Arrays.asList(
                        SqsReporter.buildPayload(token, json.toJson(login)),
                        SqsReporter.buildPayload(token, json.toJson(purchase)))),
                new HashSet<>(errorQueue()));
    }

    @Test
    public void theActiveUserIsReportedOnce() throws Exception {
        startBackend();
        SqsReporter reporter = UAInitializerTest.start();
        await(() -> backend.messages("active_user").size() == 1);
        // A new DeviceData reads battery and storage again, so this equality needs those readings
        // to stay the same between the two reports.
        String expected = SqsReporter.buildPayload(UAPublics.getToken(), json.toJson(new DeviceData()));
        // A second authenticate must not report the active user again; the list must still hold
        // one message.
        reporter.authenticate();
        settle();
        assertEquals(Collections.singletonList(expected), backend.messages("active_user"));
        assertTrue(expected.contains("\"devKey\":\"example-dev-key\",\"appKey\":\"example-app-key\""));
    }

    @Test
    public void anEventPostedWhileNoServerAnswersIsKept() throws Exception {
        // No backend is started, so the send fails and the event has to be stored.
        SqsReporter reporter = UAInitializerTest.start();
        Event login = event("login", "u1");
        reporter.postEvent(login);
        await(() -> stored().size() == 1);
        assertEquals(json.toJson(login), stored().values().iterator().next());
    }

    @Test
    public void aRefusedSendKeepsTheEventAndDropsTheToken() throws Exception {
        startBackend();
        SqsReporter reporter = UAInitializerTest.start();
        await(() -> backend.messages("active_user").size() == 1);
        // The backend never issued this token, so it answers 400 for the queue, and the reporter
        // must keep the event and clear the token.
        UAPublics.setToken("not-issued");
        Event login = event("login", "u1");
        reporter.postEvent(login);
        await(() -> stored().size() == 1);
        assertNull(UAPublics.getToken());

        // The next send succeeds and resends the kept event, which then leaves the store too.
        reporter.postEvent(event("logout", "u1"));
        await(() -> errorQueue().size() == 2);
        await(() -> stored().isEmpty());
        assertTrue(errorQueue().contains(SqsReporter.buildPayload(UAPublics.getToken(), json.toJson(login))));
    }

    @Test
    public void keptEventsAreResentInBatchesOnTheNextStart() throws Exception {
        SqsReporter reporter = UAInitializerTest.start();
        // Three events of about 120,000 characters each. The restart below must send them as
        // exactly two messages, with every event in one of them.
        char[] large = new char[120000];
        Arrays.fill(large, 'x');
        for (int i = 0; i < 3; i++) {
            reporter.postEvent(event("upload" + i, new String(large)));
        }
        await(() -> stored().size() == 3);
        // The backend comes up only after all three events are stored. The second start then acts
        // as a new process, whose init resends what was kept.
        startBackend();
        UAInitializerTest.start();
        await(() -> stored().isEmpty());
        List<String> batches = errorQueue();
        assertEquals(2, batches.size());
        String both = batches.get(0) + batches.get(1);
        assertTrue(both.contains("upload0") && both.contains("upload1") && both.contains("upload2"));
    }
}
