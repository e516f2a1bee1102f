package com.galsario.remote.bean;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Observable;

/**
 * A message on a session's data channel, and the payloads the engine hands to a session. Data
 * channel messages are UTF-8 JSON objects whose "type" names a MessageType.
 */
public class ClipboardBean implements Serializable {
    public enum MessageType {CHAT, CURSOR, PROFILE, FILE_TRANS}

    public enum SettingsSource {UPLOAD, DOWNLOAD}

    public final long sessionId;
    /**
     * The kind of a data channel message; null for the other payloads.
     */
    public MessageType type;

    public ClipboardBean(long sessionId) {
        this.sessionId = sessionId;
    }

    protected static String text(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Reads one data channel message; returns null for anything that is not a known message.
     */
    public static ClipboardBean parse(long sessionId, byte[] data) {
        try {
            JsonObject json = new Gson().fromJson(text(data), JsonObject.class);
            MessageType type = MessageType.valueOf(json.get("type").getAsString());
            json.addProperty("sessionId", sessionId);
            Class<? extends ClipboardBean> kind;
            switch (type) {
                case CHAT:
                    kind = ChatMessage.class;
                    break;
                case CURSOR:
                    kind = CursorMessage.class;
                    break;
                case PROFILE:
                    kind = ProfileMessage.class;
                    break;
                default:
                    kind = FileTransferMessage.class;
                    break;
            }
            return new Gson().fromJson(json, kind);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static class ChatMessage extends ClipboardBean {
        public String text;

        public ChatMessage() {
            super(0);
        }
    }

    public static class CursorMessage extends ClipboardBean {
        public int x;
        public int y;
        public boolean visible;

        public CursorMessage() {
            super(0);
        }
    }

    public static class ProfileMessage extends ClipboardBean {
        public String name;

        public ProfileMessage() {
            super(0);
        }
    }

    public static class FileTransferMessage extends ClipboardBean {
        public SettingsSource direction;
        public String name;
        public long size;

        public FileTransferMessage() {
            super(0);
        }
    }

    /**
     * The remote screen's frame-rate mode.
     */
    public static class DisplaySettings implements Serializable {
        public Integer displayMode;
    }

    /**
     * One monitor of the remote computer; monitorId -1 stands for all monitors.
     */
    public static class MonitorInfo implements Serializable {
        public int monitorId;
        public String name;
        public boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public boolean isAllMonitors() {
            return monitorId == -1;
        }
    }

    /**
     * Text the remote clipboard now holds.
     */
    public static class ClipboardChange extends ClipboardBean {
        public final int type;
        public final String text;

        public ClipboardChange(long sessionId, int type, byte[] data) {
            super(sessionId);
            this.type = type;
            this.text = text(data);
        }
    }

    /**
     * Passes remote clipboard changes to the device clipboard's observer.
     */
    public static class ClipboardObservable extends Observable {
        public void postChange(ClipboardChange change) {
            setChanged();
            notifyObservers(change);
        }
    }

    public static class TextPayload extends ClipboardBean {
        public final byte[] data;

        public TextPayload(long sessionId, byte[] data) {
            super(sessionId);
            this.data = data;
        }
    }

    public static class RawPayload extends TextPayload {
        public RawPayload(long sessionId, byte[] data) {
            super(sessionId, data);
        }
    }

    public static class ControlPayload extends TextPayload {
        public ControlPayload(long sessionId, byte[] data) {
            super(sessionId, data);
        }
    }

    public static class StreamEvent extends TextPayload {
        public final int type;
        public final int cmd;

        public StreamEvent(long sessionId, int type, int cmd, byte[] data) {
            super(sessionId, data);
            this.type = type;
            this.cmd = cmd;
        }
    }

    public static class FileTransfer extends ClipboardBean {
        public final SettingsSource direction;
        public final String name;
        public final String path;
        public final long size;
        public final long transferred;
        public final int status;

        public FileTransfer(long sessionId, SettingsSource direction, byte[] name, byte[] path, long size,
                            long transferred, int status) {
            super(sessionId);
            this.direction = direction;
            this.name = text(name);
            this.path = text(path);
            this.size = size;
            this.transferred = transferred;
            this.status = status;
        }
    }

    /**
     * The clipboard text the remote side answered with.
     */
    public static class ClipResult extends ClipboardBean {
        public final String text;

        public ClipResult(long sessionId, String text) {
            super(sessionId);
            this.text = text;
        }
    }

    public static class ResultRequest extends ClipboardBean {
        public final ClipResult payload;

        public ResultRequest(long sessionId, byte[] data) {
            super(sessionId);
            this.payload = new ClipResult(sessionId, text(data));
        }
    }
}
