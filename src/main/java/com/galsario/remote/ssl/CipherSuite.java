package com.galsario.remote.ssl;

/**
 * Cipher suites referenced when configuring secure sockets.
 */
public enum CipherSuite {
	/**
	 * FilteringSSLSocket appends this suite when the highest enabled protocol is below the minimum
	 * version.
	 */
	TLS_FALLBACK_SCSV("TLS_FALLBACK_SCSV"),

	TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA")
	;

	/** The standard name of this cipher suite. */
	public final String cipherName;

	CipherSuite(final String cipherName) {
		this.cipherName = cipherName;
	}
}
