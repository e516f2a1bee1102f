/*
 * Holds one account's sign-in data (email, password, server URL, token, device ID and auto sign-in
 * flag) plus a read-only flag fixed at construction. Items are made only through the nested
 * builder, which starts either empty or from a copy of an existing item via toBuilder, so changing
 * readOnly means building a new item. equals and hashCode cover all seven fields, while
 * equalsEmail compares the email alone.
 */
package com.galsario.remote;

import com.galsario.remote.utils.ObjectEquality;

/** Information about the account. */
public final class AccountItem implements Cloneable {
	public String email;
	public String password;
	public String serverUrl;
	public String token;
	public String deviceId;
	public boolean autoSignIn;
	/**
	 * The only final field; every other field is public and can be changed after build.
	 */
	public final boolean readOnly;

	private AccountItem(AccountItemBuilder builder) {
		if (builder == null) {
			throw new IllegalArgumentException("IllegalArgumentException, AccountItem Builder should not be null");
		}
		this.email = builder.email;
		this.password = builder.password;
		this.serverUrl = builder.serverUrl;
		this.token = builder.token;
		this.deviceId = builder.deviceId;
		this.autoSignIn = builder.autoSignIn;
		this.readOnly = builder.readOnly;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}

		if (object == null) {
			return false;
		}

		if (!(object instanceof AccountItem)) {
			return false;
		}

		AccountItem other = (AccountItem) object;
		// The booleans are boxed so the same helper compares every field; all seven must match.
		return ObjectEquality.areEqual(email, other.email) &&
				ObjectEquality.areEqual(password, other.password) &&
				ObjectEquality.areEqual(serverUrl, other.serverUrl) &&
				ObjectEquality.areEqual(token, other.token) &&
				ObjectEquality.areEqual(deviceId, other.deviceId) &&
				ObjectEquality.areEqual(Boolean.valueOf(this.autoSignIn), Boolean.valueOf(other.autoSignIn)) &&
				ObjectEquality.areEqual(Boolean.valueOf(this.readOnly), Boolean.valueOf(other.readOnly));
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so equal items get equal hashes.
		return ObjectEquality.hashAll(email, password, serverUrl, token, deviceId, Boolean.valueOf(autoSignIn), Boolean.valueOf(readOnly));
	}

	/**
	 * Matches on email alone, so two items with the same email but different tokens match here
	 * while equals is false. A null argument fails the instanceof check and returns false.
	 */
	public boolean equalsEmail(Object object) {
		if (!(object instanceof AccountItem)) {
			return false;
		}

		AccountItem other = (AccountItem) object;
		return ObjectEquality.areEqual(email, other.email);
	}
	
	/**
	 * A null item gives an empty builder, because the copying constructor returns early.
	 */
	public static AccountItemBuilder toBuilder(AccountItem existItem) {
		return new AccountItemBuilder(existItem);
	}
	
	public static class AccountItemBuilder {
		private String email;
		private String password;
		private String serverUrl;
		private String token;
		private String deviceId;
		private boolean autoSignIn;
		private boolean readOnly;
		
		public AccountItemBuilder() {
			
		}
		
		public AccountItemBuilder(AccountItem existItem) {
			// With no item to copy, the strings stay null and both flags stay false.
			if (existItem == null) {
				return;
			}
			
			this.email = existItem.email;
			this.password = existItem.password;
			this.serverUrl = existItem.serverUrl;
			this.token = existItem.token;
			this.deviceId = existItem.deviceId;
			this.autoSignIn = existItem.autoSignIn;
			this.readOnly = existItem.readOnly;
		}
		
		public AccountItemBuilder setEmail(String value) {
			email = value;
			return this;
		}
		
		public AccountItemBuilder setPassword(String value) {
			password = value;
			return this;
		}
		
		public AccountItemBuilder setServerUrl(String value) {
			serverUrl = value;
			return this;
		}
		
		public AccountItemBuilder setToken(String value) {
			token = value;
			return this;
		}
		
		public AccountItemBuilder setDeviceId(String value) {
			deviceId = value;
			return this;
		}
		
		public AccountItemBuilder setAutoSignIn(boolean value) {
			autoSignIn = value;
			return this;
		}
		
		public AccountItemBuilder setReadOnly(boolean value) {
			readOnly = value;
			return this;
		}
		
		public AccountItem build() {
			return new AccountItem(this);
		}
	}
}
