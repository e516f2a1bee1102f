package com.galsario.remote.session.builder.state;

/**
 * Stage of a file operation as a file operator reports it to its SessionViewHost; the browser
 * acts once the operation has reached FINISH.
 */
public interface ConnStateListener {
    enum Result {
        FINISH
    }
}
