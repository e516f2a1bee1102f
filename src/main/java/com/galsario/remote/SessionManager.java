package com.galsario.remote;

import com.galsario.fulong.ServerType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server certificates the user chose to trust, kept in a key store in the app's private files
 * (the web pages and the cloud client check untrusted certificates against it), and the kind of
 * server this client talks to.
 */
public class SessionManager {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");
    private static final String STORE_FILE = "trusted_certs.keystore";
    private static final char[] STORE_PASSWORD = new char[0];

    private final File storeFile;
    private KeyStore keyStore;

    public SessionManager(RemoteApp app) {
        this.storeFile = new File(app.getFilesDir(), STORE_FILE);
    }

    /**
     * Loads the saved certificates, or starts with none.
     */
    public synchronized void start() {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            if (storeFile.exists()) {
                try (InputStream in = new FileInputStream(storeFile)) {
                    store.load(in, STORE_PASSWORD);
                }
            } else {
                store.load(null, STORE_PASSWORD);
            }
            keyStore = store;
        } catch (IOException | GeneralSecurityException e) {
            LOG.error("load trusted certificates failed:\n", e);
        }
    }

    /**
     * Drops certificates added but not saved, by loading the saved ones again.
     */
    public void reset() {
        start();
    }

    public synchronized KeyStore getKeyStore() {
        return keyStore;
    }

    public synchronized void addCertificate(String alias, X509Certificate certificate) {
        try {
            keyStore.setCertificateEntry(alias, certificate);
        } catch (GeneralSecurityException e) {
            LOG.error("add certificate {} failed:\n", alias, e);
        }
    }

    public synchronized void save() {
        try (OutputStream out = new FileOutputStream(storeFile)) {
            keyStore.store(out, STORE_PASSWORD);
        } catch (IOException | GeneralSecurityException e) {
            LOG.error("save trusted certificates failed:\n", e);
        }
    }

    /**
     * This client talks to the cloud as a remote-control client (SRC).
     */
    public String getServerType() {
        return ServerType.ServerKind.SRC.name();
    }
}
