package com.galsario.remote.tracking;

/**
 * The codes the usage statistics use for products, connection kinds and computer kinds.
 */
public class ConnTypes {

    public enum ProductType {
        STP("stp"), STB("stb"), STE("ste");

        private final String key;

        ProductType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public enum ConnType {
        CONN_TYPE_UNKNOWN("unknown"),
        CONN_TYPE_SLAN("lan"),
        CONN_TYPE_RELAY("relay"),
        CONN_TYPE_MULTI_RELAY("multi_relay");

        private final String key;

        ConnType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public enum SrsType {
        SRS_TYPE_GENERIC("0"), SRS_TYPE_SOS("1");

        private final String value;

        SrsType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
