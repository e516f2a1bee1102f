package com.galsario.remote.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.remote.utils.JsonConverter;

/**
 * DAO for AccountInfo rows in USER_ACCOUNT_ITEM; the ordinals in Properties fix every cursor
 * offset and bind index below.
 */
public class UserAccountItemDao extends org.greenrobot.greendao.a_2 {

    public static final String TABLENAME = "USER_ACCOUNT_ITEM";

    /**
     * Column properties of the {@link AccountInfo} entity.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.f userName = new org.greenrobot.greendao.f(0, String.class, "userName", false, "USER_NAME");
        public final static org.greenrobot.greendao.f userAccount = new org.greenrobot.greendao.f(1, String.class, "userAccount", false, "USER_ACCOUNT");
        public final static org.greenrobot.greendao.f address = new org.greenrobot.greendao.f(2, String.class, "address", false, "ADDRESS");
        public final static org.greenrobot.greendao.f userPassword = new org.greenrobot.greendao.f(3, String.class, "userPassword", false, "USER_PASSWORD");
        /**
         * The only primary-key column, mapped to "_id"; it sits at ordinal 4, not first, so readId
         * reads offset + 4.
         */
        public final static org.greenrobot.greendao.f idKey = new org.greenrobot.greendao.f(4, Long.class, "id", true, "_id");
        public final static org.greenrobot.greendao.f lookupJson = new org.greenrobot.greendao.f(5, String.class, "lookupJson", false, "LOOKUP_JSON");
        public final static org.greenrobot.greendao.f clientVersion = new org.greenrobot.greendao.f(6, String.class, "clientVersion", false, "CLIENT_VERSION");
        public final static org.greenrobot.greendao.f updateTime = new org.greenrobot.greendao.f(7, long.class, "updateTime", false, "UPDATE_TIME");
        public final static org.greenrobot.greendao.f loginMode = new org.greenrobot.greendao.f(8, int.class, "loginMode", false, "LOGIN_MODE");
    }

    private JsonConverter lookupJsonConverter;

    protected UserAccountItemDao() {
        super(null, null);
    }

    protected final void bindValues(SQLiteStatement stmt, AccountInfo entity) {
        // Cleared first so any field skipped below as null is written as SQL NULL rather than a
        // value left from a previous row.
        stmt.clearBindings();

        String userName = entity.getUserName();
        if (userName != null) {
            // Bind index is the property ordinal plus one, since statement parameters are 1-based.
            stmt.bindString(1, userName);
        }

        String userAccount = entity.getUserAccount();
        if (userAccount != null) {
            stmt.bindString(2, userAccount);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(3, address);
        }

        String userPassword = entity.getUserPassword();
        if (userPassword != null) {
            stmt.bindString(4, userPassword);
        }

        Long idKey = entity.getIdKey();
        if (idKey != null) {
            stmt.bindLong(5, idKey);
        }

        FulongLookupJson lookupJson = entity.getLookupJson();
        if (lookupJson != null) {
            // Stored as JSON text; readEntity turns it back into an object with the same
            // converter.
            stmt.bindString(6, lookupJsonConverter.toJson(lookupJson));
        }

        String clientVersion = entity.getClientVersion();
        if (clientVersion != null) {
            stmt.bindString(7, clientVersion);
        }

        // Primitive columns are always bound, and readEntity reads them without a null check.
        stmt.bindLong(8, entity.getUpdateTime());
        stmt.bindLong(9, entity.getLoginMode());
    }

    /**
     * Same values and indices as the SQLiteStatement overload; both must change together when a
     * column changes.
     */
    protected final void bindValues(org.greenrobot.greendao.a.c stmt, AccountInfo entity) {
        stmt.c();

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.a(1, userName);
        }

        String userAccount = entity.getUserAccount();
        if (userAccount != null) {
            stmt.a(2, userAccount);
        }

        String address = entity.getAddress();
        if (address != null) {
            stmt.a(3, address);
        }

        String userPassword = entity.getUserPassword();
        if (userPassword != null) {
            stmt.a(4, userPassword);
        }

        Long idKey = entity.getIdKey();
        if (idKey != null) {
            stmt.a(5, idKey);
        }

        FulongLookupJson lookupJson = entity.getLookupJson();
        if (lookupJson != null) {
            stmt.a(6, lookupJsonConverter.toJson(lookupJson));
        }

        String clientVersion = entity.getClientVersion();
        if (clientVersion != null) {
            stmt.a(7, clientVersion);
        }

        stmt.a(8, entity.getUpdateTime());
        stmt.a(9, entity.getLoginMode());
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readId(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public Long readId(Cursor cursor, int offset) {
        // Returns null when the _id column is NULL.
        return cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4);
    }

    public AccountInfo readEntity(Cursor cursor, int offset) {
        // Argument order must match the AccountInfo constructor and the Properties ordinals 0 to
        // 8.
        AccountInfo entity = new AccountInfo(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4),
                // lookupJson
                cursor.isNull(offset + 5) ? null : lookupJsonConverter.fromJson(cursor.getString(offset + 5)),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.getLong(offset + 7),
                cursor.getInt(offset + 8)
        );
        return entity;
    }

    protected final Long setKey(AccountInfo entity, long rowId) {
        // Writes the row id back so the entity carries the key assigned on insert.
        entity.setIdKey(rowId);
        return rowId;
    }

    public Long getKey(AccountInfo entity) {
        // A null entity has no key and yields null.
        if (entity != null) {
            return entity.getIdKey();
        } else {
            return null;
        }
    }

    @Override
    public Object a(Object o) {
        return getKey((AccountInfo) o);
    }

    @Override
    protected Object a(Object o, long id) {
        return setKey((AccountInfo) o, id);
    }

    @Override
    protected void a(org.greenrobot.greendao.a.c c, Object entity) {
        bindValues(c, (AccountInfo) entity);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (AccountInfo) entity);
    }
}
