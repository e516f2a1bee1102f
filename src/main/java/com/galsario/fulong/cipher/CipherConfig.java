package com.galsario.fulong.cipher;

/**
 * A cipher key handed to the cloud client. The app builds one from a key of its own table; without a
 * key there is no config.
 */
public class CipherConfig {
    private final String key;

    private CipherConfig(String key) {
        this.key = key;
    }

    public boolean isValid() {
        return key != null && !key.isEmpty();
    }

    public static class Builder {
        public CipherConfig build(String key) {
            if (key == null) {
                throw new IllegalArgumentException("cipher key is null");
            }
            return new CipherConfig(key);
        }
    }
}
