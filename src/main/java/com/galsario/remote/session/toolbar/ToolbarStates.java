/*
 * Defines the read side of the toolbar layout: four layout values, three mode values and the
 * mutable menu flags. LayoutStateImpl and ModeStateImpl keep their values in fixed fields indexed
 * by position. Their setValue stores a new value, calls the optional listener and then notifies
 * java.util.Observable observers with the position, but only when the value differs. A newly added
 * observer is sent every position at once, so it sees current values without waiting for a change.
 * MenuState is the writable side, and in ToolbarLayout its setters trigger a recompute.
 */
package com.galsario.remote.session.toolbar;

import java.util.Observable;
import java.util.Observer;

public interface ToolbarStates {
    LayoutState getLayoutState();

    ModeState getModeState();

    MenuState getMenuState();

    interface LayoutState {
        int getValue(int pos);

        Observable asObservable();

        class LayoutStateImpl extends Observable implements LayoutState {
            /**
             * Public fields for positions 0..3; writing them directly skips the listener and
             * observer notification.
             */
            public int firstValue;
            public int secondValue;
            public int thirdValue;
            public int fourthValue;
            /**
             * Optional single callback, invoked before the observers on each real change.
             */
            public LayoutListener listener;

            @Override
            public int getValue(int pos) {
                // Any position outside 0..3 reads as 0.
                switch (pos) {
                    case 0:
                        return firstValue;
                    case 1:
                        return secondValue;
                    case 2:
                        return thirdValue;
                    case 3:
                        return fourthValue;
                }

                return 0;
            }

            public void setValue(int pos, int params) {
                // Comparing with the current value keeps repeated sets silent; for example,
                // setValue(2, 0x10) twice notifies once.
                boolean changed = getValue(pos) != params;

                if (!changed)
                    return;

                switch (pos) {
                    case 0:
                        firstValue = params;
                        break;
                    case 1:
                        secondValue = params;
                        break;
                    case 2:
                        thirdValue = params;
                        break;
                    case 3:
                        fourthValue = params;
                        break;
                }
                if (listener != null)
                    listener.onValueChanged(pos, params);
                setChanged();
                notifyObservers(pos);
            }


            @Override
            public synchronized void addObserver(Observer o) {
                super.addObserver(o);

                if (o != null)
                    for (int i = 0; i < 4; i++) {
                        o.update(this, i);
                    }
            }

            @Override
            public Observable asObservable() {
                return this;
            }

        }

        interface LayoutListener {
            void onValueChanged(int what, int newValue);
        }
    }

    interface ModeState {
        int getValue(int pos);

        Observable asObservable();

        /**
         * Same pattern as LayoutStateImpl, with positions 0..2.
         */
        class ModeStateImpl extends Observable implements ModeState {
            public int firstValue;
            public int secondValue;
            public int thirdValue;
            public ModeListener listener;

            @Override
            public int getValue(int pos) {
                switch (pos) {
                    case 0:
                        return firstValue;
                    case 1:
                        return secondValue;
                    case 2:
                        return thirdValue;
                }

                return 0;
            }

            public void setValue(int pos, int params) {
                boolean changed = getValue(pos) != params;

                if (!changed)
                    return;

                switch (pos) {
                    case 0:
                        firstValue = params;
                        break;
                    case 1:
                        secondValue = params;
                        break;
                    case 2:
                        thirdValue = params;
                        break;
                }
                if (listener != null)
                    listener.onValueChanged(pos, params);
                setChanged();
                notifyObservers(pos);
            }


            @Override
            public synchronized void addObserver(Observer o) {
                super.addObserver(o);

                // Replays positions 0..2 to the new observer on registration.
                if (o != null)
                    for (int i = 0; i < 3; i++) {
                        o.update(this, i);
                    }
            }

            @Override
            public Observable asObservable() {
                return this;
            }

        }

        interface ModeListener {
            void onValueChanged(int what, int newValue);
        }
    }

    /**
     * Implemented by ToolbarLayout's StateHolder, whose setters change the flags that feed the
     * mask computation. asObservable lets callers watch those changes, and each notification
     * carries the changed index 0..3.
     */
    public interface MenuState {
        int getLayoutType();

        void setLayoutType(int layoutType);

        void setCompact(boolean compact);

        boolean isDesktopMode();

        void setFloating(boolean b);

        boolean isKeyboardShown();

        boolean isFloatingForced();

        void setLandscape(boolean isLandscape);

        boolean isLockedToolbar();

        int getServerType();

        boolean isFloating();

        Observable asObservable();
    }
}
