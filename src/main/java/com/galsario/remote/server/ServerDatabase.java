/*
 * Stores per-server connection settings in SQLite, one table per setting, with each row keyed by
 * the current account plus a server UUID. open records the account and builds the helper. The
 * schema is created or upgraded lazily, on the first getReadableDatabase or getWritableDatabase
 * call. Each getter fetches the lowest-_id matching row through queryRow. Each setter uses the
 * same lookup to choose between insert and update, and for the OS and security-code tables also
 * delete. Password and security-code values pass through CryptoHelper, so those tables hold only
 * the encrypted form.
 */
package com.galsario.remote.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.galsario.remote.bean.ServerAddressBean;
import com.galsario.remote.crypto.CryptoHelper;
import com.galsario.remote.player.SessionEventHandler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDatabase {
	private static final Logger	log		= LoggerFactory.getLogger("ST-Main");
	/**
	 * This field is static, so every instance and the nested helper share one account. onUpgrade
	 * reads it when it assigns legacy rows to an account, which is why open sets it before
	 * creating the helper.
	 */
	private static String		account	= "";
	protected DatabaseHelper	helper;

	/**
	 * Must run before any other method, since all of them dereference helper. It always returns
	 * true, and no database file is opened until the first query.
	 */
	public boolean open(Context context, String stAccount) {
		account = stAccount;
		helper = new DatabaseHelper(context);
		return true;
	}

	public boolean close() {
		// Any exception from closing is swallowed, so the result is always true.
		try {
			helper.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Returns a cursor already positioned on the first row for this account and uuid, or null when
	 * nothing matches. Rows are ordered by _id, so the oldest row wins when duplicates exist. The
	 * caller must close a non-null cursor. Both values are quoted with sqlEscapeString before they
	 * go into the where clause.
	 */
	private Cursor queryRow(SQLiteDatabase db, String tableName, String uuid) {
		String STAccount = "STAccount";
		String UUID = "UUID";

		Cursor c = db.query(tableName,
				null,
				STAccount + "=" + DatabaseUtils.sqlEscapeString(account) + " AND " +
				UUID + "=" + DatabaseUtils.sqlEscapeString(uuid),
				null, null, null, "_id");
		if (c == null) {
			return null;
		} else if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}

	/**
	 * Returns null when no row exists for the server.
	 */
	public String getResolution(String uuid) {
		String tableName = "resolution";
		String Resolution = "Resolution";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			return null;
		}
		String result = c.getString(c.getColumnIndex(Resolution));
		c.close();
		return result;
	}

	/**
	 * Works as an upsert. With no row, it inserts one and returns whether insert gave a row id;
	 * insert returns -1 on failure. Otherwise it updates only the row queryRow found and returns
	 * whether at least one row changed. Example: the first call for a uuid inserts, and a second
	 * call with a new resolution updates that same _id.
	 */
	public Boolean setResolution(String uuid, String resolution ) {
		String tableName = "resolution";
		String Resolution = "Resolution";
		String STAccount = "STAccount";
		String UUID = "UUID";

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			ContentValues cv = new ContentValues();
			cv.put(STAccount, account);
			cv.put(UUID, uuid);
			cv.put(Resolution, resolution);

			return -1 < db.insert(tableName, null, cv);
		}
		int rowid = c.getInt(c.getColumnIndex("_id"));
		c.close();

		ContentValues cv = new ContentValues();
		cv.put(Resolution, resolution);
		return 0 < db.update(tableName, cv, "_id" + "=" + rowid, null);
	}

	public int getTouchMode(String uuid) {
		String tableName = "touchmode";
		String TouchMode = "TouchMode";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			// When no row is stored, the result is the ordinal of UNDEFINED_MODE rather than an
			// error.
			return SessionEventHandler.TouchMode.UNDEFINED_MODE.ordinal();
		}
		int result = c.getInt(c.getColumnIndex(TouchMode));
		c.close();
		return result;
	}

	public Boolean setTouchMode(String uuid, int touchmode) {
		String tableName = "touchmode";
		String TouchMode = "TouchMode";
		String STAccount = "STAccount";
		String UUID = "UUID";

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			ContentValues cv = new ContentValues();
			cv.put(STAccount, account);
			cv.put(UUID, uuid);
			cv.put(TouchMode, touchmode);

			return -1 < db.insert(tableName, null, cv);
		}
		int rowid = c.getInt(c.getColumnIndex("_id"));
		c.close();

		ContentValues cv = new ContentValues();
		cv.put(TouchMode, touchmode);
		return 0 < db.update(tableName, cv, "_id" + "=" + rowid, null);
	}

	public String getOsDomain(String uuid) {
		String tableName = "os_domain";
		String OsDomain = "OsDomain";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			return null;
		}
		String result = c.getString(c.getColumnIndex(OsDomain));
		c.close();
		return result;
	}

	/**
	 * Same upsert as setResolution, except that an empty or null value deletes the existing row
	 * and returns true. With no existing row, it inserts nothing and returns false.
	 */
	public Boolean setOsDomain(String uuid, String osDomain) {
		String tableName = "os_domain";
		String OsDomain = "OsDomain";
		String STAccount = "STAccount";
		String UUID = "UUID";

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			if (TextUtils.isEmpty(osDomain)) {
				return false;
			}
			ContentValues cv = new ContentValues();
			cv.put(STAccount, account);
			cv.put(UUID, uuid);
			cv.put(OsDomain, osDomain);

			return -1 < db.insert(tableName, null, cv);
		}
		int rowid = c.getInt(c.getColumnIndex("_id"));
		c.close();

		if (TextUtils.isEmpty(osDomain)) {
			db.delete(tableName, "_id" + "=" + rowid, null);
			return true;
		} else {
			ContentValues cv = new ContentValues();
			cv.put(OsDomain, osDomain);
			return 0 < db.update(tableName, cv, "_id" + "=" + rowid, null);
		}
	}

	public String getOsAcct(String uuid) {
		String tableName = "os_acct";
		String OsAcct = "OsAcct";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			return null;
		}
		String result = c.getString(c.getColumnIndex(OsAcct));
		c.close();
		return result;
	}

	/**
	 * Mirrors setOsDomain for the os_acct table, including the delete on empty input.
	 */
	public Boolean setOsAcct(String uuid, String osAcct) {
		String tableName = "os_acct";
		String OsAcct = "OsAcct";
		String STAccount = "STAccount";
		String UUID = "UUID";

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			if (TextUtils.isEmpty(osAcct)) {
				return false;
			}
			ContentValues cv = new ContentValues();
			cv.put(STAccount, account);
			cv.put(UUID, uuid);
			cv.put(OsAcct, osAcct);

			return -1 < db.insert(tableName, null, cv);
		}
		int rowid = c.getInt(c.getColumnIndex("_id"));
		c.close();

		if (TextUtils.isEmpty(osAcct)) {
			db.delete(tableName, "_id" + "=" + rowid, null);
			return true;
		} else {
			ContentValues cv = new ContentValues();
			cv.put(OsAcct, osAcct);
			return 0 < db.update(tableName, cv, "_id" + "=" + rowid, null);
		}
	}

	/**
	 * Decrypts the stored value with the CryptoHelper for ctx. A missing row and a decryption
	 * failure both give null, and a failure is also logged.
	 */
	public String getOsPwd(String uuid, Context ctx) {
		String tableName = "os_pwd";
		String OsPwd = "OsPwd";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			return null;
		}
		String result = c.getString(c.getColumnIndex(OsPwd));
		c.close();

		// decrypt
		try {
			return CryptoHelper.getInstance(ctx).decrypt(result);
		} catch (Exception e) {
			log.error("Decrypt failed, error:\n", e);
		}
		return null;
	}

	/**
	 * Only null deletes the row, or skips the insert when there is none; an empty string is
	 * encrypted and stored. If encryption throws, the error is logged, the table is left unchanged
	 * and false is returned.
	 */
	public Boolean setOsPwd(String uuid, String osPwd, Context ctx) {
		String tableName = "os_pwd";
		String OsPwd = "OsPwd";
		String STAccount = "STAccount";
		String UUID = "UUID";

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			if (osPwd == null) {
				return false;
			}
			ContentValues cv = new ContentValues();
			cv.put(STAccount, account);
			cv.put(UUID, uuid);

			// encrypt
			try {
				cv.put(OsPwd, CryptoHelper.getInstance(ctx).encrypt(osPwd));
				return -1 < db.insert(tableName, null, cv);
			} catch (Exception e) {
				log.error("Encrypt failed, error:\n", e);
			}
			return false;
		}
		int rowid = c.getInt(c.getColumnIndex("_id"));
		c.close();

		if (osPwd == null) {
			db.delete(tableName, "_id" + "=" + rowid, null);
			return true;
		} else {
			ContentValues cv = new ContentValues();
			// encrypt
			try {
				cv.put(OsPwd, CryptoHelper.getInstance(ctx).encrypt(osPwd));
				return 0 < db.update(tableName, cv, "_id" + "=" + rowid, null);
			} catch (Exception e) {
				log.error("Encrypt failed, error:\n", e);
			}
			return false;
		}
	}

	public String getSecurityCode(String uuid, Context ctx) {
		String tableName = "security_code";
		String securityCode = "SecurityCode";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			return null;
		}
		String result = c.getString(c.getColumnIndex(securityCode));
		c.close();

		// decrypt
		try {
			return CryptoHelper.getInstance(ctx).decrypt(result);
		} catch (Exception e) {
			log.error("Decrypt failed, error:\n", e);
		}
		return null;
	}

	/**
	 * Encrypts like setOsPwd, but an empty value is treated like null: it deletes the row, or
	 * returns false when there is no row.
	 */
	public Boolean setSecurityCode(String uuid, String securityCode, Context ctx) {
		String tableName = "security_code";
		String SecurityCode = "SecurityCode";
		String STAccount = "STAccount";
		String UUID = "UUID";

		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = queryRow(db, tableName, uuid);
		if (c == null) {
			if (TextUtils.isEmpty(securityCode)) {
				return false;
			}

			// encrypt
			try {
				ContentValues cv = new ContentValues();
				cv.put(STAccount, account);
				cv.put(UUID, uuid);
				cv.put(SecurityCode, CryptoHelper.getInstance(ctx).encrypt(securityCode));

				return -1 < db.insert(tableName, null, cv);
			} catch (Exception e) {
				log.error("Encrypt failed, error:\n", e);
			}
			return false;
		}
		int rowid = c.getInt(c.getColumnIndex("_id"));
		c.close();

		if (TextUtils.isEmpty(securityCode)) {
			db.delete(tableName, "_id" + "=" + rowid, null);
			return true;
		} else {
			ContentValues cv = new ContentValues();
			// encrypt
			try {
				cv.put(SecurityCode, CryptoHelper.getInstance(ctx).encrypt(securityCode));
				return 0 < db.update(tableName, cv, "_id" + "=" + rowid, null);
			} catch (Exception e) {
				log.error("Encrypt failed, error:\n", e);
			}
			return false;
		}
	}

	/**
	 * Lists every added address for the current account in _id order, building one
	 * ServerAddressBean per cursor row. Returns null rather than an empty list when there are
	 * none.
	 */
	public List<ServerAddressBean> listAddedIps() {
		String tableName = "addedip";
		String STAccount = "STAccount";

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(tableName, null,
				STAccount + "=" + DatabaseUtils.sqlEscapeString(account),
				null, null, null, "_id");
		if (c == null) {
			return null;
		} else if (!c.moveToFirst()) {
			c.close();
			return null;
		}

		List<ServerAddressBean> serverIps = new ArrayList<ServerAddressBean>();
		do {
			serverIps.add(new ServerAddressBean(c));
		} while (c.moveToNext());
		c.close();
		return serverIps;
	}

	/**
	 * Owns the remote2.db schema. SQLiteOpenHelper compares version with the file's stored version
	 * and calls onCreate, onUpgrade or onDowngrade on first access.
	 */
	static protected class DatabaseHelper extends SQLiteOpenHelper {

		private static final String	dbname	= "remote2.db";
		private static final int	version	= 8;

		DatabaseHelper(Context context) {
			super(context, dbname, null, version);
		}

		/**
		 * Copies legacy servers rows into the new tables. KindType 0 rows feed the per-UUID
		 * macaddr, resolution and touchmode tables, and KindType 1 rows feed addedip. Rows whose
		 * values are empty or match the listed excluded values are not copied. Must run after
		 * createCoreTables and before servers is dropped.
		 */
		private void migrateServers(SQLiteDatabase db) {
			String[] execSqls = {
					"INSERT INTO macaddr (STAccount, UUID, MACAddress, Address, Port) SELECT " +
					"STAccount, UUID, MACAddress, Address, Port FROM servers " +
					"WHERE KindType = 0 AND Address != '' AND MACAddress != '' AND MACAddress != X'000000000000'",

					"INSERT INTO resolution (STAccount, UUID, Resolution) SELECT " +
					"STAccount, UUID, Resolution FROM servers " +
					"WHERE KindType = 0 AND Resolution != '' AND Resolution != 'server_native'",

					"INSERT INTO touchmode (STAccount, UUID, TouchMode) SELECT " +
					"STAccount, UUID, TouchMode FROM servers " +
					"WHERE KindType = 0 AND TouchMode != '0' AND TouchMode != '1'",

					"INSERT INTO addedip (STAccount, Address, Port) SELECT " +
					"STAccount, Address, Port FROM servers " +
					"WHERE KindType = 1 AND Address != '' AND Port != ''",
			};
			for (int i = 0; i < execSqls.length; i++) {
				db.execSQL(execSqls[i]);
			}
		}

		/**
		 * Each create is preceded by a drop, so calling this on an existing database discards
		 * every row in these four tables.
		 */
		public void createCoreTables(SQLiteDatabase db) {
			String[] execSqls = {
					"DROP TABLE IF EXISTS macaddr",
					"DROP TABLE IF EXISTS resolution",
					"DROP TABLE IF EXISTS touchmode",
					"DROP TABLE IF EXISTS addedip",

					"CREATE TABLE macaddr (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"UUID TEXT, " +
					"MACAddress BLOB, " +
					"Address TEXT, " +
					"Port INTEGER" +
					")",

					"CREATE TABLE resolution (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"UUID TEXT, " +
					"Resolution TEXT" +
					")",

					"CREATE TABLE touchmode (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"UUID TEXT, " +
					"TouchMode INTEGER" +
					")",

					"CREATE TABLE addedip (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"Address TEXT, " +
					"Port INTEGER" +
					")",
			};
			for (int i = 0; i < execSqls.length; i++) {
				db.execSQL(execSqls[i]);
			}
		}

		/**
		 * Drops and recreates the three OS credential tables, so their contents are lost.
		 */
		public void createOsTables(SQLiteDatabase db) {
			String[] execSqls = {
					"DROP TABLE IF EXISTS os_domain",
					"DROP TABLE IF EXISTS os_acct",
					"DROP TABLE IF EXISTS os_pwd",

					"CREATE TABLE os_domain (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"UUID TEXT, " +
					"OsDomain TEXT" +
					")",

					"CREATE TABLE os_acct (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"UUID TEXT, " +
					"OsAcct TEXT" +
					")",

					"CREATE TABLE os_pwd (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"UUID TEXT, " +
					"OsPwd TEXT" +
					")",
			};
			for (int i = 0; i < execSqls.length; i++) {
				db.execSQL(execSqls[i]);
			}
		}

		public void createSecurityCodeTable(SQLiteDatabase db) {
			String[] execSqls = {
					"DROP TABLE IF EXISTS security_code",

					"CREATE TABLE security_code (" +
					"_id INTEGER PRIMARY KEY, " +
					"STAccount TEXT, " +
					"UUID TEXT, " +
					"SecurityCode TEXT" +
					")",
			};
			for (int i = 0; i < execSqls.length; i++) {
				db.execSQL(execSqls[i]);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createCoreTables(db);
			createOsTables(db);
			createSecurityCodeTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			log.info("------------- Update DatabaseHelper from v" + oldVersion + " -> v" + newVersion + " ---------------");
			// each upgrade step falls through to the following ones
			switch (oldVersion) {
			default:
				db.execSQL("DROP TABLE IF EXISTS servers");
				onCreate(db);
				break;

			case 1:
				db.execSQL("ALTER TABLE servers ADD COLUMN Address TEXT");

			case 2:
				db.execSQL("ALTER TABLE servers ADD COLUMN MACAddress BLOB");
				db.execSQL("UPDATE servers SET KindType=0");
				db.execSQL("UPDATE servers SET KindType=1 where Address != ''");
				db.execSQL("DROP TABLE IF EXISTS contacts");

			case 3:
				// Uses the static account, which open has set by the time the helper first opens
				// the database. Every existing servers row is assigned to that account.
				String acc = DatabaseUtils.sqlEscapeString(account);
				db.execSQL("ALTER TABLE servers ADD COLUMN STAccount TEXT");
				db.execSQL("UPDATE servers SET STAccount=" + acc);

			case 4:
				db.execSQL("ALTER TABLE servers ADD COLUMN TouchMode INTEGER");
				db.execSQL("UPDATE servers SET TouchMode=0");

			case 5:
				createCoreTables(db);
				migrateServers(db);
				db.execSQL("DROP TABLE IF EXISTS servers");

			case 6:
				createOsTables(db);

			case 7:
				createSecurityCodeTable(db);
				break;
			}
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A downgrade recreates the tables through onCreate, discarding their rows rather than
			// converting them.
			onCreate(db);
		}
	}
}
