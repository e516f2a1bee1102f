package com.galsario.remote.wol;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the native wake-on-LAN helper. It builds the magic packet (6 x 0xFF, then the
 * hardware address 16 times) and keeps it in sentPackets with its target instead of putting it on
 * the network.
 */
public class WakeOnLanHelperJni {
    private static final Logger LOG = LoggerFactory.getLogger("ST-WakeAgent");
    private static final WakeOnLanHelperJni instance = new WakeOnLanHelperJni();

    public final List<byte[]> sentPackets = new ArrayList<>();
    public final List<String> targets = new ArrayList<>();

    public static WakeOnLanHelperJni getInstance() {
        return instance;
    }

    public synchronized boolean sendMagicPacket(String ip, byte[] hwAddr, int port) {
        if (ip == null || hwAddr == null || hwAddr.length != 6) {
            LOG.warn("no address to wake, ip:{}", ip);
            return false;
        }
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        for (int i = 6; i < packet.length; i += 6) {
            System.arraycopy(hwAddr, 0, packet, i, 6);
        }
        sentPackets.add(packet);
        targets.add(ip + ":" + port);
        return true;
    }
}
