/*
 * Holds a session's flag values, a timestamp and a count, and replays them to a listener. The
 * package-private setters store a value only when it differs from the current one and return
 * whether it changed, so a caller can tell whether anything needs reporting. notifyListener then
 * sends every current value to the listener in a fixed order, not just the changed ones. The three
 * source booleans are fixed by the Builder when the object is built.
 */
package com.galsario.remote.session.builder;

public final class SessionFlags {
    private final boolean fromLocal;
    private final boolean fromRemote;
    private final boolean fromCache;

    /**
     * These values start as false, null and 0 and change only through the setters below.
     */
    private boolean remoteFlag;
    private boolean localFlag;
    private boolean enabled;
    private Long timestamp;
    private boolean visible;
    private boolean cacheFlag;
    private int count;
    private boolean locked;

    private SessionFlags(Builder builder) {
        fromLocal = builder.fromLocal;
        fromRemote = builder.fromRemote;
        fromCache = builder.fromCache;
    }

    public boolean isFromLocal() {
        return localFlag;
    }

    public boolean isFromRemote() {
        return remoteFlag;
    }

    public boolean isFromCache() {
        return cacheFlag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Each boolean and int setter follows the same rule: assigning the current value does nothing
     * and returns false, while any other value is stored and returns true.
     */
    boolean setCacheFlag(boolean flag) {
        if (this.cacheFlag != flag) {
            this.cacheFlag = flag;
            return true;
        }
        return false;
    }

    boolean setLocalFlag(boolean localFlag) {
        if (this.localFlag != localFlag) {
            this.localFlag = localFlag;
            return true;
        }
        return false;
    }

    boolean setRemoteFlag(boolean remoteFlag) {
        if (this.remoteFlag != remoteFlag) {
            this.remoteFlag = remoteFlag;
            return true;
        }
        return false;
    }

    boolean setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            return true;
        }
        return false;
    }

    /**
     * Compares with equals and handles null on either side: null to null and 5 to 5 return false,
     * while null to 5 and 5 to null store the new value and return true.
     */
    boolean setTimestamp(Long timestamp) {
        if (this.timestamp == null ? timestamp != null : !this.timestamp.equals(timestamp)) {
            this.timestamp = timestamp;
            return true;
        }
        return false;
    }

    boolean setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            return true;
        }
        return false;
    }

    boolean setCount(int count) {
        if (this.count != count) {
            this.count = count;
            return true;
        }
        return false;
    }

    boolean setLocked(boolean locked) {
        if (this.locked != locked) {
            this.locked = locked;
            return true;
        }
        return false;
    }

    /**
     * A null listener is ignored. Otherwise the timestamp is sent first, then the flags and count,
     * and each callback gets the current value whether or not it changed.
     */
    public void notifyListener(SessionFlagsListener listener) {
        if (listener == null) {
            return;
        }
        listener.onTimestamp(timestamp);
        listener.onRemoteFlagChanged(remoteFlag);
        listener.onLocalFlagChanged(localFlag);
        listener.onEnabledChanged(enabled);
        listener.onVisibleChanged(visible);
        listener.onCacheFlagChanged(cacheFlag);
        listener.onCount(count);
        listener.onLockedChanged(locked);
    }

    /**
     * Only the three source flags can be set before build; every other value starts at its
     * default.
     */
    public static class Builder {
        private boolean fromLocal;
        private boolean fromRemote;
        private boolean fromCache;

        public Builder setFromLocal(boolean fromLocal) {
            this.fromLocal = fromLocal;
            return this;
        }

        public Builder setFromRemote(boolean fromRemote) {
            this.fromRemote = fromRemote;
            return this;
        }

        public Builder setFromCache(boolean fromCache) {
            this.fromCache = fromCache;
            return this;
        }


        public SessionFlags build() {

            return new SessionFlags(this);
        }
    }

    /**
     * Receives the values replayed by notifyListener, one callback per stored value.
     */
    public interface SessionFlagsListener {
        void onTimestamp(Long timestamp);

        void onEnabledChanged(boolean flag);

        void onRemoteFlagChanged(boolean flag);

        void onLocalFlagChanged(boolean flag);

        void onVisibleChanged(boolean flag);

        void onCacheFlagChanged(boolean flag);

        void onLockedChanged(boolean flag);

        void onCount(int count);
    }
}
