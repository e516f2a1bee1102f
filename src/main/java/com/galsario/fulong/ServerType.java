package com.galsario.fulong;

/**
 * The kinds the cloud API tells apart: the server kind (SMX servers take relay requests on their own
 * path), the sign-in method and the product edition.
 */
public final class ServerType {
    private ServerType() {
    }

    public enum ServerKind {
        SRC, SMX
    }

    public enum AuthMethod {
        galsario2
    }

    public enum Product {
        STP, STB, STE
    }
}
