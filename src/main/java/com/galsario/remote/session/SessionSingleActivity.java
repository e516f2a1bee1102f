/*
 * Full-screen activity that hosts a remote session in one container, showing either a connecting
 * fragment or a live session fragment. onCreate sends the user to log in again if needed, then
 * picks the fragment from the launch extras; showConnectWait and showSession swap the container's
 * fragment later. Touches and interaction go to the live session fragment. A disconnect message
 * posted through a main-thread Handler finishes the activity, and while resumed, a stage listener
 * can open the exit screen.
 */
package com.galsario.remote.session;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.ActivityTracker;
import com.galsario.remote.ExitActivity;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.login2.LoginController2;
import com.galsario.remote.preference.AppPreferences;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.builder.SessionArgs;
import com.galsario.remote.utils.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionSingleActivity extends AppCompatActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-RemoteView");

    private TextView infoView;

    private volatile Handler uiHandler;

    private Fragment currentFragment;

    private ServerBean         serverBean;
    private ServerInfoBean     serverInfo;
    private SessionConfig      connectOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");

        LoginController2 loginController2 = ((RemoteApp) getApplicationContext()).getSettings();
        // This check runs before any window or view setup, so a signed-out user never sees the
        // session screen. finish and return skip the rest of onCreate, leaving uiHandler null.
        if (loginController2.isLoginNeeded() ||
                (loginController2.getAccount() == null)) {
            ((RemoteApp) getApplicationContext()).logoutAndRestart(false, true, false);
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        // The screen stays on during the session unless preferences allow it to lock.
        if (!prefs.isLockScreenAllowed()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            logger.info("ALLOW LOCK SCREEN");
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_session);

        // Created on the thread running onCreate, which is the main thread, so uiCallback always
        // runs there whatever thread posts to it.
        uiHandler = new Handler(uiCallback);

        infoView = (TextView) findViewById(R.id.session_info);
        infoView.setVisibility(View.GONE);
        ImageView badge = (ImageView) findViewById(R.id.session_badge);
        badge.setVisibility(View.GONE);
        readIntentExtras(getIntent());
        // Only on a fresh start; after recreation, the fragment manager restores the fragment it
        // had.
        if (savedInstanceState == null) {
            // Without server info, the connect fragment opens with retry off; with it, the intent
            // extras go straight to the live session fragment.
            if (serverInfo == null) {
                SessionConfig sessionConfig = SessionConfig.SessionConfigBuilder.from(connectOptions).setRetry(false).build();
                showConnectFragment(serverBean, sessionConfig);
            } else {
                showSessionFragment(getIntent().getExtras());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.trace("");
    }

    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // On disconnect, the count is recorded in preferences, the exit listener is
                // unregistered and pending messages are dropped before finishing, so nothing
                // queued runs afterwards.
                case 1:
                    logger.info("Session disconnected");
                    AppPreferences prefs = new AppPreferences(getApplicationContext());
                    prefs.setDisconnectCount(prefs.getDisconnectCount() + 1);
                    ((RemoteApp) getApplicationContext()).getSettings().removeStageListener(exitListener);
                    uiHandler.removeCallbacksAndMessages(null);
                    finish();
                    break;
                case 2:
                    break;
                default:
                    logger.warn("Unsupported UI event " + msg.what);
            }
            return true;
        }
    };

    public void onSessionMessage(Bundle data) {
        // uiHandler is null before onCreate creates it, or when onCreate returned early. The
        // bundle rides as the message object, which uiCallback does not read.
        if (uiHandler != null) {
            logger.trace("");
            uiHandler.obtainMessage(1, data).sendToTarget();
        }
    }

    private void showConnectFragment(ServerBean serverBean, SessionConfig connectOptions) {
        logger.trace("");

        Fragment fragment = new SessionFragment();
        Bundle bundle = new Bundle();
        // Keys are the canonical class names, the same keys readIntentExtras reads from the
        // intent.
        bundle.putSerializable(ServerBean.class.getCanonicalName(), serverBean);
        bundle.putSerializable(SessionConfig.class.getCanonicalName(), connectOptions);

        fragment.setArguments(bundle);
        try {
            // commit can throw, for example after the activity has saved its state. The error is
            // logged and currentFragment keeps its old value.
            getSupportFragmentManager().beginTransaction().replace(R.id.session_layout, fragment).commit();
            currentFragment = fragment;
        } catch (Exception e) {
            logger.warn("startConnectFragment show fragment exception :\n", e);
        }
    }

    public void showConnectWait(SessionArgs sessionArgs, Integer reason) {
        logger.trace("");

        String tip = null;
        int policy = 1;
        if (sessionArgs != null) {
            // serverBean must be set when sessionArgs is given; its OS account, password, domain,
            // personal code and security code are overwritten for the reconnect.
            serverBean.setMacOsAcct(sessionArgs.getOsAccount());
            serverBean.setMacOsPwd(sessionArgs.getOsPassword());
            serverBean.setMacOsDomain(sessionArgs.getOsDomain());
            serverBean.setMacPersonalCode(sessionArgs.getPersonalCode());
            serverBean.setSecurityCode(sessionArgs.getSecurityCode());
        }
        if (reason != null) {
            // Reason 2 gives the reboot tip with retry policy 3; reasons 1 and 3 give the
            // switch-user tip with policy 2; null or any other value keeps no tip and policy 1.
            switch (reason) {
                case 2:
                    tip = getString(R.string.connect_wait_remoet_device_reboot);
                    policy = 3;
                    break;
                case 1:
                    tip = getString(R.string.connect_wait_remoet_switch_user);
                    policy = 2;
                    break;
                case 3:
                    tip = getString(R.string.connect_wait_remoet_switch_user);
                    policy = 2;
                    break;
            }
        }
        // Starts from the options the activity was launched with, not from any earlier reconnect
        // config, and forces retry on and the desktop session type.
        SessionConfig sessionConfig = SessionConfig.SessionConfigBuilder
                .from(connectOptions)
                .setRetry(true)
                .setRetryPolicyType(policy)
                .setCustomConnectingTip(tip)
                .setSessionType(Session.SESSION_TYPE.DESKTOP)
                .build();

        showConnectFragment(serverBean, sessionConfig);
    }

    private void showSessionFragment(Bundle bundle) {
        logger.trace("");

        Fragment fragment = new SessionFragment2();
        fragment.setArguments(bundle);
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.session_layout, fragment).commit();
            currentFragment = fragment;
        } catch (Exception e) {
            logger.warn("showSessionFragment show fragment exception :\n", e);
        }
    }

    public void showSession(Bundle bundle) {
        showSessionFragment(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.trace("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logger.trace("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logger.trace("");
        ((RemoteApp) getApplicationContext()).getSettings().removeStageListener(exitListener);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The exit listener is registered only between onResume and onPause, so the exit screen
        // opens only while this activity is in front.
        logger.trace("");
        ((RemoteApp) getApplicationContext()).getSettings().addStageListener(exitListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.trace("");
        // Drops queued UI messages so uiCallback cannot run on a destroyed activity; uiHandler is
        // null if onCreate returned early.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logger.trace("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        logger.trace("hasFocus:{}", hasFocus);
        // System UI is hidden again each time the window gains focus.
        if (hasFocus) {
            ViewUtils.hideSystemUi(getWindow().getDecorView());
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handler. The live session fragment is asked to quit, the
        // connect fragment dismisses and finishes, and with no tracked fragment nothing happens.
        if (currentFragment instanceof SessionFragment2) {
            ((SessionFragment2) currentFragment).requestQuit();
        } else if (currentFragment instanceof SessionFragment) {
            ((SessionFragment) currentFragment).dismissAndFinish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        logger.trace("");
        // When the user leaves the activity by choice, such as pressing Home, the tracker is told
        // which activity was attached.
        ActivityTracker pService = ((RemoteApp) getApplication()).getPreferenceService();
        if (pService != null) {
            pService.onActivityAttached(this);
        }
    }

    @Override
    public void onUserInteraction() {
        // The session fragment is told of each interaction with a null event before default
        // handling, and the tracker then records the event.
        if (currentFragment instanceof SessionFragment2) {
            ((SessionFragment2) currentFragment).dispatchMotionEvent(null);
        }
        super.onUserInteraction();
        ActivityTracker pService = ((RemoteApp) getApplication()).getPreferenceService();
        if (pService != null) {
            pService.onEvent();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //forward touch event to SessionFragment if fragment exist
        if (currentFragment instanceof SessionFragment2) {
            ((SessionFragment2) currentFragment).dispatchMotionEvent(event);
        }
        // Each touch goes to the session fragment first and then through normal dispatch; the
        // fragment's handling does not stop it.
        return super.dispatchTouchEvent(event);
    }

    private void readIntentExtras(Intent intent) {
        logger.trace("intent:{}", intent);
        // A null intent or missing extras leave all three fields null; a null serverInfo then
        // selects the connect fragment.
        if (intent == null)
            return;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            serverBean = (ServerBean) extras.getSerializable(ServerBean.class.getCanonicalName());
            serverInfo = (ServerInfoBean) extras.getSerializable(ServerInfoBean.class.getCanonicalName());
            connectOptions = (SessionConfig) extras.getSerializable(SessionConfig.class.getCanonicalName());
        }
    }

    private LoginController2.StageListener exitListener = new LoginController2.StageListener() {
        @Override
        protected void onPending(final String message, final boolean redirect) {
            // runOnUiThread makes the exit screen launch on the main thread, whichever thread
            // reports the pending stage.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ExitActivity.launch(SessionSingleActivity.this, message, redirect);
                }
            });
        }
    };
}
