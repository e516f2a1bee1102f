package com.galsario.remote.session.receiver;

import java.util.concurrent.BlockingQueue;

/**
 * Reads a session's command channel; the messages have the data channel's form.
 */
public class CmdReceiver extends DataReceiver {
    public CmdReceiver(BlockingQueue<byte[]> channel) {
        super(channel);
    }
}
