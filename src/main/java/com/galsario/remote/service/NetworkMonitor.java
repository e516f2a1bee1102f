package com.galsario.remote.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the device's network: tells the listener when it connects or disconnects and which
 * addresses the device has, once at register and after each connectivity change.
 */
public class NetworkMonitor {
    private static final Logger LOG = LoggerFactory.getLogger("ST-STR");

    public interface Listener {
        void onConnected(Context context, NetworkInfo info);

        void onDisconnected(Context context);

        void onAddressesChanged(List<InetAddress> addresses);
    }

    private BroadcastReceiver receiver;

    public synchronized void register(Context context, Handler handler, final Listener listener) {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                report(context, listener);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler);
        report(context, listener);
    }

    public synchronized void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private static void report(Context context, Listener listener) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            listener.onConnected(context, info);
        } else {
            listener.onDisconnected(context);
        }
        listener.onAddressesChanged(addresses());
    }

    private static List<InetAddress> addresses() {
        List<InetAddress> list = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    list.addAll(Collections.list(nif.getInetAddresses()));
                }
            }
        } catch (Exception e) {
            LOG.warn("network interfaces:{}", e.toString());
        }
        return list;
    }
}
