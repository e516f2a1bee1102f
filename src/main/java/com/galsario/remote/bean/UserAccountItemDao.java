/*
 * Maps AccountInfo entities to the USER_ACCOUNT_ITEM table through greenDAO. Properties fixes nine
 * columns by ordinal. Writes bind each value at ordinal plus one, and reads take it from cursor
 * offset plus ordinal, so all three must stay aligned. Several column names differ from the
 * accessors: userName is getName, userAccount getEmail, address getGateway, clientVersion
 * getVersion, updateTime getTimestamp and loginMode getType. The primary key is the nullable _id
 * column at ordinal 4, filled in from the row id after insert.
 */
package com.galsario.remote.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.galsario.fulong.json.FulongLookupJson;
import com.galsario.remote.utils.JsonConverter;

public class UserAccountItemDao extends org.greenrobot.greendao.AbstractDao<AccountInfo, Long> {

    public static final String TABLENAME = "USER_ACCOUNT_ITEM";

    /**
     * Column properties of the {@link AccountInfo} entity.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property userName = new org.greenrobot.greendao.Property(0, String.class, "userName", false, "USER_NAME");
        public final static org.greenrobot.greendao.Property userAccount = new org.greenrobot.greendao.Property(1, String.class, "userAccount", false, "USER_ACCOUNT");
        public final static org.greenrobot.greendao.Property address = new org.greenrobot.greendao.Property(2, String.class, "address", false, "ADDRESS");
        public final static org.greenrobot.greendao.Property userPassword = new org.greenrobot.greendao.Property(3, String.class, "userPassword", false, "USER_PASSWORD");
        /**
         * This is the only entry flagged as primary key, and it sits mid-table at ordinal 4, which
         * is why readId reads offset + 4.
         */
        public final static org.greenrobot.greendao.Property idKey = new org.greenrobot.greendao.Property(4, Long.class, "id", true, "_id");
        /**
         * Stored as JSON text; lookupJsonConverter turns it back into a FulongLookupJson on read
         * and into text on write.
         */
        public final static org.greenrobot.greendao.Property lookupJson = new org.greenrobot.greendao.Property(5, String.class, "lookupJson", false, "LOOKUP_JSON");
        public final static org.greenrobot.greendao.Property clientVersion = new org.greenrobot.greendao.Property(6, String.class, "clientVersion", false, "CLIENT_VERSION");
        /**
         * updateTime and loginMode use primitive types, so they are always bound and are read
         * without a null check.
         */
        public final static org.greenrobot.greendao.Property updateTime = new org.greenrobot.greendao.Property(7, long.class, "updateTime", false, "UPDATE_TIME");
        public final static org.greenrobot.greendao.Property loginMode = new org.greenrobot.greendao.Property(8, int.class, "loginMode", false, "LOGIN_MODE");
    }

    /**
     * A single converter per DAO instance serves both bindValues overloads and readEntity.
     */
    private JsonConverter lookupJsonConverter = new JsonConverter();

    public UserAccountItemDao(org.greenrobot.greendao.internal.DaoConfig config, org.greenrobot.greendao.AbstractDaoSession session) {
        super(config, session);
    }

    protected final void bindValues(SQLiteStatement stmt, AccountInfo entity) {
        // Clearing first matters because null values are skipped below; a skipped parameter then
        // binds as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        String userName = entity.getName();
        if (userName != null) {
            stmt.bindString(1, userName);
        }

        String userAccount = entity.getEmail();
        if (userAccount != null) {
            stmt.bindString(2, userAccount);
        }

        String address = entity.getGateway();
        if (address != null) {
            stmt.bindString(3, address);
        }

        String userPassword = entity.getPassword();
        if (userPassword != null) {
            stmt.bindString(4, userPassword);
        }

        Long idKey = entity.getId();
        if (idKey != null) {
            stmt.bindLong(5, idKey);
        }

        FulongLookupJson lookupJson = entity.getLookupJson();
        if (lookupJson != null) {
            stmt.bindString(6, lookupJsonConverter.toJson(lookupJson));
        }

        String clientVersion = entity.getVersion();
        if (clientVersion != null) {
            stmt.bindString(7, clientVersion);
        }

        stmt.bindLong(8, entity.getTimestamp());
        stmt.bindLong(9, entity.getType());
    }

    /**
     * Does the same binding as the SQLiteStatement overload but through greenDAO's statement
     * wrapper; change both together, or the two write paths store different rows.
     */
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, AccountInfo entity) {
        stmt.clearBindings();

        String userName = entity.getName();
        if (userName != null) {
            stmt.bindString(1, userName);
        }

        String userAccount = entity.getEmail();
        if (userAccount != null) {
            stmt.bindString(2, userAccount);
        }

        String address = entity.getGateway();
        if (address != null) {
            stmt.bindString(3, address);
        }

        String userPassword = entity.getPassword();
        if (userPassword != null) {
            stmt.bindString(4, userPassword);
        }

        Long idKey = entity.getId();
        if (idKey != null) {
            stmt.bindLong(5, idKey);
        }

        FulongLookupJson lookupJson = entity.getLookupJson();
        if (lookupJson != null) {
            stmt.bindString(6, lookupJsonConverter.toJson(lookupJson));
        }

        String clientVersion = entity.getVersion();
        if (clientVersion != null) {
            stmt.bindString(7, clientVersion);
        }

        stmt.bindLong(8, entity.getTimestamp());
        stmt.bindLong(9, entity.getType());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return readId(cursor, offset);
    }

    @Override
    protected void readEntity(Cursor cursor, AccountInfo entity, int offset) {
        // Builds a fresh entity from the row and copies every field into the given one, so the
        // existing object is refreshed in place rather than replaced.
        AccountInfo row = readEntity(cursor, offset);
        entity.setName(row.getName());
        entity.setEmail(row.getEmail());
        entity.setGateway(row.getGateway());
        entity.setPassword(row.getPassword());
        entity.setId(row.getId());
        entity.setLookupJson(row.getLookupJson());
        entity.setVersion(row.getVersion());
        entity.setTimestamp(row.getTimestamp());
        entity.setType(row.getType());
    }

    public Long readId(Cursor cursor, int offset) {
        // Returns null when _id is NULL, so callers can tell a row that has no key.
        return cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4);
    }

    public AccountInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow column order 0–8; for a row read at offset 10, _id comes from index 14
        // and lookupJson from index 15.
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

    /**
     * Writes the generated row id into the entity and returns it; updateKeyAfterInsert hands that
     * value back to greenDAO.
     */
    protected final Long setKey(AccountInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    public Long getKey(AccountInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean hasKey(AccountInfo o) {
        // A null entity, or one with a null id, counts as having no key.
        return getKey(o) != null;
    }

    @Override
    protected Long updateKeyAfterInsert(AccountInfo o, long id) {
        return setKey(o, id);
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this entity, not only insert them.
        return true;
    }
}
