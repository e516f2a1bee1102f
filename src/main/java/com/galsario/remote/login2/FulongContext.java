/*
 * Holds one process-wide set of API client settings and turns them into an ApiConfig.Builder on
 * demand. The settings are domain, product, client id, server kind, auth method, cipher config,
 * timeout, URL and proxy credentials. The first getInstance call that passes a builder creates the
 * single instance, and later calls return it. Only the proxy settings change after creation. Each
 * real change notifies observers with the string "ProxyAuth", and a newly added observer gets one
 * immediate update with a null argument.
 */
package com.galsario.remote.login2;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.ServerType.AuthMethod;
import com.galsario.fulong.ServerType.ServerKind;
import com.galsario.fulong.ServerType.Product;
import com.galsario.fulong.cipher.CipherConfig;
import com.galsario.fulong.util.UrlUtils;
import com.galsario.remote.utils.ObjectEquality;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FulongContext extends Observable {
	private static final Logger logger = LoggerFactory.getLogger("ST-Main");

	/**
	 * volatile lets the double-checked lock in getInstance hand a fully built instance to other
	 * threads.
	 */
	private static volatile FulongContext instance = null;

	private String domain;
	private final Product protocol;
	private final String clientId;
	private final ServerKind cipher;
	private final AuthMethod authMethod;
	private final CipherConfig cipherConfig;
	private final long timeout;
	private String url;

	/**
	 * if user's HTTP Proxy is using Authentication then user need to provide username and password to make APIs works through the Proxy.
	 */
	private boolean proxyEnabled;
	private String proxyUser;
	private String proxyPassword;

	/**
	 * Using this method to make sure only one instance of FulongContext exists in the same application's process id.
	 */
	static public FulongContext getInstance(FulongContextBuilder builder) {
		// The first check skips the lock once the instance exists. The second check, under the
		// lock, stops two racing threads from both building one.
		if (instance == null) {
			synchronized (FulongContext.class) {
				if (instance == null) {
					// Only the first creation needs a builder; passing null before any instance
					// exists throws.
					if (builder == null) {
						throw new IllegalArgumentException("builder is null");
					}
					instance = builder.build();
				} else {
					// Reached only when another thread created the instance between the two
					// checks. A builder passed after creation outside that race is ignored with no
					// warning.
					if (builder != null) {
						logger.warn("FulongContextGlobal had init, FulongContextGlobal init order error");
					}
				}
			}
		}
		return instance;
	}

	private FulongContext(FulongContextBuilder builder) {
		if (builder == null) {
			throw new IllegalArgumentException("builder is null");
		}
		this.domain = builder.domain;
		this.protocol = builder.protocol;
		this.clientId = builder.clientId;
		this.cipher = builder.cipher;
		this.authMethod = builder.authMethod;
		this.cipherConfig = builder.cipherConfig;
		this.timeout = builder.timeout;
		this.url = builder.url;
		this.proxyEnabled = builder.proxyEnabled;
		this.proxyUser = builder.proxyUser;
		this.proxyPassword = builder.proxyPassword;
	}

	/**
	 * Fields left unset keep Java defaults: null references, a timeout of 0 and the proxy
	 * disabled.
	 */
	static public class FulongContextBuilder {
		private String domain;
		private Product protocol;
		private String clientId;
		private ServerKind cipher;
		private AuthMethod authMethod;
		private CipherConfig cipherConfig;
		private long timeout;
		private String url;

		private boolean proxyEnabled;
		private String proxyUser;
		private String proxyPassword;

		public FulongContextBuilder setProxyCredentials(String proxyUser, String proxyPassword) {
			this.proxyUser = proxyUser;
			this.proxyPassword = proxyPassword;
			return this;
		}

		public FulongContextBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		public FulongContextBuilder setProtocol(Product protocol) {
			this.protocol = protocol;
			return this;
		}

		public FulongContextBuilder setProxyEnabled(boolean proxyEnabled) {
			this.proxyEnabled = proxyEnabled;
			return this;
		}

		public FulongContextBuilder setUrl(String url) {
			this.url = url;
			return this;
		}

		/**
		 * Because build is private, a builder can only become a context through getInstance.
		 */
		private FulongContext build() {
			return new FulongContext(this);
		}

		public FulongContextBuilder setCipherConfig(CipherConfig config) {
			this.cipherConfig = config;
			return this;
		}

		public FulongContextBuilder setTimeout(long timeout) {
			this.timeout = timeout;
			return this;
		}

		public FulongContextBuilder setClientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		public FulongContextBuilder setCipher(ServerKind cipher) {
			this.cipher = cipher;
			return this;
		}

		public FulongContextBuilder setAuthMethod(AuthMethod authMethod) {
			this.authMethod = authMethod;
			return this;
		}
	}

	public ApiConfig.Builder buildClient() {
		ApiConfig.Builder builder = new ApiConfig.Builder().setDomain(getDomain()).setClientId(getClientId()).setCipher(getCipher()).setAuthMethod(getAuthMethod()).
				setProtocol(getProtocol()).setTimeout(getTimeout());
		try {
			// If toHttpUrl throws NullPointerException or IllegalArgumentException, the error is
			// logged and the builder is returned without a URL instead of failing.
			builder.setUrl(UrlUtils.toHttpUrl(getUrl()));
		} catch (NullPointerException e) {
			logger.error("parse string to url error :\n", e);
		} catch (IllegalArgumentException e) {
			logger.error("parse string to url error :\n", e);
		}
		try {
			CipherConfig config = getCipherConfig();
			// The cipher config is applied only when it is present and reports valid. Any
			// exception while checking it is logged as a warning and the config is left off.
			if ((config != null) && config.isValid()) {
				builder.setCipherConfig(config);
			}
		} catch (Exception e) {
			logger.warn("config fulong cipher error:\n", e);
		}

		builder.setProxyEnabled(isProxyEnabled());
		// Credentials are copied only while the proxy is enabled, so stored ones stay out of the
		// client when it is off.
		if (isProxyEnabled()) {
			builder.setProxyCredentials(getProxyUser(), getProxyPassword());
		}
		return builder;
	}

	/**
	 * this method is to set HTTP proxy authentication.
	 */
	public void setProxyCredentials(String user, String passwd) {
		// A change to either the user or the password counts as a change; setting the same pair
		// again sends no notification.
		boolean changed = (!ObjectEquality.areEqual((Object) this.proxyUser, (Object) user)) || (!ObjectEquality.areEqual((Object) this.proxyPassword, (Object) passwd));
		if (changed) {
			this.proxyUser = user;
			this.proxyPassword = passwd;
			// Observable sends nothing unless setChanged is called before notifyObservers.
			setChanged();
			notifyObservers("ProxyAuth");
		}
	}

	public void setProxyEnabled(boolean useProxy) {
		boolean changed = (this.proxyEnabled != useProxy);
		if (changed) {
			this.proxyEnabled = useProxy;
			setChanged();
			// Toggling the proxy sends the same "ProxyAuth" argument as a credential change, so
			// observers cannot tell the two apart by the argument.
			notifyObservers("ProxyAuth");
		}
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public String getDomain() {
		return domain;
	}

	public Product getProtocol() {
		return protocol;
	}

	public long getTimeout() {
		return timeout;
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public String getUrl() {
		return url;
	}

	public CipherConfig getCipherConfig() {
		return cipherConfig;
	}

	public String getClientId() {
		return clientId;
	}

	public ServerKind getCipher() {
		return cipher;
	}

	public AuthMethod getAuthMethod() {
		return authMethod;
	}

	/**
	 * When an observer is added, it immediately receives an update callback with a null argument.
	 */
	@Override
	public synchronized void addObserver(Observer observer) {
		super.addObserver(observer);
		// The callback runs on the caller's thread while this method holds the instance's lock.
		observer.update(this, null);
	}
}
