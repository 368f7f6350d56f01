/*
 * Persists message bodies under long ids in one table, so they survive a restart until they are
 * deleted. loadAll reads the whole table, saveAll inserts or overwrites, and removeAll deletes by
 * id. Each write method runs in one transaction, so a failure part-way through leaves the table as
 * it was.
 */
package renbeto.analytics.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Keeps the messages that could not be sent, by key, in an SQLite database of the given name. */
public class EventStore extends SQLiteOpenHelper {

    private static final String TABLE = "messages";

    public EventStore(Context context, String name) {
        // Version 1 with no cursor factory. Raising the version makes SQLite call onUpgrade, which
        // changes nothing.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes id the rowid, so ids are unique and lookups by id are direct.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far: there is nothing to migrate.
    }

    public Map<Long, String> loadAll() {
        Map<Long, String> messages = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"id", "body"},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // The indexes follow the projection order: 0 is id and 1 is body. A duplicate id
                // cannot occur because id is the primary key.
                messages.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return messages;
    }

    public void saveAll(Map<Long, String> messages) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues is reused for every row. Each pass overwrites both keys, so no
            // value carries over from the previous row.
            ContentValues values = new ContentValues();
            for (Map.Entry<Long, String> message : messages.entrySet()) {
                values.put("id", message.getKey());
                values.put("body", message.getValue());
                // CONFLICT_REPLACE means that saving an id that already exists replaces its body
                // instead of failing. Saving {5: "a"} and then {5: "b"} leaves one row, 5 → "b".
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark, endTransaction rolls back every insert. An empty map commits an
            // empty transaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeAll(Collection<Long> keys) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Long key : keys) {
                // An id that is not in the table deletes nothing and raises no error.
                db.delete(TABLE, "id = ?", new String[] {String.valueOf(key)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
