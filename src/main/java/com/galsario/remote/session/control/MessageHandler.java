/*
 * Tags each handler with the one ClipboardBean message type it serves and declares the typed
 * callback for that type. Each nested subclass fixes its type in a no-argument constructor, so the
 * type always matches the callback the subclass must implement. DataReceiverMode registers a
 * handler under its type's name and casts each incoming message to the matching subclass's message
 * type.
 */
package com.galsario.remote.session.control;

import com.galsario.remote.bean.ClipboardBean;

public abstract class MessageHandler {

    /**
     * Set once from the constructor; its name() becomes the listener key in DataReceiverMode.
     */
    public final ClipboardBean.MessageType type;

    protected MessageHandler(ClipboardBean.MessageType typ) {
        type = typ;
    }

    // handler for specific message types
    public static abstract class ChatHandler extends MessageHandler {

        public ChatHandler() {
            super(ClipboardBean.MessageType.CHAT);
        }

        public abstract void onChatMessage(ClipboardBean.ChatMessage msg);
    }

    public static abstract class CursorHandler extends MessageHandler {

        public CursorHandler() {
            super(ClipboardBean.MessageType.CURSOR);
        }

        public abstract void onCursorMessage(ClipboardBean.CursorMessage msg);
    }

    public static abstract class ProfileHandler extends MessageHandler {

        public ProfileHandler() {
            super(ClipboardBean.MessageType.PROFILE);
        }

        public abstract void onProfileMessage(ClipboardBean.ProfileMessage msg);
    }

    public static abstract class FileTransferHandler extends MessageHandler {

        public FileTransferHandler() {
            super(ClipboardBean.MessageType.FILE_TRANS);
        }

        /**
         * Both transfer callbacks share one type; DataReceiverMode picks between them by the
         * message's direction.
         */
        public abstract void onUploadMessage(ClipboardBean.FileTransferMessage msg);

        public abstract void onDownloadMessage(ClipboardBean.FileTransferMessage msg);
    }
}
