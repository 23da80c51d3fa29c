/*
 * Stores usage reports as text rows in a single SQLite table and hands them back in bulk.
 * saveUsage appends one row. loadUsages returns every row and can delete each one as it is read,
 * which lets a caller drain the table in one call.
 */
package app.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class UsageDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "binu.db";
    private static final String TABLE_NAME = "usage";
    private static final String DATA = "data";
    private static final String ID = "id";

    public UsageDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public boolean saveUsage(String usage) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DATA, usage);
        db.insert(TABLE_NAME, null, contentValues);
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table " + TABLE_NAME + " (id integer primary key, data text)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version bump drops the table with all stored reports before recreating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public ArrayList<String> loadUsages(boolean deleteReports) {

        ArrayList<String> list = new ArrayList<>();

        SQLiteDatabase dbRead = this.getReadableDatabase();
        Cursor cursor = dbRead.rawQuery("select * from " + TABLE_NAME, null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            list.add(cursor.getString(cursor.getColumnIndex(DATA)));
            if (deleteReports) {
                // Only rows already read are deleted, each by its own id, so the returned list and
                // the removed rows match.
                int id = cursor.getInt(cursor.getColumnIndex(ID));

                SQLiteDatabase dbDelete = this.getWritableDatabase();
                dbDelete.delete(TABLE_NAME,
                        ID + " = ? ",
                        new String[]{Integer.toString(id)});
            }
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
}
