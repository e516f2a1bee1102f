package com.galsario.remote.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class ProtocolRestrictingSocketFactoryTest {

    @Test
    public void socketsNeverEnableSslV3() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket plain = new Socket(server.getInetAddress(), server.getLocalPort())) {
            ProtocolRestrictingSocketFactory factory =
                    new ProtocolRestrictingSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            SSLSocket socket = (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true);
            assertTrue(socket instanceof FilteringSSLSocket);

            socket.setEnabledProtocols(new String[] {"SSLv3", "TLSv1.2"});
            assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());

            // Only an excluded protocol asked for: every other supported protocol is enabled.
            socket.setEnabledProtocols(new String[] {"SSLv3"});
            String[] enabled = socket.getEnabledProtocols();
            assertTrue(enabled.length > 0);
            assertFalse(Arrays.asList(enabled).contains("SSLv3"));
        }
    }

    @Test
    public void highestVersionRanksUnknownTlsAboveTls12() {
        assertTrue(TlsVersion.fromJavaNames(new String[] {"TLSv1", "TLSv1.2"}) == TlsVersion.TLS_1_2);
        assertTrue(TlsVersion.fromJavaNames(new String[] {"TLSv1.3"}) == TlsVersion.TLS_UNKNOWN);
        assertTrue(TlsVersion.fromJavaNames(new String[0]) == TlsVersion.SSL_LEGACY);
    }
}
