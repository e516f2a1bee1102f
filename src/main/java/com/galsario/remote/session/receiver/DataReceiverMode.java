/*
 * Connects MessageHandlers to a DataReceiver and starts or stops its delivery. Each handler is
 * wrapped in a MessageDispatcher and registered under its message type's name; the dispatcher
 * casts each incoming ClipboardBean to the handler's message subtype and calls the matching
 * callback. Receiving starts through ReceiverExecutor and stops with receiver.stop(true). Every
 * method returns quietly on a null receiver or handler.
 */
package com.galsario.remote.session.receiver;

import com.galsario.remote.bean.ClipboardBean;
import com.galsario.remote.session.control.MessageHandler;
import com.galsario.remote.session.connect.remote.ReceiverMode;
import com.galsario.remote.session.receiver.DataReceiver;
import com.galsario.remote.utils.concurrent.ReceiverExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataReceiverMode implements ReceiverMode {
    private final Logger logger = LoggerFactory.getLogger("ST-Session");

    @Override
    public void addMessageHandler(DataReceiver receiver, MessageHandler handler) {

        if (receiver == null) {
            return;
        }

        if (handler == null) {
            return;
        }

        // A new dispatcher per call, so the receiver holds the wrapper rather than the handler;
        // the key is the enum constant's name, for example "CHAT" for a ChatHandler.
        MessageDispatcher dispatcher = new MessageDispatcher(handler);
        receiver.addListener(handler.type.name(), dispatcher);
    }

    @Override
    public void removeMessageHandler(DataReceiver receiver, MessageHandler handler) {

        if (receiver == null) {
            return;
        }

        if (handler == null) {
            return;
        }

        // Only the type name is passed, so removal is keyed like registration and needs no
        // reference to the dispatcher created there.
        receiver.removeListener(handler.type.name());
    }

    // Callback for various message type with dispatching source message to specific handler
    private class MessageDispatcher implements DataReceiver.MessageListener {
        private final MessageHandler handler;

        public MessageDispatcher(MessageHandler handler) {

            this.handler = handler;
        }

        @Override
        public void onMessage(ClipboardBean message) {
            // Cannot be null when built by addMessageHandler, which rejects null handlers.
            if (handler == null) {
                return;
            }

            try {
                // A handler matches at most one of these subclass tests; a message of the wrong
                // subtype throws ClassCastException, which is logged below and the message
                // dropped.
                if (handler instanceof MessageHandler.ChatHandler) {
                    ((MessageHandler.ChatHandler) handler).onChatMessage((ClipboardBean.ChatMessage) message);
                } else if (handler instanceof MessageHandler.CursorHandler) {
                    ((MessageHandler.CursorHandler) handler).onCursorMessage((ClipboardBean.CursorMessage) message);
                } else if (handler instanceof MessageHandler.ProfileHandler) {
                    ((MessageHandler.ProfileHandler) handler).onProfileMessage((ClipboardBean.ProfileMessage) message);
                } else if (handler instanceof MessageHandler.FileTransferHandler) {
                    // Casting null gives null, so a null message is skipped; a direction other
                    // than DOWNLOAD or UPLOAD is dropped too.
                    ClipboardBean.FileTransferMessage msg = (ClipboardBean.FileTransferMessage) message;
                    if (msg != null) {
                        if (msg.direction == ClipboardBean.SettingsSource.DOWNLOAD) {
                            ((MessageHandler.FileTransferHandler) handler).onDownloadMessage(msg);
                        } else if (msg.direction == ClipboardBean.SettingsSource.UPLOAD) {
                            ((MessageHandler.FileTransferHandler) handler).onUploadMessage(msg);
                        }
                    }
                }
            } catch (ClassCastException e) {
                logger.error("Exception:\n", e);
            }
        }
    }

    @Override
    public void startReceiving(DataReceiver receiver) {
        logger.trace("receiver:{}", receiver);

        if (receiver == null) {
            return;
        }

        // Hands the receiver to ReceiverExecutor to start delivery.
        ReceiverExecutor.start(receiver);
    }

    @Override
    public void stopReceiving(DataReceiver receiver) {
        logger.trace("receiver:{}", receiver);

        if (receiver == null) {
            return;
        }

        try {
            // stop(true) may throw InterruptedException; it is logged and not rethrown, so
            // stopReceiving returns normally.
            receiver.stop(true);
        } catch (InterruptedException e) {
            logger.error("SessionDataReceiverModeImpl stop exception:\n", e);
        }
    }
}
