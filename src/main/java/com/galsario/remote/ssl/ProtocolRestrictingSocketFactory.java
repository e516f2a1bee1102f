/*
 * Builds sockets through the wrapped factory and wraps each one in a FilteringSSLSocket. That
 * socket removes SSLv3 from the enabled protocols and treats TLS 1.2 as the minimum version.
 * Cipher suites are not excluded by default.
 */
package com.galsario.remote.ssl;

import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Extension for {@link DelegatingSSLSocketFactory} that trims off
 * outdated protocols.
 * <p/>
 * Protocols currently trimmed off:
 * - SSLv3
 */
public class ProtocolRestrictingSocketFactory extends DelegatingSSLSocketFactory {
   private String[] excludedProtocols = new String[] { "SSLv3" };
   private String[] excludedCipherSuites = null;
   private TlsVersion minimumVersion = TlsVersion.TLS_1_2;

   @Override
   protected Socket wrapSocket(final Socket s) {
      return this.configureSocket(s);
   }

   /**
    * @param f The factory to delegate to
    */
   public ProtocolRestrictingSocketFactory(final SSLSocketFactory f) {
      super(f);
   }
   
   /**
    * The cast throws ClassCastException if the wrapped factory returns a plain Socket. Protocols
    * are excluded before the minimum version is set, because setMinimumVersion reapplies the
    * cipher suites against the enabled protocols. For example, if only SSLv3 and TLSv1 were
    * enabled, TLSv1 remains, and since it is below TLS 1.2, TLS_FALLBACK_SCSV is added when the
    * socket supports it.
    */
   protected SSLSocket configureSocket(final Socket s) {
      final FilteringSSLSocket fs = new FilteringSSLSocket((SSLSocket)s);

      if (excludedProtocols != null) { fs.setExcludedProtocols(this.excludedProtocols); }
      if (minimumVersion != null) { fs.setMinimumVersion(this.minimumVersion); }
      if (excludedCipherSuites != null) { fs.setExcludedCipherSuites(this.excludedCipherSuites); }

      return fs;
   }
}
