package jp.ne.talsalin.mail.model;

import android.database.Cursor;

/**
 * Creates a model object and fills it from the current row through its loadFromCursor(Cursor).
 */
public final class CursorBinder {
    private CursorBinder() {
    }

    /**
     * type needs a public no-argument constructor and a public loadFromCursor(Cursor). Any
     * failure, including one thrown inside loadFromCursor, comes back as an
     * IllegalArgumentException. The return value of loadFromCursor is ignored.
     */
    public static Object bind(Cursor cursor, Class type) {
        try {
            Object item = type.newInstance();
            type.getMethod("loadFromCursor", Cursor.class).invoke(item, cursor);
            return item;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot bind a cursor to " + type.getName(), e);
        }
    }
}
