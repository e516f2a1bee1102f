package com.galsario.remote.bean.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.utils.SessionTypeJsonConverter;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the recent computers in SERVER_BEAN: each row is one computer used by one account
 * (Account), for one kind of session (SessionType, as Gson JSON), at one gateway (Tag), ordered by
 * the time it was last used (SortKey). The columns follow ServerBean's storage constructor.
 */
public class ServerBeanDao extends AbstractDao<ServerBean, Long> {

    public static final String TABLENAME = "SERVER_BEAN";

    public static class Properties {
        public final static Property ServerId = new Property(0, Long.class, "serverId", true, "_id");
        public final static Property Account = new Property(1, String.class, "sessionKey", false, "SESSION_KEY");
        public final static Property Tag = new Property(2, String.class, "relayHost", false, "RELAY_HOST");
        public final static Property SortKey = new Property(3, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property SessionType = new Property(4, String.class, "sessionType", false, "SESSION_TYPE");
        public final static Property MacName = new Property(5, String.class, "macName", false, "MAC_NAME");
        public final static Property HostName = new Property(6, String.class, "hostName", false, "HOST_NAME");
        public final static Property MacHWAddr = new Property(7, byte[].class, "macHWAddr", false, "MAC_HWADDR");
        public final static Property MacPort = new Property(8, int.class, "macPort", false, "MAC_PORT");
        public final static Property ResolutionKey = new Property(9, String.class, "resolutionKey", false, "RESOLUTION_KEY");
        public final static Property SharedToken = new Property(10, String.class, "sharedToken", false, "SHARED_TOKEN");
        public final static Property Category = new Property(11, int.class, "category", false, "CATEGORY");
        public final static Property MacUid = new Property(12, String.class, "macUid", false, "MAC_UID");
        public final static Property ServerType = new Property(13, int.class, "serverType", false, "SERVER_TYPE");
    }

    private final SessionTypeJsonConverter sessionTypeConverter = new SessionTypeJsonConverter();

    public ServerBeanDao(DaoConfig config, AbstractDaoSession session) {
        super(config, session);
    }

    private Object[] values(ServerBean entity) {
        return new Object[]{
                entity.getServerId(),
                entity.getSessionKey(),
                entity.getRelayHost(),
                entity.getTimestamp(),
                entity.getSessionType() == null ? null : sessionTypeConverter.toJson(entity.getSessionType()),
                entity.getMacName(),
                entity.getHostName(),
                entity.getMacHWAddr(),
                (long) entity.getMacPort(),
                entity.getResolutionKey(),
                entity.getSharedToken(),
                (long) entity.getCategory(),
                entity.getMacUid(),
                (long) entity.getServerType()};
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ServerBean entity) {
        stmt.clearBindings();
        Object[] values = values(entity);
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof String) {
                stmt.bindString(i + 1, (String) value);
            } else if (value instanceof byte[]) {
                stmt.bindBlob(i + 1, (byte[]) value);
            } else if (value != null) {
                stmt.bindLong(i + 1, ((Number) value).longValue());
            }
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ServerBean entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected ServerBean readEntity(Cursor cursor, int offset) {
        return new ServerBean(
                readKey(cursor, offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.getLong(offset + 3),
                cursor.isNull(offset + 4) ? null : sessionTypeConverter.fromJson(cursor.getString(offset + 4)),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6),
                cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7),
                cursor.getInt(offset + 8),
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9),
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10),
                cursor.getInt(offset + 11),
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12),
                cursor.getInt(offset + 13));
    }

    @Override
    protected void readEntity(Cursor cursor, ServerBean entity, int offset) {
        ServerBean row = readEntity(cursor, offset);
        entity.setServerId(row.getServerId());
        entity.setSessionKey(row.getSessionKey());
        entity.setRelayHost(row.getRelayHost());
        entity.setTimestamp(row.getTimestamp());
        entity.setSessionType(row.getSessionType());
        entity.setMacName(row.getMacName());
        entity.setHostName(row.getHostName());
        entity.setMacHWAddr(row.getMacHWAddr());
        entity.setMacPort(row.getMacPort());
        entity.setResolutionKey(row.getResolutionKey());
        entity.setSharedToken(row.getSharedToken());
        entity.setCategory(row.getCategory());
        entity.setMacUid(row.getMacUid());
        entity.setServerType(row.getServerType());
    }

    @Override
    protected Long updateKeyAfterInsert(ServerBean entity, long rowId) {
        entity.setServerId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(ServerBean entity) {
        return entity != null ? entity.getServerId() : null;
    }

    @Override
    protected boolean hasKey(ServerBean entity) {
        return entity.getServerId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
