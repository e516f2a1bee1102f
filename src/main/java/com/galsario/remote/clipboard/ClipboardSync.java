/*
 * Mirrors the device clipboard between the host and remote sessions, each keyed by a long session
 * ID. Outgoing: attach registers a ClipChangedListener for each session. The listener reads the
 * primary clip, compares it with the last clip stored for that session in lastClips, and hands new
 * text to the ClipboardSender. Incoming: as an Observer of a ClipboardBean observable, update
 * passes each change to pushText, which writes the text as the primary clip labelled "galsario"
 * plus the session ID. That label lets each listener recognise writes from its own session and not
 * echo them back.
 */
package com.galsario.remote.clipboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.galsario.remote.bean.ClipboardBean;
import com.galsario.remote.utils.ObjectEquality;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * support multi-session, new session will overwrite host clipboard.
 */
public class ClipboardSync implements ClipboardSession, Observer {
    private static final Logger logger = LoggerFactory.getLogger("ST-Main");

    private final ClipboardManager clipboardManager;
    private ClipboardSender sender;
    /**
     * Last clip each session's listener saw. The next change is compared against it, so an
     * unchanged clipboard is not resent.
     */
    private final ConcurrentHashMap<Long, ClipboardText> lastClips = new ConcurrentHashMap<>();
    /**
     * Listener per session ID, kept so detach can remove the exact instance it registered with the
     * ClipboardManager.
     */
    private final ConcurrentHashMap<Long, ClipboardManager.OnPrimaryClipChangedListener> clipListeners = new ConcurrentHashMap<>();


    /**
     * Outbound hook; it receives the session ID as context and the clip text to send.
     */
    public static interface ClipboardSender {
        void sendText(long context, String clipboard);
    }

    private enum ClipOwner {GALSARIO, SYSTEM}

    /**
     * Snapshot of one clip: the text of its first item, its label and which side wrote it.
     * Equality covers all three fields, and the loop checks depend on that.
     */
    private static class ClipboardText {
        public final String text;
        public final String label;
        public final ClipOwner owner;

        /**
         * Reads the current primary clip. If there is none, or reading throws, the snapshot stays
         * owner SYSTEM with null label and null text.
         */
        public ClipboardText(ClipboardManager clipboardManager) {
            ClipOwner owner = ClipOwner.SYSTEM;
            String label = null;
            String text = null;
            try {
                if (clipboardManager.hasPrimaryClip()) {
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    if (clipData != null) {
                        ClipDescription clipDescription = clipData.getDescription();
                        label = String.valueOf(clipDescription.getLabel());
                        // A missing label reads as the string "null" and counts as SYSTEM. Any
                        // label starting with "galsario" counts as GALSARIO, whatever session
                        // number follows.
                        owner = ClipboardLabel.isSystemLabel(label) ? ClipOwner.SYSTEM : ClipOwner.GALSARIO;

                        // Only the first item is read; any further items are ignored.
                        ClipData.Item item = clipData.getItemAt(0);
                        // An item without text gives null, and the listener does not send a null.
                        text = item.getText() == null ? null : item.getText().toString();
                    }
                }
            } catch (SecurityException ex) {
                logger.error("STClipboardText exception:\n", ex);
            } catch (Exception ex) {
                logger.error("STClipboardText exception:\n", ex);
            }

            this.owner = owner;
            this.label = label;
            this.text = text;
        }

        /**
         * Builds the snapshot pushText is about to write, so that it can be compared with what the
         * clipboard holds now.
         */
        public ClipboardText(ClipOwner owner, long sessionId, String text) {
            this.owner = owner;
            // For example, session 42 gives the label "galsario42". SYSTEM clips carry no label.
            this.label = ClipOwner.GALSARIO == owner ? new ClipboardLabel().setSessionId(sessionId).toLabel() : null;
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (o == null) return false;
            if (!(o instanceof ClipboardText)) return false;
            ClipboardText other = (ClipboardText) o;
            if (!ObjectEquality.areEqual(owner, other.owner))
                return false;
            if (!ObjectEquality.areEqual(label, other.label))
                return false;
            if (!ObjectEquality.areEqual(text, other.text))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, which keeps the two consistent.
            return ObjectEquality.hashAll(owner, label, text);
        }

        @Override
        public String toString() {
            return "STClipboardText{" +
                    "owner=" + owner +
                    ", label='" + label + '\'' +
                    ", text='" + text + '\'' +
                    '}';
        }
    }

    private static class ClipboardLabel {
        private long sessionId;

        public ClipboardLabel setSessionId(long sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public String toLabel() {
            String label = "galsario" + sessionId;
            return label;
        }

        public static boolean isSystemLabel(String label) {
            if (label == null) {
                return true;
            }
            return !label.startsWith("galsario");
        }
    }

    /**
     * Created by the first getInstance call; the Context given to that first call is the one used.
     */
    private static ClipboardSession instance = null;

    /**
     * Later calls return the existing instance and ignore ctx.
     */
    public static ClipboardSession getInstance(Context ctx) {
        if (null == instance) {
            synchronized (ClipboardSync.class) {
                if (null == instance) {
                    instance = new ClipboardSync(ctx);
                }
            }
        }

        return instance;
    }

    private void storeText(long sessionId, ClipboardText clipboardText) {
        lastClips.put(sessionId, clipboardText);
    }

    private void forgetText(long sessionId) {
        lastClips.remove(sessionId);
    }


    public void setSender(ClipboardSender sender) {
        this.sender = sender;
    }

    public ClipboardSync(Context ctx) {
        // May be null if the service is unavailable. Each clipboard access in this class first
        // checks for null and skips the work if so.
        clipboardManager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public String getText2() {
        if (clipboardManager == null)
            return null;

        ClipboardText clipboardText = new ClipboardText(clipboardManager);
        logger.trace("clipboard:{}", clipboardText);
        return clipboardText.text;
    }

    /**
     * Writes remote text to the host clipboard under this session's label. If the clipboard
     * already holds the same text with the same label, nothing is written, so no change event
     * fires.
     */
    public void pushText(long sessionId, final String text) {
        logger.trace("sessionId:{}, clipboardText ==> {}", sessionId, text);
        if (clipboardManager == null || text == null)
            return;

        ClipboardText clipboardTextPre = new ClipboardText(clipboardManager);
        ClipboardText clipboardTextNow = new ClipboardText(ClipOwner.GALSARIO, sessionId, text);

        // Avoid normal clipboard loop
        if (clipboardTextNow.equals(clipboardTextPre)) {
            return;
        }

        // This write fires every attached listener. Take a write from session 42 with listeners
        // for 42 and 7: listener 42 sees its own label galsario42 and stays quiet, while listener
        // 7 sees a different label and forwards the text to its own remote.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(clipboardTextNow.label, clipboardTextNow.text));
    }

    @Override
    public void attach(long id, Observable observable) {
        if (observable != null) {
            observable.addObserver(this);
        }
        if (clipboardManager != null) {
            ClipboardManager.OnPrimaryClipChangedListener listener = new ClipChangedListener(id);
            clipListeners.put(id, listener);
            clipboardManager.addPrimaryClipChangedListener(listener);
            // Running the listener once at attach sends the current clipboard to the new session
            // right away, unless it carries this session's own label or has no text. It also
            // stores that clip as the session's baseline.
            listener.onPrimaryClipChanged();
        }
    }

    @Override
    public void detach(long id, Observable observable) {
        if (observable != null) {
            observable.deleteObserver(this);
        }
        if (clipboardManager != null) {
            // The entry is removed from the map before unregistering, so a second detach for the
            // same ID finds nothing and does nothing further.
            ClipboardManager.OnPrimaryClipChangedListener listener = clipListeners.remove(id);
            if (listener != null) {
                clipboardManager.removePrimaryClipChangedListener(listener);
            }
        }
    }

    @Override
    public void startSession(long sessionId) {
        logger.trace("");
    }

    @Override
    public void stopSession(long sessionId) {
        logger.trace("");
        // Without a stored clip, the next change for this ID is compared with null and is
        // therefore sent.
        forgetText(sessionId);
    }


    public void sendToRemote(long context, String clipboard) {
        if (clipboard == null) {
            return;
        }

        logger.trace("sendClipboard ==> {}", clipboard);
        // Reads the field into a local once, so the null check and the call use the same sender.
        ClipboardSender sender = this.sender;
        if (sender != null) {
            sender.sendText(context, clipboard);
        }
    }


    private class ClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {

        private final long sessionId;

        public ClipChangedListener(long id) {
            this.sessionId = id;
        }

        @Override
        public void onPrimaryClipChanged() {
            if (clipboardManager == null) {
                return;
            }

            ClipboardText clipboardTextNow = new ClipboardText(clipboardManager);
            String clipLabel = new ClipboardLabel().setSessionId(sessionId).toLabel();
            ClipboardText clipboardTextPre = lastClips.get(sessionId);
            logger.trace("clipboard:{}, label:{}", clipboardTextNow, clipLabel);

            // Only send if clipboard is changed
            if (ObjectEquality.areEqual(clipboardTextNow, clipboardTextPre)) {
                logger.trace("client clipboard no change");

                // Avoid client-remote clipboard loop
            } else if (ClipOwner.GALSARIO == clipboardTextNow.owner && clipLabel.equals(clipboardTextNow.label)) {
                logger.trace("Avoid client-remote clipboard loop");

            } else if (clipboardTextNow.text != null) {
                sendToRemote(sessionId, clipboardTextNow.text);
            }

            // Stored in every branch, including the skipped ones, so the next event compares
            // against the clip as it is now.
            storeText(sessionId,clipboardTextNow);

        }
    }


    @Override
    public void update(Observable observable, Object args) {
        // Only changes from a ClipboardObservable are applied, and args must then be a
        // ClipboardChange or the cast throws.
        if (observable instanceof ClipboardBean.ClipboardObservable) {
            final ClipboardBean.ClipboardChange change = (ClipboardBean.ClipboardChange) args;
            if (change != null) {
                pushText(change.sessionId, change.text);
            }
        }
    }
}
