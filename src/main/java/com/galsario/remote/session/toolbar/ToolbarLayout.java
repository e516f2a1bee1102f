/*
 * Derives toolbar visibility masks from a set of session flags and republishes them whenever a
 * mutable flag changes. A ToolbarLayoutBuilder collects the flags, and build() wraps them in a
 * StateHolder. The constructor registers itself as that holder's observer, then computes four
 * layout masks and three mode masks into LayoutStateImpl and ModeStateImpl. Callers change
 * compact, floating, landscape or layout type through getMenuState(). Each real change notifies
 * this class, which recomputes every mask, and the state objects then notify their own observers
 * only for entries whose value moved.
 */
package com.galsario.remote.session.toolbar;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToolbarLayout implements ToolbarStates, Observer {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    /**
     * Inclusive bounds of the accepted server type. StateHolder maps anything outside 0..5 to 6,
     * and column 6 holds 0 in every row of primaryMasks and secondaryMasks, so such a server type
     * zeroes all seven masks.
     */
    private static final int MB = 0;
    private static final int MB_NEW = 5;

    // Masks are ANDed together; the row is the state index, the column is picked by a flag,
    // the server type or the layout type.
    private static final int[][] primaryMasks = new int[][]{
            {0, 0, 0x11, 0x11, 0x11, 0x11, 0},
            {0, 0, 0,    0,    0,    0x11, 0},
            {0, 0, 0,    0x11, 0x11, 0x11, 0},
            {0, 0, 0,    0,    0,    0x11, 0},
    };

    /**
     * Three rows, one per mode mask, with columns chosen by server type as in primaryMasks.
     */
    private static final int[][] secondaryMasks = new int[][]{
            {0, 0, 0, 0, 0, 0x11, 0},
            {0, 0, 0, 0, 0, 0x11, 0},
            {0, 0, 0, 0, 0, 0x11, 0},
    };

    /**
     * Column 0 is used when split screen is off and holds 0 in every row, so without split screen
     * every layout mask comes out 0, whatever the other tables give.
     */
    private static final int[][] leftMasks = new int[][]{
            {0, 0x11},
            {0, 0x11},
            {0, 0x11},
            {0, 0x11}
    };

    /**
     * Same split-screen rule for the mode masks: column 0 is 0 in every row.
     */
    private static final int[][] rightMasks = new int[][]{
            {0, 0x11},
            {0, 0x11},
            {0, 0x11},
    };

    /**
     * In compact mode each layout mask keeps only its 0x10 bit; bottomMasks applies the same rule
     * to mode masks.
     */
    private static final int[][] topMasks = new int[][]{
            //FULL         COMPACT
            {0x11, 0x10},
            {0x11, 0x10},
            {0x11, 0x10},
            {0x11, 0x10}
    };

    private static final int[][] bottomMasks = new int[][]{
            //FULL        COMPACT
            {0x11, 0x10},
            {0x11, 0x10},
            {0x11, 0x10},
    };

    /**
     * Floating clears the 0x01 bit of layout mask 1 only.
     */
    private static final int[][] fullMasks = new int[][]{
            {0x11, 0x11},
            {0x11, 0x10},
            {0x11, 0x11},
            {0x11, 0x11}
    };

    /**
     * When not floating, the 0x01 bit of mode mask 0 is cleared; floating leaves every mode mask
     * as is.
     */
    private static final int[][] shiftMasks = new int[][]{
            {0x10, 0x11},
            {0x11, 0x11},
            {0x11, 0x11},
    };

    /**
     * Landscape clears the 0x01 bit of layout masks 0 to 2; mask 3 is unaffected in either
     * orientation.
     */
    private static final int[][] centerMasks = new int[][]{
            {0x11, 0x10},
            {0x11, 0x10},
            {0x11, 0x10},
            {0x11, 0x11}
    };

    /**
     * Landscape clears the 0x01 bit of mode masks 1 and 2.
     */
    private static final int[][] hideMasks = new int[][]{
            {0x11, 0x11},
            {0x11, 0x10},
            {0x11, 0x10},
    };

    /**
     * Indexed by layout type 0..3; types 0 and 2 clear the 0x01 bit of mode mask 0.
     */
    private static final int[][] stateMasks = new int[][]{
            {0x10, 0x11, 0x10, 0x11},
            {0x11, 0x11, 0x11, 0x11},
            {0x11, 0x11, 0x11, 0x11},
    };

    /**
     * Within this class these are written only by updateStates; callers read or observe them
     * through the getters.
     */
    private final ToolbarStates.LayoutState.LayoutStateImpl layoutState = new ToolbarStates.LayoutState.LayoutStateImpl();
    private final ToolbarStates.ModeState.ModeStateImpl modeState = new ToolbarStates.ModeState.ModeStateImpl();
    private final StateHolder stateHolder;

    /**
     * Registering before the first updateStates means every later MenuState change triggers a full
     * recompute. The initial call fills both state objects from the builder's flags.
     */
    private ToolbarLayout(ToolbarLayoutBuilder stateBuilder) {
        stateHolder = new StateHolder(stateBuilder);
        stateHolder.addObserver(this);

        updateStates();
    }

    /**
     * Recomputes all seven masks on each call. setValue drops unchanged values, so observers hear
     * only about masks that differ.
     */
    private void updateStates() {
        for (int i = 0; i < 4; i++) {
            int mask = computeLayoutMask(i);

            layoutState.setValue(i, mask);
        }

        for (int i = 0; i < 3; i++) {
            int mask = computeModeMask(i);

            modeState.setValue(i, mask);
        }
    }

    /**
     * Example for mask 0 with split screen on, compact on, server type 5, not floating and
     * portrait: leftMasks 0x11 & topMasks 0x10 = 0x10. Then primaryMasks 0x11, fullMasks 0x11 and
     * centerMasks 0x11 keep 0x10.
     */
    private int computeLayoutMask(int what) {
        int mask = leftMasks[what][stateHolder.isSplitScreen() ? 1 : 0] &
                topMasks[what][stateHolder.isCompact() ? 1 : 0];

        try {
            mask = mask & primaryMasks[what][stateHolder.getServerType()];
        } catch (Exception e) {//NOSONAR, skip on exception
        }

        mask = mask & fullMasks[what][stateHolder.isFloating() ? 1 : 0];
        mask = mask & centerMasks[what][stateHolder.isLandscape() ? 1 : 0];

        return mask;
    }

    /**
     * Example for mask 0 with split screen on, not compact, server type 5, layout type 0, not
     * floating and portrait: 0x11 & 0x11 & secondaryMasks 0x11 & stateMasks 0x10 & shiftMasks 0x10
     * & hideMasks 0x11 = 0x10.
     */
    private int computeModeMask(int what) {
        int mask = rightMasks[what][stateHolder.isSplitScreen() ? 1 : 0] &
                bottomMasks[what][stateHolder.isCompact() ? 1 : 0];

        try {
            mask = mask & secondaryMasks[what][stateHolder.getServerType()];
        } catch (Exception e) {// NOSONAR, skip on exception
        }

        try {
            // layoutType is not range-checked, so a value outside 0..3 lands in the catch and this
            // table leaves the mask unchanged.
            mask = mask & stateMasks[what][stateHolder.getLayoutType()];
        } catch (Exception e) {//NOSONAR, skip on exception

        }

        mask = mask & shiftMasks[what][stateHolder.isFloating() ? 1 : 0];
        mask = mask & hideMasks[what][stateHolder.isLandscape() ? 1 : 0];

        return mask;
    }

    @Override
    public LayoutState getLayoutState() {
        return layoutState;
    }

    @Override
    public ModeState getModeState() {
        return modeState;
    }

    @Override
    public MenuState getMenuState() {
        // Hands out the holder itself, so its setters are how compact, floating, landscape and
        // layout type change and trigger a recompute.
        return stateHolder;
    }

    @Override
    public void update(Observable o, Object arg) {
        updateStates();
    }


    /**
     * Split screen, server type and the builder-only flags are fixed at construction. Compact,
     * floating, landscape and layoutType change through the MenuState setters, and each change
     * notifies observers with its index 0..3.
     */
    private static class StateHolder extends Observable implements MenuState {
        private final int serverType;
        private final boolean desktopMode;
        private final boolean keyboardShown;
        private final boolean lockedToolbar;
        private final boolean splitScreen;
        private boolean compact;
        private int layoutType;
        private boolean floating;
        private boolean landscape;
        private boolean floatingForced;

        private StateHolder(ToolbarLayoutBuilder builder) {
            // Example: 3 is kept, while 9 or -1 becomes 6 with a warning.
            if (builder.serverType <= MB_NEW && builder.serverType >= MB) {
                this.serverType = builder.serverType;
            } else {
                this.serverType = MB_NEW + 1;
                LOG.warn("IllegalArgument of serverType:{}, for safe cast to :{}", builder.serverType, serverType);
            }

            this.splitScreen = builder.splitScreen;

            this.desktopMode = builder.desktopMode;
            this.keyboardShown = builder.keyboardShown;
            this.lockedToolbar = builder.lockedToolbar;

            this.compact = builder.compact;
            this.layoutType = builder.layoutType;
            this.floating = builder.floating;
            this.landscape = builder.landscape;
        }

        /**
         * Index 0..3 selects compact, floating, landscape or layoutType. Any other index makes
         * getValue return null, and the call then does nothing.
         */
        private void updateValue(int what, Object value) {
            Object value1 = getValue(what);

            if (value1 == null)
                return;

            boolean changed = value1 != value;

            if (!changed)
                return;


            switch (what) {
                case 0:
                    compact = (boolean) value;
                    break;
                case 1:
                    floating = (boolean) value;
                    break;
                case 2:
                    landscape = (boolean) value;
                    break;
                case 3:
                    layoutType = (int) value;
                    break;
            }
            // java.util.Observable delivers nothing from notifyObservers unless setChanged was
            // called first.
            setChanged();
            notifyObservers(what);
        }

        @Override
        public boolean isDesktopMode() {
            return desktopMode;
        }

        @Override
        public boolean isKeyboardShown() {
            return keyboardShown;
        }

        @Override
        public boolean isFloatingForced() {
            return floatingForced;
        }

        @Override
        public boolean isLockedToolbar() {
            return lockedToolbar;
        }

        public int getServerType() {
            return serverType;
        }

        public boolean isFloating() {
            return floating;
        }

        public boolean isLandscape() {
            return landscape;
        }

        public int getLayoutType() {
            return layoutType;
        }

        public boolean isCompact() {
            return compact;
        }

        public boolean isSplitScreen() {
            return splitScreen;
        }

        @Override
        public void setCompact(boolean compact) {
            updateValue(0, compact);
        }

        @Override
        public void setLayoutType(int layoutType) {
            updateValue(3, layoutType);
        }

        @Override
        public void setFloating(boolean floating) {
            // Set before updateValue, so it turns true on the first request even when the value
            // matches; nothing resets it.
            floatingForced = true;
            updateValue(1, floating);
        }

        @Override
        public void setLandscape(boolean isLandscape) {
            updateValue(2, isLandscape);
        }

        public Object getValue(int which) {
            switch (which) {
                case 0:
                    return compact;
                case 1:
                    return floating;
                case 2:
                    return landscape;
                case 3:
                    return layoutType;

            }

            return null;
        }

        @Override
        public Observable asObservable() {
            return this;
        }
    }


    /**
     * layoutType, floating and landscape have no setter here, so a new layout starts with 0, false
     * and false for them until they are changed through MenuState.
     */
    public static class ToolbarLayoutBuilder {
        private int serverType;
        private boolean desktopMode;
        private boolean keyboardShown;
        private boolean lockedToolbar;
        private boolean splitScreen;
        private boolean compact;
        private int layoutType;
        private boolean floating;
        private boolean landscape;

        public ToolbarLayoutBuilder setServerType(int serverType) {
            this.serverType = serverType;
            return this;
        }

        public ToolbarLayoutBuilder setSplitScreen(boolean splitScreen) {
            this.splitScreen = splitScreen;
            return this;
        }

        public ToolbarLayoutBuilder setCompact(boolean compact) {
            this.compact = compact;
            return this;
        }

        public ToolbarLayoutBuilder setDesktopMode(boolean desktopMode) {
            this.desktopMode = desktopMode;
            return this;
        }

        public ToolbarLayoutBuilder setKeyboardShown(boolean keyboardShown) {
            this.keyboardShown = keyboardShown;
            return this;
        }

        public ToolbarLayoutBuilder setLockedToolbar(boolean lockedToolbar) {
            this.lockedToolbar = lockedToolbar;
            return this;
        }

        public ToolbarLayout build() {
            return new ToolbarLayout(this);
        }
    }
}
