package com.galsario.remote.bean.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galsario.remote.bean.UserAccountItemDao;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

/**
 * Opens the user database (saved accounts and recent computers) and creates its tables.
 */
public class DatabaseHelper extends DatabaseOpenHelper {
    public static final int SCHEMA_VERSION = 1;

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, SCHEMA_VERSION);
    }

    public static DatabaseHelper create(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        return new DatabaseHelper(context, name, factory);
    }

    @Override
    public void onCreate(Database db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + UserAccountItemDao.TABLENAME + "\" ("
                + "\"USER_NAME\" TEXT,"
                + "\"USER_ACCOUNT\" TEXT,"
                + "\"ADDRESS\" TEXT,"
                + "\"USER_PASSWORD\" TEXT,"
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "\"LOOKUP_JSON\" TEXT,"
                + "\"CLIENT_VERSION\" TEXT,"
                + "\"UPDATE_TIME\" INTEGER NOT NULL,"
                + "\"LOGIN_MODE\" INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS \"" + ServerBeanDao.TABLENAME + "\" ("
                + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "\"SESSION_KEY\" TEXT,"
                + "\"RELAY_HOST\" TEXT,"
                + "\"TIMESTAMP\" INTEGER NOT NULL,"
                + "\"SESSION_TYPE\" TEXT,"
                + "\"MAC_NAME\" TEXT,"
                + "\"HOST_NAME\" TEXT,"
                + "\"MAC_HWADDR\" BLOB,"
                + "\"MAC_PORT\" INTEGER NOT NULL,"
                + "\"RESOLUTION_KEY\" TEXT,"
                + "\"SHARED_TOKEN\" TEXT,"
                + "\"CATEGORY\" INTEGER NOT NULL,"
                + "\"MAC_UID\" TEXT,"
                + "\"SERVER_TYPE\" INTEGER NOT NULL);");
    }
}
