package com.galsario.fulong;

import com.galsario.fulong.auth.AuthInfo;
import com.galsario.fulong.cipher.CipherConfig;
import com.galsario.fulong.client.FulongVerifier;
import com.galsario.fulong.command.CommandDispatcher;
import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.fulong.net.HttpClientConfig;
import com.galsario.fulong.util.UrlUtils;

import java.net.URL;

/**
 * Where and as whom the cloud client talks: the API server, this device, the proxy, the account's
 * credentials and, once signed in, its tokens. A copy made through a Builder keeps the same account
 * (credentials, tokens, verifier, command dispatcher) and may point at another server.
 */
public class ApiConfig {
    private static final String APP_NAME = "GalsarioRemote";
    private static final String STATUS_URL = "https://be-status.example/";

    private volatile URL serverUrl;
    private final String devUuid;
    private final String devName;
    private final ServerType.ServerKind cipher;
    private final ServerType.AuthMethod authMethod;
    private final ServerType.Product product;
    private final long timeout;
    private final boolean defaultAddress;
    private volatile boolean proxyEnabled;
    private volatile String proxyUser;
    private volatile String proxyPassword;
    private final Client client;
    private final Auth auth;
    private final FulongVerifier verifier;
    private final CommandDispatcher commandService;

    private ApiConfig(Builder builder) {
        serverUrl = builder.url;
        devUuid = builder.domain;
        devName = builder.clientId;
        cipher = builder.cipher;
        authMethod = builder.authMethod;
        product = builder.product;
        timeout = builder.timeout;
        defaultAddress = builder.defaultAddress;
        proxyEnabled = builder.proxyEnabled;
        proxyUser = builder.proxyUser;
        proxyPassword = builder.proxyPassword;
        if (builder.source != null) {
            client = builder.source.client;
            auth = builder.source.auth;
            commandService = builder.source.commandService;
        } else {
            client = new Client();
            auth = new Auth(client);
            commandService = new CommandDispatcher();
        }
        if (builder.cipherConfig != null) {
            client.setCipherConfig(builder.cipherConfig);
        }
        verifier = builder.source != null ? builder.source.verifier : new FulongVerifier(this);
    }

    public static Builder newBuilder(ApiConfig config) {
        return new Builder(config);
    }

    /** The API server. */
    public URL getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(URL url) {
        this.serverUrl = url;
    }

    public int getServerPort() {
        return UrlUtils.getPortOrDefault(serverUrl);
    }

    /** Where the back-end status notices are read: the system property fulong.status.url, else the fixed address. */
    public String getStatusUrl() {
        return System.getProperty("fulong.status.url", STATUS_URL);
    }

    public String getDevUuid() {
        return devUuid;
    }

    public String getDevName() {
        return devName;
    }

    public String getEmail() {
        return client.email;
    }

    public String getPassword() {
        return client.password;
    }

    /** The signed-in account, the key its features are kept under. */
    public String getAccountId() {
        return client.email;
    }

    public String getAppName() {
        return APP_NAME;
    }

    public String getProductName() {
        return product != null ? product.name() : "";
    }

    /** What this client is. */
    public AppInfo getRole() {
        AppContext.Info info = FulongEnvironment.getInstance().getClientInfo();
        return info != null && info.getPlatform() != null ? info.getPlatform() : AppInfo.ANDROID;
    }

    /** The OS release of this device. */
    public String getPlatform() {
        return FulongEnvironment.getInstance().getOsVersion();
    }

    public String getMacAddress() {
        AppContext.Info info = FulongEnvironment.getInstance().getClientInfo();
        return info != null ? info.getMacAddress() : null;
    }

    public String getUserAgent() {
        AppContext.Info info = FulongEnvironment.getInstance().getClientInfo();
        String version = info != null && info.getVersion() != null ? info.getVersion() : "0.0.0";
        return UrlUtils.buildUserAgent(getAppName(), version, getProductName(), getRole(), getPlatform());
    }

    /** Capability bits of this client; the Android client announces none. */
    public Long getCapability() {
        return null;
    }

    public String getServerType() {
        return HttpClientConfig.getServerType();
    }

    /** Headers an administrator's policy adds to every request; nothing in the app sets them. */
    public FulongCustomHttpHeader getCustomHeader() {
        return null;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyCredentials(String user, String password) {
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    public Client getClient() {
        return client;
    }

    public Auth getAuth() {
        return auth;
    }

    /** The account's verifier (one for all copies), refreshing through this config's server. */
    public FulongVerifier getVerifier() {
        verifier.setConfig(this);
        return verifier;
    }

    /** Hands the commands that come with answers to its listeners. */
    public CommandDispatcher getCommandService() {
        return commandService;
    }

    /**
     * The account's credentials as the user gave them. With auto sign-in (SSO) the password is the
     * token that SSO returned.
     */
    public static class Client {
        private volatile String email;
        private volatile String password;
        private volatile CipherConfig cipherConfig;
        private volatile boolean autoSignIn;
        private Auth auth;

        public void setCredentials(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public void setCipherConfig(CipherConfig cipherConfig) {
            this.cipherConfig = cipherConfig;
        }

        public void setAutoSignIn(boolean autoSignIn) {
            this.autoSignIn = autoSignIn;
        }

        /** Forgets the credentials and the tokens. */
        public void clear() {
            email = null;
            password = null;
            autoSignIn = false;
            auth.set(null, null, null);
        }
    }

    /** The state of the sign-in: the tokens and how the password is to be hashed next time. */
    public static class Auth {
        private final Client client;
        private volatile String token;
        private volatile String refreshToken;
        private volatile AuthInfo authInfo;

        Auth(Client client) {
            this.client = client;
            client.auth = this;
        }

        public String getToken() {
            return token;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public AuthInfo getAuthInfo() {
            return authInfo;
        }

        /** The password is already a token (SSO): it is sent as it is. */
        public boolean isPreAuth() {
            return client.autoSignIn;
        }

        public void set(String token, String refreshToken, AuthInfo authInfo) {
            this.token = token;
            this.refreshToken = refreshToken;
            this.authInfo = authInfo;
        }

        public void setTokens(String token, String refreshToken) {
            this.token = token;
            this.refreshToken = refreshToken;
        }
    }

    public static class Builder {
        private ApiConfig source;
        private URL url;
        private String domain;
        private String clientId;
        private ServerType.ServerKind cipher;
        private ServerType.AuthMethod authMethod;
        private ServerType.Product product;
        private long timeout;
        private boolean defaultAddress;
        private CipherConfig cipherConfig;
        private boolean proxyEnabled;
        private String proxyUser;
        private String proxyPassword;

        public Builder() {
        }

        public Builder(ApiConfig config) {
            source = config;
            url = config.serverUrl;
            domain = config.devUuid;
            clientId = config.devName;
            cipher = config.cipher;
            authMethod = config.authMethod;
            product = config.product;
            timeout = config.timeout;
            defaultAddress = config.defaultAddress;
            proxyEnabled = config.proxyEnabled;
            proxyUser = config.proxyUser;
            proxyPassword = config.proxyPassword;
        }

        /** The device UUID. */
        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        /** The device name. */
        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setCipher(ServerType.ServerKind cipher) {
            this.cipher = cipher;
            return this;
        }

        public Builder setAuthMethod(ServerType.AuthMethod authMethod) {
            this.authMethod = authMethod;
            return this;
        }

        public Builder setProtocol(ServerType.Product product) {
            this.product = product;
            return this;
        }

        /** Connect and read timeout in milliseconds; 0 keeps the client's own. */
        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setUrl(URL url) {
            this.url = url;
            return this;
        }

        public Builder setDefaultAddress(boolean defaultAddress) {
            this.defaultAddress = defaultAddress;
            return this;
        }

        public Builder setCipherConfig(CipherConfig cipherConfig) {
            this.cipherConfig = cipherConfig;
            return this;
        }

        public Builder setProxyEnabled(boolean proxyEnabled) {
            this.proxyEnabled = proxyEnabled;
            return this;
        }

        public Builder setProxyCredentials(String user, String password) {
            this.proxyUser = user;
            this.proxyPassword = password;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
