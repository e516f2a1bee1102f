package com.galsario.remote.session.toolbar;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.layout.HideRemoteCursorBinding;
import com.galsario.remote.layout.PanPinchBinding;
import com.galsario.remote.layout.RebootOptionBinding;
import com.galsario.remote.layout.SessionToolbarBinding;
import com.galsario.remote.layout.SessionToolbarScrollBinding;
import com.galsario.remote.layout.ShopLinksBinding;
import com.galsario.remote.session.control.AutoLoginManager;

import java.util.HashMap;
import java.util.Observable;

/**
 * The session screen's toolbar: a strip of buttons over the remote picture. The session, video,
 * settings and function buttons open their panels; the keyboard and gesture buttons switch the
 * on-screen keyboard and the touch mode. What the user picks goes to the command handler as a
 * message (the MSG_ codes, and 104 from the video panel's monitor choice); toasts go to the toast
 * handler. It also holds the toolbar flags the panels share.
 */
public class SessionToolbar implements ToolbarState, ToolbarPanel.PopupListener {
    public static final int MSG_DISPLAY_MODE = 130;
    public static final int MSG_QUIT = 131;
    public static final int MSG_REBOOT = 132;
    public static final int MSG_KEYBOARD = 133;
    public static final int MSG_TOUCH_MODE = 134;
    public static final int MSG_ONE_FINGER_PAN = 135;
    public static final int MSG_REMOTE_PINCH = 136;
    public static final int MSG_HIDE_CURSOR = 137;
    public static final int MSG_FILE_TRANSFER = 138;
    public static final int MSG_HINTS = 139;
    public static final int MSG_MINIMIZE = 140;

    private final Handler commands;
    private final SessionToolbarScrollBinding binding;
    private final ToolbarLayout layout;
    private final HashMap<String, ToolbarPanel> panels = new HashMap<>();
    private final ToolbarMenu videoMenu;

    private int displayMode;
    private boolean menuVisible;
    private boolean keyboardVisible;
    private boolean mouseVisible = true;
    private boolean toolbarVisible = true;
    private boolean locked;

    /**
     * Builds the toolbar into the session layout. serverType is the remote computer's OS code (5
     * Windows), which decides what the video panel offers; the monitor choices show for categories
     * other than 0 to 2.
     */
    public SessionToolbar(Context activity, RelativeLayout parent, Handler commands, Handler toasts,
                          int serverType, int category, String name) {
        this.commands = commands;
        layout = new ToolbarLayout.ToolbarLayoutBuilder().setServerType(serverType).build();
        binding = SessionToolbarScrollBinding.bind(LayoutInflater.from(activity).inflate(R.layout.session_toolbar_scroll, parent, false));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parent.addView(binding.getRoot(), params);

        ToolbarStyler.SettingsSource styles = new ToolbarStyler.SettingsSource() {
            @Override
            public int getStyleFor(int icon) {
                return layout.getModeState().getValue(icon);
            }

            @Override
            public Observable getObservable() {
                return layout.getModeState().asObservable();
            }
        };
        videoMenu = new ToolbarMenu(binding.toolbarVideo, commands, toasts, this, panels, null, category, this, styles);
        videoMenu.setChoices(null);
        binding.toolbarVideo.setOnClickListener(videoMenu);
        binding.toolbarSession.setOnClickListener(new SessionPanel(binding.toolbarSession, commands, toasts, name));
        binding.toolbarSettings.setOnClickListener(new SettingsPanel(binding.toolbarSettings, commands, toasts));
        binding.toolbarFunction.setOnClickListener(new FunctionPanel(binding.toolbarFunction, commands, toasts));
        binding.toolbarKbd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setKeyboardVisible(!keyboardVisible);
            }
        });
        binding.toolbarGesture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionToolbar.this.commands.sendEmptyMessage(MSG_TOUCH_MODE);
            }
        });
        binding.toolbarExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuVisible(!menuVisible);
            }
        });
        setMenuVisible(true);
    }

    @Override
    public void setDisplayMode(int mode) {
        displayMode = mode;
        commands.obtainMessage(MSG_DISPLAY_MODE, mode, 0).sendToTarget();
    }

    @Override
    public int getDisplayMode() {
        return displayMode;
    }

    @Override
    public void setMenuVisible(boolean visible) {
        menuVisible = visible;
        binding.scrollPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isMenuVisible() {
        return menuVisible;
    }

    @Override
    public void setKeyboardVisible(boolean keyboardVisible) {
        this.keyboardVisible = keyboardVisible;
        commands.obtainMessage(MSG_KEYBOARD, keyboardVisible ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    @Override
    public void setMouseVisible(boolean value) {
        mouseVisible = value;
    }

    @Override
    public boolean isMouseVisible() {
        return mouseVisible;
    }

    @Override
    public void setFullScreen(boolean fullScreen) {
        setToolbarVisible(!fullScreen);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        toolbarVisible = visible;
        binding.getRoot().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * A checkable row: a click flips its check and sends the new state as arg1 of the message.
     */
    private void bindToggle(final CheckedTextView view, final int what) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setChecked(!view.isChecked());
                commands.obtainMessage(what, view.isChecked() ? 1 : 0, 0).sendToTarget();
            }
        });
    }

    private View.OnClickListener send(final int what, final int arg, final ToolbarPopup panel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.dismissPopup();
                commands.obtainMessage(what, arg, 0).sendToTarget();
            }
        };
    }

    /**
     * The session's name, minimize, disconnect and restart (with its options).
     */
    private class SessionPanel extends ToolbarPopup {
        private final String name;
        private final RebootPanel rebootPanel;

        SessionPanel(View anchor, Handler handler, Handler toasts, String name) {
            super(anchor, handler, toasts, SessionToolbar.this, null, SessionToolbar.this);
            this.name = name;
            rebootPanel = new RebootPanel(anchor, handler, toasts);
        }

        @Override
        public void onClick(View v) {
            togglePopup();
        }

        @Override
        protected View createContentView() {
            SessionToolbarBinding panel = SessionToolbarBinding.inflate(LayoutInflater.from(anchorView.getContext()));
            panel.sessionNameText.setText(name);
            panel.sessionMinimizeText.setOnClickListener(send(MSG_MINIMIZE, 0, this));
            panel.sessionDisconnectText.setOnClickListener(send(MSG_QUIT, 0, this));
            panel.sessionRebootText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    rebootPanel.onClick(v);
                }
            });
            // Switching the remote user and reconnecting as administrator have no command here.
            panel.sessionSwitchUserText.setVisibility(View.GONE);
            panel.sessionReconnectAdminText.setVisibility(View.GONE);
            return panel.getRoot();
        }
    }

    private class RebootPanel extends ToolbarPopup {
        RebootPanel(View anchor, Handler handler, Handler toasts) {
            super(anchor, handler, toasts, SessionToolbar.this, null, SessionToolbar.this);
        }

        @Override
        public void onClick(View v) {
            togglePopup();
        }

        @Override
        protected View createContentView() {
            final RebootOptionBinding panel = RebootOptionBinding.inflate(LayoutInflater.from(anchorView.getContext()));
            // Restart modes as the cloud's reboot command takes them: 2 normal, 3 safe mode.
            panel.rebootNormalText.setOnClickListener(send(MSG_REBOOT, 2, this));
            panel.rebootSafeText.setOnClickListener(send(MSG_REBOOT, 3, this));
            panel.autoLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    panel.autoLoginButton.setChecked(!panel.autoLoginButton.isChecked());
                    AutoLoginManager.getInstance().setEnabled(panel.autoLoginButton.isChecked());
                }
            });
            return panel.getRoot();
        }
    }

    /**
     * Touch settings: hide the remote cursor, pan with one finger, pinch on the remote computer,
     * and the touch hints.
     */
    private class SettingsPanel extends ToolbarPopup {
        SettingsPanel(View anchor, Handler handler, Handler toasts) {
            super(anchor, handler, toasts, SessionToolbar.this, null, SessionToolbar.this);
        }

        @Override
        public void onClick(View v) {
            togglePopup();
        }

        @Override
        protected View createContentView() {
            Context context = anchorView.getContext();
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setId(R.id.content);
            HideRemoteCursorBinding cursor = HideRemoteCursorBinding.bind(LayoutInflater.from(context).inflate(R.layout.hide_remote_cursor, content, false));
            PanPinchBinding touch = PanPinchBinding.bind(LayoutInflater.from(context).inflate(R.layout.pan_pinch, content, false));
            content.addView(cursor.getRoot());
            content.addView(touch.getRoot());
            bindToggle(cursor.hideRemoteCursorButton, MSG_HIDE_CURSOR);
            bindToggle(touch.enableOneFingerPan, MSG_ONE_FINGER_PAN);
            bindToggle(touch.onscreenRemotePinch, MSG_REMOTE_PINCH);
            cursor.settingsHintHelp.setOnClickListener(send(MSG_HINTS, 0, this));
            // No on-screen arrows or scroll bars are drawn over the session.
            cursor.onscreenArrowButton.setVisibility(View.GONE);
            cursor.onscreenArrowNext.setVisibility(View.GONE);
            cursor.onscreenScrollbarButton.setVisibility(View.GONE);
            cursor.onscreenScrollbarNext.setVisibility(View.GONE);
            return content;
        }
    }

    /**
     * Links to the other session kinds of the computer: file transfer.
     */
    private class FunctionPanel extends ToolbarPopup {
        FunctionPanel(View anchor, Handler handler, Handler toasts) {
            super(anchor, handler, toasts, SessionToolbar.this, null, SessionToolbar.this);
        }

        @Override
        public void onClick(View v) {
            togglePopup();
        }

        @Override
        protected View createContentView() {
            ShopLinksBinding panel = ShopLinksBinding.bind(LayoutInflater.from(anchorView.getContext()).inflate(R.layout.shop_links, null));
            panel.fileTransferText.setOnClickListener(send(MSG_FILE_TRANSFER, 0, this));
            // The shop has no whiteboard or game pad to offer here.
            panel.shopWbText.setVisibility(View.GONE);
            panel.shopXpadText.setVisibility(View.GONE);
            return panel.getRoot();
        }
    }
}
