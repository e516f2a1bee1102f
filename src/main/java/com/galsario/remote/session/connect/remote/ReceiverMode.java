package com.galsario.remote.session.connect.remote;

import com.galsario.remote.session.control.MessageHandler;
import com.galsario.remote.session.receiver.DataReceiver;

/**
 * Connects message handlers to a session's data receiver and runs it.
 */
public interface ReceiverMode {
    void addMessageHandler(DataReceiver receiver, MessageHandler handler);

    void removeMessageHandler(DataReceiver receiver, MessageHandler handler);

    void startReceiving(DataReceiver receiver);

    void stopReceiving(DataReceiver receiver);
}
