package dev.sentinel.libs.sqlite;

/**
 * An SQLiteUpdateListener is used to get insert/delete/update events.
 */
public interface SQLiteUpdateListener {

    public static enum Type {
        INSERT,
        DELETE,
        UPDATE
    }

    /**
     * rowId identifies the changed row within the named database and table.
     */
    void onUpdate(Type type, String database, String table, long rowId);

}
