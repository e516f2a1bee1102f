/*
 * Wraps another SSLSocketFactory. Cipher-suite lists come straight from it, and each createSocket
 * overload has it build the socket, then passes the result through wrapSocket before returning it.
 * Here wrapSocket returns its argument, so this class by itself changes nothing. Subclasses such
 * as ProtocolRestrictingSocketFactory override that one hook to configure every socket the wrapped
 * factory creates.
 */
package com.galsario.remote.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/***
 * Decorator for SSLSocketFactory
 */
public class DelegatingSSLSocketFactory extends SSLSocketFactory {
   private SSLSocketFactory delegate;

   /***
    * @param f The factory to wrap up
    */
   public DelegatingSSLSocketFactory(final SSLSocketFactory f) {
      super();
      this.delegate = f;
   }

   public String[] getDefaultCipherSuites() {
      return this.delegate.getDefaultCipherSuites();
   }

   public String[] getSupportedCipherSuites() {
      return this.delegate.getSupportedCipherSuites();
   }

   /**
    * Layers over the existing socket s. Under the SSLSocketFactory contract, with autoClose true,
    * closing the returned socket also closes s.
    */
   public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      return this.wrapSocket(this.delegate.createSocket(s, host, port, autoClose));
   }

   public Socket createSocket(String host, int port) throws IOException {
      return this.wrapSocket(this.delegate.createSocket(host, port));
   }

   public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      return this.wrapSocket(this.delegate.createSocket(host, port, localHost, localPort));
   }

   public Socket createSocket(InetAddress host, int port) throws IOException {
      return this.wrapSocket(this.delegate.createSocket(host, port));
   }

   public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return this.wrapSocket(this.delegate.createSocket(address, port, localAddress, localPort));
   }

   /**
    * The single hook that all five createSocket overloads pass their result through.
    */
   protected Socket wrapSocket(Socket s) {
      return s;
   }
}
