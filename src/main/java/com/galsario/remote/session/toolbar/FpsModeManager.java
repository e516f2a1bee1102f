package com.galsario.remote.session.toolbar;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.layout.SessionListBinding;
import com.galsario.remote.session.SessionListener;

/**
 * Frame-rate panel: lists the display modes and applies the one picked to the toolbar state,
 * showing the matching sharp/smooth toast.
 */
public class FpsModeManager extends ToolbarPopup {
    private FpsMode mode = FpsMode.HIGH;

    public FpsModeManager(View anchorView, Handler handler, Handler handler1, PopupListener handler2,
                          SessionListener.SessionScreenListener sessionScreenListener, ToolbarState toolbarState) {
        super(anchorView, handler, handler1, handler2, sessionScreenListener, toolbarState);
    }

    public void setMode(FpsMode mode) {
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        togglePopup();
    }

    @Override
    protected View createContentView() {
        Context context = anchorView.getContext();
        SessionListBinding binding = SessionListBinding.bind(LayoutInflater.from(context).inflate(R.layout.session_toolbar_choice_list, null));
        final FpsMode[] modes = FpsMode.values();
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            labels[i] = context.getString(modes[i].labelRes);
        }
        binding.listView.setAdapter(new ArrayAdapter<>(context, R.layout.session_toolbar_choice_list_item, R.id.choice_text, labels));
        binding.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        binding.listView.setItemChecked(mode.ordinal(), true);
        binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FpsMode picked = modes[position];
                if (picked != mode) {
                    // 100 shows the sharp-to-smooth toast, 102 the smooth-to-sharp one.
                    handler1.sendEmptyMessage(picked == FpsMode.HIGH ? 100 : 102);
                    setMode(picked);
                    toolbarState.setDisplayMode(picked.displayMode);
                }
                hidePopup();
            }
        });
        return binding.getRoot();
    }

    /**
     * HIGH favours frame rate (smooth), SHARP favours picture quality. displayMode is the value
     * the toolbar state and the remote display settings carry.
     */
    public enum FpsMode {
        HIGH(0, R.string.fps_mode_high),
        SHARP(1, R.string.fps_mode_sharp);

        public final int displayMode;
        public final int labelRes;

        FpsMode(int displayMode, int labelRes) {
            this.displayMode = displayMode;
            this.labelRes = labelRes;
        }

        /**
         * The mode for a display-mode value, or fallback when the value is null or unknown.
         */
        public static FpsMode resolve(Integer displayMode, FpsMode fallback) {
            if (displayMode != null) {
                for (FpsMode mode : values()) {
                    if (mode.displayMode == displayMode) {
                        return mode;
                    }
                }
            }
            return fallback;
        }
    }
}
