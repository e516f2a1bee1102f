/*
 * Persists purchase records in one SQLite table and reads them back as FeatureBean objects. open
 * must run first, because it creates the helper that every other method uses, and close releases
 * that helper. save turns a bean into one new row through toValues. findByAccount scans the whole
 * table in _id order and keeps the rows whose account column matches. delete removes a row by the
 * row id that the bean carries.
 */
package com.galsario.remote.featureshop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsario.remote.bean.FeatureBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IapRecordStore {
    private final static Logger logger = LoggerFactory.getLogger("ST-FeatureShop");

    /**
     * Creates the version-1 schema the first time the database is opened. Column order matters:
     * findByAccount reads the account by position 1, which comes right after _id.
     */
    protected static class IapDbHelper extends SQLiteOpenHelper {

        IapDbHelper(Context context) {
            super(context, "iap.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Locale.US keeps the formatted column clauses the same whatever the device locale is.
            db.execSQL("CREATE TABLE iaprecord (_id INTEGER PRIMARY KEY"
                    + String.format(Locale.US, ",%s TEXT", "account")
                    + String.format(Locale.US, ",%s TEXT", "feature")
                    + String.format(Locale.US, ",%s TEXT", "kind")
                    + String.format(Locale.US, ",%s TEXT", "timeleft")
                    + String.format(Locale.US, ",%s INTEGER", "timebase")
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    protected IapDbHelper helper;

    /**
     * Only builds the helper, so this always returns true. The database file itself is opened
     * later, when a read or write first asks for it.
     */
    public boolean open(Context context) {
        helper = new IapDbHelper(context);
        return true;
    }

    public boolean close() {
        helper.close();
        return true;
    }

    public ContentValues toValues(FeatureBean featureBean) {
        ContentValues values = new ContentValues();
        values.put("account", featureBean.getAccount());
        values.put("feature", featureBean.getFeatureCode());
        values.put("kind", featureBean.getKind());
        values.put("timeleft", featureBean.getTimeLeft());
        values.put("timebase", Long.valueOf(featureBean.getTimeBase()));
        return values;
    }

    public List<FeatureBean> findByAccount(String account) {
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (SQLException e) {
            logger.error("exception:" + e.toString());
            return null;
        }

        // All rows are fetched and the filter runs in Java rather than in SQL, so the account
        // match ignores case. For example, a stored "ABC" matches a request for "abc".
        Cursor cursor = db.query("iaprecord", null, null, null, null, null, "_id");
        if (cursor == null) {
            return null;
        }

        // An empty table returns null here. A table that has rows but no match returns an empty
        // list instead.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        List<FeatureBean> listRecord = new ArrayList<FeatureBean>();
        do {
            String iapacct = cursor.getString(1);
            if (iapacct != null && iapacct.equalsIgnoreCase(account)) {
                listRecord.add(new FeatureBean(cursor));
            }
        } while (cursor.moveToNext());
        cursor.close();
        return listRecord;
    }

    public boolean save(FeatureBean featureBean) {
        // insert yields the new row id, or -1 on failure, so true means a row was written. Unlike
        // in findByAccount, a failure to open the database here throws instead of returning false.
        return helper.getWritableDatabase().insert("iaprecord", null, toValues(featureBean)) > -1L;
    }

    public boolean delete(FeatureBean record) {
        return helper.getWritableDatabase().delete("iaprecord", "_id=" + record.getRowId(), null) > 0;
    }
}
