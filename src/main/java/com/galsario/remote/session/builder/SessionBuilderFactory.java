/*
 * Returns the builder subtype for a session type: DESKTOP, CHAT, FILE_TRANSFER and CMPT each map
 * to their own builder.
 */
package com.galsario.remote.session.builder;

public class SessionBuilderFactory {
    public static SessionBuilder2.Builder create(Session.SESSION_TYPE sessionType) {
        // Null is rejected up front; otherwise the switch on a null enum would throw
        // NullPointerException.
        if (sessionType == null) {
            throw new IllegalArgumentException("IllegalArgument, sessionType should not be null");
        }

        switch (sessionType) {
            case DESKTOP:
                return new DesktopSessionBuilder.DesktopBuilder();
            case CHAT:
                return new ChatSessionBuilder.ChatBuilder();
            case FILE_TRANSFER:
                return new FileManagerSession.Builder();
            case CMPT:
                return new CmptSessionBuilder.CmptBuilder();
        }

        // Reached for any type without a case above.
        throw new IllegalArgumentException("IllegalArgument, sessionType not support");
    }
}
