package ak.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The database of the account that is logged in: one file per account, with the tables that the
 * SDK's managers keep (see {@link Schema}).
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    /** Turns the row a cursor stands on into an object. */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int index);
    }

    private static volatile DataBaseHelper instance;
    private final String user;

    private DataBaseHelper(Context context, String user, int version) {
        super(context, "asim_" + user + ".db", null, version);
        this.user = user;
    }

    /**
     * Opens the database of the user who logs in. A helper of another user (oldUserName, or any
     * other) is closed first.
     */
    public static synchronized void initDBHelper(Context context, String oldUserName, String userName, int version) {
        if (instance != null && instance.user.equals(userName)) return;
        destroy();
        instance = new DataBaseHelper(context.getApplicationContext(), userName, version);
    }

    public static DataBaseHelper getDataBaseHelper() {
        return instance;
    }

    /** Closes the open database; getDataBaseHelper() is null until the next login. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : Schema.CREATE) db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : Schema.TABLES) db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return getWritableDatabase().update(table, values, where, args);
    }

    /** Updates each row with its own values and arguments, in one transaction. */
    public int[] update(String table, List<ContentValues> values, String where, List<String[]> args) {
        SQLiteDatabase db = getWritableDatabase();
        int[] counts = new int[values.size()];
        db.beginTransaction();
        try {
            for (int i = 0; i < values.size(); i++) {
                counts[i] = db.update(table, values.get(i), where, args.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return counts;
    }

    public int updateById(String table, String id, ContentValues values) {
        return update(table, values, "_id=?", new String[]{id});
    }

    public int deleteByCondition(String table, String where, String[] args) {
        return getWritableDatabase().delete(table, where, args);
    }

    /** Deletes, for each id, the rows that the where clause (with one argument) matches. */
    public void deleteByConditions(String table, String where, List<String> ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String id : ids) db.delete(table, where, new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The number of rows the query returns. */
    public int getCount(String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    public boolean isExistsBySQL(String sql, String[] args) {
        return getCount(sql, args) > 0;
    }

    /** The first row, mapped; null when there is none. */
    public <T> T queryForObject(RowMapper<T> mapper, String sql, String[] args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? mapper.mapRow(c, 0) : null;
        }
    }

    public <T> List<T> queryForList(RowMapper<T> mapper, String sql, String[] args) {
        List<T> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) list.add(mapper.mapRow(c, c.getPosition()));
        }
        return list;
    }

    /** Inserts the row, or replaces the one with the same primary or unique key. */
    public long replace(String table, ContentValues values) {
        return getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Deletes the rows whose field has the value. */
    public int deleteByField(String table, String field, String value) {
        return getWritableDatabase().delete(table, field + "=?", new String[]{value});
    }

    public int deleteAllDataInTable(String table) {
        return getWritableDatabase().delete(table, null, null);
    }

    /** The first column of the first row as a long; the fallback when there is no row. */
    public long queryForLong(String sql, String[] args, long fallback) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : fallback;
        }
    }

    /** Runs the work in one transaction. */
    public void inTransaction(Runnable work) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Closes the database (the given one, or this helper's). */
    public void closeDatabase(SQLiteDatabase db) {
        if (db != null) db.close();
        close();
    }

    /** Whether the table has a row whose field holds the value. */
    public boolean isExistsByField(String table, String field, String value) {
        return isExistsBySQL("SELECT 1 FROM " + table + " WHERE " + field + "=? LIMIT 1", new String[]{value});
    }
}
