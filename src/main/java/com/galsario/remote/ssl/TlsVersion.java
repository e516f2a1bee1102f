package com.galsario.remote.ssl;

/**
 * Versions of TLS that can be offered when negotiating a secure socket. See
 * {@link javax.net.ssl.SSLSocket#setEnabledProtocols(String[])}.
 */
public enum TlsVersion {
	/**
	 * Ordinals are compared to find the highest version. Reordering the constants changes that
	 * ranking, and TLS_UNKNOWN and UNKNOWN rank above TLS_1_2.
	 */
	SSL_LEGACY(null), // any SSL version other than SSLv3
	SSL_3("SSLv3"),
	TLS_1_0("TLSv1"),
	TLS_1_1("TLSv1.1"),
	TLS_1_2("TLSv1.2"),
	TLS_UNKNOWN(null),
	UNKNOWN(null);

	/**
	 * The canonical name that can be returned by {@link
	 * javax.net.ssl.SSLSocket#getSupportedProtocols} or passed to {@link
	 * javax.net.ssl.SSLSocket#setEnabledProtocols}.
	 */
	public final String javaName;

	private TlsVersion(final String javaName) {
		this.javaName = javaName;
	}

	/**
	 * Example: {"TLSv1", "TLSv1.2"} gives TLS_1_2. An empty array gives SSL_LEGACY, and a null
	 * array throws NullPointerException.
	 */
	public static TlsVersion fromJavaNames(final String[] javaNames) {
		TlsVersion result = TlsVersion.SSL_LEGACY;
		for (final String javaName : javaNames) {
			final TlsVersion version = fromJavaName(javaName);
			if (version.ordinal() > result.ordinal()) {
				result = version;
			}
		}
		return result;
	}

	public static TlsVersion fromJavaName(final String javaName) {
		switch (javaName) {
			case "TLSv1.2":
				return TLS_1_2;
			case "TLSv1.1":
				return TLS_1_1;
			case "TLSv1":
				return TLS_1_0;
			case "SSLv3":
				return SSL_3;
		}
		// Example: "TLSv1.3" falls through the switch to TLS_UNKNOWN. A null name throws in the
		// switch.
		if (javaName.startsWith("SSLv")) {
			return SSL_LEGACY;
		}
		if (javaName.startsWith("TLSv")) {
			return TLS_UNKNOWN;
		}
		return UNKNOWN;
	}
}
