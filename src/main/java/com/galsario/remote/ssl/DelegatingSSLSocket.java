/*
 * Wraps an existing SSLSocket and forwards each overridden call, unchanged, to that wrapped
 * socket, so the wrapper holds no connection, handshake or option state of its own. Subclasses
 * override single methods to change behaviour while the rest passes straight through.
 * FilteringSSLSocket, for example, narrows the lists given to setEnabledProtocols and
 * setEnabledCipherSuites before handing them on. SSLSocket methods not overridden here are not
 * forwarded, and they run on the base class's own unconnected socket.
 */
package com.galsario.remote.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class DelegatingSSLSocket extends SSLSocket {
    /**
     * The socket that does all the real work. It is set once in the constructor and every method
     * below reads it, so a null here makes each call throw NullPointerException.
     */
    private final SSLSocket delegate;

    /**
     * The wrapped socket may already be connected, for example when a factory created it. The
     * wrapper adds nothing to its state.
     */
    public DelegatingSSLSocket(SSLSocket delegate) {
        this.delegate = delegate;
    }

    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return this.delegate.getEnabledCipherSuites();
    }

    /**
     * The array goes to the wrapped socket as given. Subclasses call this through super after
     * filtering. Because getEnabledCipherSuites reads back from the same socket, passing its
     * result here runs the current list through any override again.
     */
    public void setEnabledCipherSuites(String[] suites) {
        this.delegate.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return this.delegate.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return this.delegate.getEnabledProtocols();
    }

    /**
     * Forwards the same way as for cipher suites. A subclass that filters here sees the wrapped
     * socket's current protocols through getEnabledProtocols.
     */
    public void setEnabledProtocols(String[] protocols) {
        this.delegate.setEnabledProtocols(protocols);
    }

    public SSLSession getSession() {
        return this.delegate.getSession();
    }

    public SSLSession getHandshakeSession() {
        return this.delegate.getHandshakeSession();
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        this.delegate.addHandshakeCompletedListener(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        this.delegate.removeHandshakeCompletedListener(listener);
    }

    /**
     * The handshake uses whatever protocols and suites the wrapped socket holds at this moment, so
     * any filtering set through this wrapper has to be done before this call.
     */
    public void startHandshake() throws IOException {
        this.delegate.startHandshake();
    }

    public void setUseClientMode(boolean mode) {
        this.delegate.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return this.delegate.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
        this.delegate.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return this.delegate.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        this.delegate.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return this.delegate.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
        this.delegate.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return this.delegate.getEnableSessionCreation();
    }

    public SSLParameters getSSLParameters() {
        return this.delegate.getSSLParameters();
    }

    public void setSSLParameters(SSLParameters p) {
        this.delegate.setSSLParameters(p);
    }

    public void connect(SocketAddress remoteAddr) throws IOException {
        this.delegate.connect(remoteAddr);
    }

    /**
     * Connects the wrapped socket. Under the Socket contract, a timeout of zero waits without
     * limit.
     */
    public void connect(SocketAddress remoteAddr, int timeoutMillis) throws IOException {
        this.delegate.connect(remoteAddr, timeoutMillis);
    }

    public void bind(SocketAddress localAddr) throws IOException {
        this.delegate.bind(localAddr);
    }

    public InetAddress getInetAddress() {
        return this.delegate.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return this.delegate.getLocalAddress();
    }

    public int getPort() {
        return this.delegate.getPort();
    }

    public int getLocalPort() {
        return this.delegate.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
        return this.delegate.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
        return this.delegate.getLocalSocketAddress();
    }

    public SocketChannel getChannel() {
        return this.delegate.getChannel();
    }

    /**
     * The streams come from the wrapped socket, so data read or written through them does not pass
     * through this class. Overrides here have no effect on traffic carried by these streams.
     */
    public InputStream getInputStream() throws IOException {
        return this.delegate.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.delegate.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        this.delegate.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return this.delegate.getTcpNoDelay();
    }

    /**
     * Under the Socket contract, the linger timeout is in seconds, not milliseconds.
     */
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        this.delegate.setSoLinger(on, timeout);
    }

    public int getSoLinger() throws SocketException {
        return this.delegate.getSoLinger();
    }

    public void sendUrgentData(int value) throws IOException {
        this.delegate.sendUrgentData(value);
    }

    public void setOOBInline(boolean on) throws SocketException {
        this.delegate.setOOBInline(on);
    }

    public boolean getOOBInline() throws SocketException {
        return this.delegate.getOOBInline();
    }

    /**
     * The read timeout is in milliseconds, and zero makes reads block without limit.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        this.delegate.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return this.delegate.getSoTimeout();
    }

    public void setSendBufferSize(int size) throws SocketException {
        this.delegate.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        return this.delegate.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        this.delegate.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
        return this.delegate.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        this.delegate.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return this.delegate.getKeepAlive();
    }

    public void setTrafficClass(int value) throws SocketException {
        this.delegate.setTrafficClass(value);
    }

    public int getTrafficClass() throws SocketException {
        return this.delegate.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        this.delegate.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        return this.delegate.getReuseAddress();
    }

    /**
     * Closing the wrapped socket also closes the streams obtained from it. The wrapper's own
     * base-class socket is not touched.
     */
    public void close() throws IOException {
        this.delegate.close();
    }

    public void shutdownInput() throws IOException {
        this.delegate.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
        this.delegate.shutdownOutput();
    }

    /**
     * These state queries all report the wrapped socket, so isConnected and isClosed reflect the
     * real connection rather than the unused base-class state.
     */
    public boolean isConnected() {
        return this.delegate.isConnected();
    }

    public boolean isBound() {
        return this.delegate.isBound();
    }

    public boolean isClosed() {
        return this.delegate.isClosed();
    }

    public boolean isInputShutdown() {
        return this.delegate.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return this.delegate.isOutputShutdown();
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        this.delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
}
