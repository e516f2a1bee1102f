/*
 * Builds a popup for a toolbar button as a list whose header holds a frame-rate item, an
 * orientation-lock item and a separator, and whose rows are monitor choices. setChoices and
 * applySettings post onto handler, so the shared choices list and fpsMode change on that handler's
 * thread. The list reaches the adapter through choicesObservable. createContentView inflates the
 * header and binds the list, and it must run before settingsObserver fires because that observer
 * uses headerBinding. onPopupShown re-reads the display mode and attaches settingsObserver, and
 * onPopupHidden detaches it again.
 */
package com.galsario.remote.session.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.remote.bean.ClipboardBean;
import com.galsario.remote.layout.FrameSettingsBinding;
import com.galsario.remote.layout.SessionListBinding;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.OrientationController;
import com.galsario.remote.session.SessionListener;
import com.galsario.remote.session.control.AutoLoginManager;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.utils.DeviceUtils;
import com.galsario.remote.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toolbar popup with the frame rate item, the orientation lock item and the monitor choices.
 */
public final class ToolbarMenu extends ToolbarPopup {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    /**
     * Shared by reference with the adapter. setChoices clears and refills it in place, then
     * notifies choicesObservable, so the adapter shows the new rows without being rebuilt.
     */
    private final List<MonitorChoiceBinder.ChoiceItem> choices = new ArrayList<MonitorChoiceBinder.ChoiceItem>();

    private FrameSettingsBinding headerBinding;

    private SharedPreferences preferences;

    /**
     * Carries change events from setChoices to the adapter. The adapter constructor unregisters
     * all earlier observers, so only the most recently built adapter listens.
     */
    private DataSetObservable choicesObservable = new DataSetObservable();

    private final MonitorChoiceBinder choiceBinder = new MonitorChoiceBinder();

    /**
     * Last applied mode. setFpsMode compares against it to skip repeats, and createContentView
     * hands it to the new FpsItemHolder. fpsItem stays null until then.
     */
    private FpsModeManager.FpsMode fpsMode;
    private FpsItemHolder fpsItem;

    /**
     * Map supplied by the caller. FpsItemHolder stores its FpsModeManager panel here, keyed by
     * that class's simple name.
     */
    private HashMap<String, ToolbarPanel> itemHolders;

    private SessionListener.SessionScreenListener sessionInfo;

    /**
     * Modes 0, 1 and 2 hide the header separator and make the adapter report no monitor rows.
     */
    private int toolbarMode;

    private final ToolbarStyler.SettingsSource settingsSource;

    // Restyles the header item that belongs to the changed icon index
    private final Observer settingsObserver = new Observer() {
        // arg is the index of the changed icon, and null is ignored. Index 0 restyles the
        // frame-rate item, 1 the orientation item, 2 the separator, and any other index changes
        // nothing.
        @Override
        public void update(Observable o, Object arg) {
            if (arg == null) {
                return;
            }
            final int icon = (Integer) arg;

            final int style = settingsSource.getStyleFor(icon);
            switch (icon) {
                case 0:
                    ToolbarStyler.applyStyle(headerBinding.frameRate, style);
                    break;
                case 1:
                    ToolbarStyler.applyStyle(headerBinding.lockOrientation, style);
                    break;
                case 2:
                    ToolbarStyler.applyStyle(headerBinding.separator, style);
                default:
                    break;
            }
        }
    };

    public ToolbarMenu(View anchor, Handler handler, Handler handler1, ToolbarPanel.PopupListener handler2,
                       HashMap<String, ToolbarPanel> itemHolders, SessionListener.SessionScreenListener sessionInfo,
                       int toolbarMode, ToolbarState toolbarState, ToolbarStyler.SettingsSource settingsSource) {
        super(anchor, handler, handler1, handler2, sessionInfo, toolbarState);

        this.itemHolders = itemHolders;
        this.sessionInfo = sessionInfo;
        this.toolbarMode = toolbarMode;

        // HIGH is passed to resolve as the fallback for the toolbar state's display mode.
        setFpsMode(FpsModeManager.FpsMode.resolve(toolbarState.getDisplayMode(), FpsModeManager.FpsMode.HIGH));

        this.settingsSource = settingsSource;
    }

    /**
     * Null and unchanged modes are ignored. Otherwise the mode is recorded and, once the header
     * exists, the label and the FpsModeManager panel are updated.
     */
    private void setFpsMode(FpsModeManager.FpsMode mode) {
        if (mode == null) {
            return;
        }
        if (fpsMode == mode) {
            return;
        }
        fpsMode = mode;
        logger.trace("setFpsMode:{}", mode);

        if (fpsItem != null) {
            fpsItem.bindFpsMode(mode);
        }
    }

    void applySettings(final ClipboardBean.DisplaySettings settings) {
        logger.trace("settings:{}", settings);
        // Posting moves the change onto handler's thread. Null settings or a null displayMode keep
        // the current mode, and a null result from resolve is dropped by setFpsMode.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (settings == null) {
                    return;
                }
                if (settings.displayMode == null) {
                    return;
                }
                FpsModeManager.FpsMode mode = FpsModeManager.FpsMode.resolve(settings.displayMode, null);
                setFpsMode(mode);
            }
        });
    }

    /**
     * A null or empty list becomes one "all" item, shown as the switch-monitor row. Otherwise
     * there is one item per monitor, so three monitors give three rows and no switch row.
     */
    void setChoices(final List<ClipboardBean.MonitorInfo> monitors) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                choices.clear();
                if (monitors == null || monitors.size() <= 0) {
                    choices.add(new MonitorChoiceBinder.ChoiceItem(true, null));
                } else {
                    for (ClipboardBean.MonitorInfo monitor : monitors) {
                        choices.add(new MonitorChoiceBinder.ChoiceItem(false, monitor));
                    }
                }

                // Reaches AdapterChangeObserver, which calls notifyDataSetChanged on the adapter.
                choicesObservable.notifyChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        togglePopup();
    }

    @Override
    protected View createContentView() {
        final Context context = anchorView.getContext();

        // Must be set before OrientationLockItem is created below, because its constructor reads
        // the saved lock state from these preferences.
        preferences = DeviceUtils.getSharedPreferences(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        final SessionListBinding listViewBinding = SessionListBinding.bind(inflater.inflate(R.layout.session_toolbar_choice_list, null));
        headerBinding = FrameSettingsBinding.bind(inflater.inflate(R.layout.session_toolbar_video_header, null));

        // The header is not selectable and shifts every list position by the header count. The
        // check-marking code and the click listener adjust for that offset.
        listViewBinding.listView.addHeaderView(headerBinding.getRoot(), null, false);

        if (toolbarMode == 2 ||
                toolbarMode == 0 ||
                toolbarMode == 1) {
            headerBinding.separator.setVisibility(View.GONE);
        }
        // Binds with the current contents of choices. Later setChoices calls refresh the same
        // adapter through the observable.
        choiceBinder.bind(context, listViewBinding.listView, choices, choicesObservable, handler, toolbarMode);

        // Its constructor also creates an FpsModeManager and puts it in itemHolders, so building
        // the content again replaces that map entry.
        fpsItem = new FpsItemHolder(headerBinding.frameRate, fpsMode);
        // Locking orientation needs an Activity. Without one, the lock item is hidden instead.
        Activity activity = ViewUtils.findActivity(headerBinding.lockOrientation);
        if (activity != null) {
            new OrientationLockItem(headerBinding.lockOrientation, activity);
        } else {
            headerBinding.lockOrientation.setVisibility(View.GONE);
        }

        return listViewBinding.getRoot();
    }

    @Override
    protected void onPopupHidden() {
        super.onPopupHidden();
        // Pairs with the addObserver in onPopupShown, so restyling happens only while the popup is
        // shown.
        settingsSource.getObservable().deleteObserver(settingsObserver);
    }

    @Override
    protected void onPopupShown() {
        super.onPopupShown();
        // Refreshes the label from toolbarState each time the popup opens.
        setFpsMode(FpsModeManager.FpsMode.resolve(toolbarState.getDisplayMode(), FpsModeManager.FpsMode.HIGH));
        settingsSource.getObservable().addObserver(settingsObserver);
    }

    private static class MonitorChoiceBinder {
        /**
         * Creates the adapter over the shared list, enables single choice, checks the first "all"
         * row and installs the click handler. A null list view leaves everything unbound.
         */
        private void bind(Context context, final ListView listView, List choices, DataSetObservable observable, final Handler messageHandler, int toolbarMode) {
            if (listView == null) {
                return;
            }

            final ArrayAdapter adapter = new MonitorChoiceAdapter(context, R.layout.session_toolbar_choice_list_item, R.id.choice_text,
                    choices, observable, toolbarMode);

            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            for (int i = 0; i < choices.size(); i++) {
                ChoiceItem choiceItem = (ChoiceItem) choices.get(i);
                if (choiceItem != null && choiceItem.isAll) {
                    // With one header, an "all" item at index 0 is checked at list position 1.
                    int s = listView.getHeaderViewsCount();
                    listView.setItemChecked(i + s, true);
                    break;
                }
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position includes the header view
                    ChoiceItem item = (ChoiceItem) adapter.getItem(position - 1);
                    // The "all" row sends 104 with VIDEO_SWITCH_MONITOR_NEXT to messageHandler. A
                    // monitor row that is already selected does nothing. Any other monitor row
                    // switches through AutoLoginManager and then sends a bare 104.
                    if (item.isAll) {
                        messageHandler.obtainMessage(104,
                                Session.Command.VIDEO_SWITCH_MONITOR_NEXT).sendToTarget();
                    } else {
                        if (item.choice != null) {
                            if (item.choice.isSelected()) {
                                return;
                            }
                            AutoLoginManager.getInstance().switchMonitor(item.choice.monitorId);
                            if (messageHandler != null)
                                messageHandler.sendEmptyMessage(104);
                        } else {
                            logger.trace("skip, already active");
                        }
                    }
                }
            });

            listView.setDivider(null);
        }

        /**
         * isAll marks the placeholder row used when no monitors are known, and choice is null in
         * that case.
         */
        private static class ChoiceItem {
            private boolean isAll = false;
            private ClipboardBean.MonitorInfo choice;

            private ChoiceItem(boolean isAll, ClipboardBean.MonitorInfo choice) {
                this.isAll = isAll;
                this.choice = choice;
            }
        }

        private static class MonitorChoiceAdapter extends ArrayAdapter {

            private final DataSetObserver observer = new AdapterChangeObserver();
            private final int mode;

            public MonitorChoiceAdapter(Context context, int resource, int textViewResourceId, List objects, DataSetObservable observable, int toolbarMode) {
                super(context, resource, textViewResourceId, objects);
                this.mode = toolbarMode;
                if (observable != null) {
                    // Dropping earlier observers means rebinding leaves a single listener on the
                    // shared observable.
                    observable.unregisterAll();
                    observable.registerObserver(observer);
                }
            }

            @Override
            public int getCount() {
                // Monitor choices are hidden for toolbar modes 0, 1 and 2
                if (mode == 2 || mode == 1 ||
                        mode == 0) {
                    // The rows stay in the backing list and keep updating, but none are displayed.
                    return 0;
                }
                return super.getCount();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The super call fills the text from the item's toString. Text and left drawable
                // are then overwritten, while the top, right and bottom drawables from the layout
                // are kept.
                TextView result = (TextView) super.getView(position, convertView, parent);

                ChoiceItem item = (ChoiceItem) getItem(position);
                Drawable[] compoundDrawables = result.getCompoundDrawables();
                if (item.isAll) {
                    result.setCompoundDrawablesWithIntrinsicBounds(result.getResources().getDrawable(R.drawable.tob_switch_display_selector),
                            compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
                    result.setText(result.getResources().getString(R.string.tob_switch_monitor));
                } else {
                    result.setCompoundDrawablesWithIntrinsicBounds(item.choice.isAllMonitors() ? result.getResources().getDrawable(R.drawable.tob_switch_monitor_all_selector) : result.getResources().getDrawable(R.drawable.tob_switch_display_selector),
                            compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
                    result.setText(item.choice.name);
                    if (item.choice != null) {
                        ListView listView = (ListView) parent;
                        // Syncs the checked state with the monitor's selected flag each time the
                        // row is drawn, offset by the header count.
                        listView.setItemChecked(position + listView.getHeaderViewsCount(), item.choice.isSelected());
                    }
                }
                return result;
            }

            /**
             * Called by AdapterChangeObserver when setChoices notifies the shared observable.
             */
            private void refreshData() {
                super.notifyDataSetChanged();
            }

            private void invalidateData() {
                super.notifyDataSetInvalidated();
            }

            private class AdapterChangeObserver extends DataSetObserver {
                @Override
                public void onChanged() {
                    super.onChanged();
                    refreshData();
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    invalidateData();
                }
            }
        }
    }

    /**
     * Header row labelled with the current frame-rate mode. A click closes this popup and hands
     * the click to the FpsModeManager panel.
     */
    private class FpsItemHolder extends ToolbarItemHolder {
        private final TextView nameView;
        private final FpsModeManager fpsPanel;

        public FpsItemHolder(View view, FpsModeManager.FpsMode fpsMode) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.frame_name);

            fpsPanel = new FpsModeManager(anchorView, handler, handler1, handler2, sessionInfo, toolbarState);
            itemHolders.put(FpsModeManager.class.getSimpleName(), fpsPanel);

            bindFpsMode(fpsMode);
        }

        @Override
        public void onClick(View v) {
            logger.trace("");
            dismissPopup();
            fpsPanel.onClick(v);
        }

        /**
         * A null mode leaves both the label and the panel unchanged.
         */
        private void bindFpsMode(FpsModeManager.FpsMode mode) {
            if (mode != null) {
                nameView.setText(mode.labelRes);

                fpsPanel.setMode(mode);
            }
        }
    }

    /**
     * lockValue starts null, so the first setLocked call always applies the saved state to the
     * check mark, the controller and preferences.
     */
    private class OrientationLockItem extends ToolbarItemHolder {
        private final OrientationController orientationHelper;

        private Boolean lockValue;

        public OrientationLockItem(View view, Activity activity) {
            super(view);
            orientationHelper = new OrientationController(activity);

            // loadState returns a boxed Boolean, which is unboxed here.
            boolean locked = (Boolean) loadState();
            setLocked(locked);
        }

        void setLocked(boolean locked) {
            // Repeating the current value returns early without touching the controller or
            // preferences.
            if (lockValue != null && lockValue.booleanValue() == locked) {
                return;
            }
            lockValue = locked;
            logger.trace("setLockValue to {}", lockValue);
            if (view != null) {
                ((CheckedTextView) view).setChecked(lockValue);
            }

            // Persisted with apply, which writes asynchronously, so the value is read back from
            // preferences the next time the popup content is built.
            if (locked) {
                orientationHelper.lock();
                preferences.edit().putBoolean("SP_KEY_LOCK_ORIENTATION", true).apply();
            } else {
                orientationHelper.unlock();
                preferences.edit().putBoolean("SP_KEY_LOCK_ORIENTATION", false).apply();
            }
        }

        @Override
        public void onClick(View v) {
            logger.trace("");

            // The new state is the opposite of the check mark. For example, a checked (locked)
            // item gives false, unlocks the orientation and sends 105 to handler1.
            boolean locked = !((CheckedTextView) v).isChecked();
            setLocked(locked);
            handler1.sendEmptyMessage(locked ? 104 : 105);

            hidePopup();
        }

        @Override
        public Object loadState() {
            // Defaults to unlocked when nothing has been saved.
            return preferences.getBoolean("SP_KEY_LOCK_ORIENTATION", false);
        }
    }
}
