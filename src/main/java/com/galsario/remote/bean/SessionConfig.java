/*
 * Carries the options for starting a session and is built through SessionConfigBuilder. Most
 * fields are final once built. handshakeRequired can still change through its setter, and the
 * admin and client-credential flags are public and writable. SessionConfigBuilder.from copies an
 * existing config, so a variant can be made by changing a few options and building again, which
 * leaves the original untouched.
 */
package com.galsario.remote.bean;

import com.galsario.remote.session.builder.Session;

import java.io.Serializable;

public class SessionConfig implements Serializable, Cloneable {
	private boolean	 needDelay;
	private boolean	 handshakeRequired;
	
	public boolean	connectAsAdmin;
	public boolean	enterCredentialByClient;
	
	public final Session.SESSION_TYPE sessionType;

	@Deprecated
	public final boolean checkRelay;
	@Deprecated
	public final boolean requireToken;
	public final boolean skipIntro;
	public final boolean isRetry;
	public final int retryPolicyType;
	public final String customConnectingTip;

	/**
	 * Only the builder can create instances; the deprecated checkRelay and requireToken take the
	 * builder's legacy flags, which have no setters.
	 */
	private SessionConfig(final SessionConfigBuilder builder) {
		this.needDelay			= builder.needDelay;
		this.handshakeRequired  = builder.handshakeRequired;
		this.connectAsAdmin     = builder.connectAsAdmin;
		this.enterCredentialByClient = builder.enterCredentialByClient;
		this.sessionType        = builder.sessionType;
		this.checkRelay         = builder.legacyFlagA;
		this.requireToken       = builder.legacyFlagB;
		this.skipIntro          = builder.skipIntro;
		this.isRetry            = builder.isRetry;
		this.retryPolicyType    = builder.retryPolicyType;
		this.customConnectingTip = builder.customConnectingTip;
	}

	public final boolean isNeedDelay() {
		return needDelay;
	}

	public final void setHandshakeRequired(final boolean required) {
		handshakeRequired = required;
	}
	
	public final boolean isHandshakeRequired() {
		return handshakeRequired;
	}

	@Override
	public String toString() {
		// Omits sessionType, skipIntro and the deprecated flags; the hex hash prefix tells
		// instances apart in logs.
		StringBuffer strbuf = new StringBuffer();

        strbuf.append("<").append(Integer.toHexString(this.hashCode()));
		strbuf.append(" bNeedDelay:" + this.needDelay);
		strbuf.append(" bHandshakeRequired:" + this.handshakeRequired);
		strbuf.append(" bConnectAsAdmin:" + this.connectAsAdmin);
		strbuf.append(" bEnterCredentialByClient:" + this.enterCredentialByClient);
		strbuf.append(" isRetry:" + this.isRetry);
		strbuf.append(" retryPolicyType:" + this.retryPolicyType);
		strbuf.append(" customConnectingTip: " + this.customConnectingTip);
        strbuf.append(">");

		return strbuf.toString();
	}
		
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Object.clone copies field by field, which is enough here because every field is a
		// primitive, an enum constant or a String.
		return super.clone();
	}

	public static class SessionConfigBuilder {
		private boolean needDelay;
		/**
		 * These are the defaults when a setting is not given: handshake required, desktop session
		 * type, checkRelay true and requireToken false; everything else is false, 0 or null.
		 */
		private boolean handshakeRequired = true;
		private boolean connectAsAdmin;
		private boolean enterCredentialByClient;
		private Session.SESSION_TYPE sessionType = Session.SESSION_TYPE.DESKTOP;
		@Deprecated
		private boolean legacyFlagA = true;
		@Deprecated
		private boolean legacyFlagB = false;
		private boolean skipIntro;
		private boolean isRetry;
		private int retryPolicyType;
		private String customConnectingTip;

		/**
		 * Reads the config's private fields directly, which the nested class is allowed to do; a
		 * null config leaves all defaults, so from(null).build() yields a default config.
		 */
		private SessionConfigBuilder copyFrom(final SessionConfig config) {
			if (config != null) {
				this.needDelay			= config.needDelay;
				this.handshakeRequired  = config.handshakeRequired;
				this.connectAsAdmin     = config.connectAsAdmin;
				this.enterCredentialByClient = config.enterCredentialByClient;
				this.sessionType        = config.sessionType;
				this.legacyFlagA        = config.checkRelay;
				this.legacyFlagB        = config.requireToken;
				this.skipIntro          = config.skipIntro;
				this.isRetry            = config.isRetry;
				this.retryPolicyType    = config.retryPolicyType;
				this.customConnectingTip = config.customConnectingTip;
			}

			return this;
		}

		public SessionConfigBuilder setNeedDelay(boolean needDelay) {
			this.needDelay = needDelay;
			return this;
		}

		public SessionConfigBuilder setConnectAsAdmin(boolean connectAsAdmin) {
			this.connectAsAdmin = connectAsAdmin;
			return this;
		}

		public SessionConfigBuilder setEnterCredentialByClient(boolean enterCredentialByClient) {
			this.enterCredentialByClient = enterCredentialByClient;
			return this;
		}

		public SessionConfigBuilder setSessionType(Session.SESSION_TYPE type) {
			this.sessionType = type;
			return this;
		}

		public SessionConfigBuilder setSkipIntro(boolean skipIntro) {
			this.skipIntro = skipIntro;
			return this;
		}

		public SessionConfigBuilder setRetry(boolean retry) {
			this.isRetry = retry;
			return this;
		}

		public SessionConfigBuilder setRetryPolicyType(int retryPolicyType) {
			this.retryPolicyType = retryPolicyType;
			return this;
		}

		public SessionConfigBuilder setCustomConnectingTip(String customConnectingTip) {
			this.customConnectingTip = customConnectingTip;
			return this;
		}

		/**
		 * Starts from the defaults above and copies config over them, so every option carries
		 * over, including those without setters.
		 */
		public static final SessionConfigBuilder from(final SessionConfig config) {
			return new SessionConfigBuilder().copyFrom(config);
		}

		public final SessionConfig build() {
			return new SessionConfig(this);
		}
	}
}
