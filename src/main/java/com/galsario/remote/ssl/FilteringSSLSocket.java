package com.galsario.remote.ssl;

import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

/** {@link DelegatingSSLSocket} with extra configuration options. */
public class FilteringSSLSocket extends DelegatingSSLSocket {

   private TlsVersion minimumVersion;
   private String[] excludedCipherSuites;
   private String[] excludedProtocols;

   public FilteringSSLSocket(final SSLSocket socket) {
      super(socket);
   }

   /**
    * Prevent the given protocols from being negotiated. Protocols are specified by their
    * java name (as returned by {@link SSLSocket#getSupportedProtocols}).
    *
    * @param protocols java names of the protocols to exclude
    */
   public void setExcludedProtocols(final String[] protocols) {
      // The clone keeps later edits to the caller's array out of the filter, and sorting is
      // required by filterOut's binary search.
      if (protocols != null) {
         this.excludedProtocols = protocols.clone();
         Arrays.sort(this.excludedProtocols);
      } else {
         this.excludedProtocols = null;
      }
      // Re-running the current protocols through the override applies the new exclusions at once.
      this.setEnabledProtocols(this.getEnabledProtocols());
   }

   /**
    * Prevent the given cipher suites from being negotiated. Cipher suites are specified by
    * their java name (as returned by {@link SSLSocket#getSupportedCipherSuites}).
    *
    * @param cipherSuites java names of the cipher suites to exclude
    */
   public void setExcludedCipherSuites(final String[] cipherSuites) {
      if (cipherSuites != null) {
         this.excludedCipherSuites = cipherSuites.clone();
         Arrays.sort(this.excludedCipherSuites);
      } else {
         this.excludedCipherSuites = null;
      }
      this.setEnabledCipherSuites(this.getEnabledCipherSuites());
   }

   /**
    * Suites are re-applied because whether the fallback suite is added depends on the minimum
    * version.
    */
   public void setMinimumVersion(final TlsVersion minimumVersion) {
      this.minimumVersion = minimumVersion;
      this.setEnabledCipherSuites(this.getEnabledCipherSuites());
   }

   /**
    * excluded must be sorted for binarySearch. A null excluded returns the input array itself, not
    * a copy.
    */
   static String[] filterOut(final String[] input, final String[] excluded) {
      if (excluded == null) {
         return input;
      }
      final ArrayList<String> cleanNames = new ArrayList<>();
      for (String name : input) {
         final int index = Arrays.binarySearch(excluded, name);
         if (index < 0) { // not found in the sorted array of excluded names
            cleanNames.add(name);
         }
      }
      return cleanNames.toArray(new String[0]);
   }

   @Override
   public void setEnabledProtocols(final String[] allProtocols) {
      final String[] cleanProtocols = filterOut(allProtocols, this.excludedProtocols);
      // Example: if only "SSLv3" is requested and it is excluded, every supported protocol except
      // SSLv3 is enabled instead, so filtering never leaves the set empty.
      if (cleanProtocols.length == 0) {
         // Enable ALL the non excluded protocols.
         // we disable these ONLY if the resulting protocol set would be empty.
         super.setEnabledProtocols(filterOut(getSupportedProtocols(), this.excludedProtocols));
      } else {
         // this is the ideal case, except for cleanProtocols.length == 0 handled above
         super.setEnabledProtocols(cleanProtocols);
      }
   }

   @Override
   public void setEnabledCipherSuites(final String[] allCipherSuites) {
      String[] cleanSuites = filterOut(allCipherSuites, this.excludedCipherSuites);

      if (cleanSuites.length == 0) {
         // Keep ALL supported suites except the explicitly excluded.
         // removing these ONLY if the resulting cipher suite set is empty
         cleanSuites = filterOut(getSupportedCipherSuites(), this.excludedCipherSuites);
      }

      final String fallbackScsv = CipherSuite.TLS_FALLBACK_SCSV.cipherName;
      if (this.minimumVersion != null) {
         // This reads the protocols enabled now, so protocols should be set before suites for the
         // check to see them.
         final TlsVersion maxEnabled = TlsVersion.fromJavaNames(this.getEnabledProtocols());
         // If the highest enabled protocol is below the minimum version, the
         // connection is a fallback and the fallback SCSV is offered with the suites.
         if (maxEnabled.ordinal() < this.minimumVersion.ordinal()
               && cleanSuites.length > 0
               && Arrays.asList(getSupportedCipherSuites()).contains(fallbackScsv)
               && !Arrays.asList(cleanSuites).contains(fallbackScsv)) {
            // The suite is added only once, at the end, and only if the socket supports it.
            cleanSuites = Arrays.copyOf(cleanSuites, cleanSuites.length + 1);
            cleanSuites[cleanSuites.length - 1] = fallbackScsv;
         }
      }

      super.setEnabledCipherSuites(cleanSuites);
   }
}
