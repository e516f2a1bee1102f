/*
 * Hosts one remote session's screen. The fragment builds a presenter in onAttach, hands it the
 * session id and server beans from its arguments, and forwards lifecycle, configuration, touch and
 * start requests to it. The presenter calls back through the inner SessionEventListener. That
 * listener inserts or removes a SessionHolder view for the matching session id, attaches video
 * views into it, and shows tagged dialogs, toasts and a freeze overlay through the host activity's
 * support fragment manager. The two halves share state through the outer fields: the holder, the
 * session id and a pending exit code that decides how a disconnect is reported.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.FileTransferActivity;
import com.galsario.remote.SosPrivilegeListener;
import com.galsario.remote.bean.ConnectOptionBean;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.dialog.OscLoginDialog;
import com.galsario.remote.dialog.SessionTipDialog;
import com.galsario.remote.player.fragment.FreezeFragment;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.session.control.SessionLifecycle;
import com.galsario.remote.session.presenter.impl.SessionPresenterImpl;
import com.galsario.remote.session.mvp.view.SessionEventListener;
import com.galsario.remote.utils.NetworkUtils;
import com.galsario.remote.utils.ViewUtils;
import com.galsario.remote.whiteboard.dialog.WbHelpPagerDialog;
import com.galsario.remote.whiteboard.dialog.WbProgressDialog;
import com.galsario.remote.xpad.dialog.XpadDefaultShortCutsDialog;
import com.galsario.remote.xpad.dialog.XpadHelpDialog;
import com.galsario.remote.xpad.dialog.XpadHelpItem1Dialog;
import com.galsario.remote.xpad.dialog.XpadHelpItem2Content;
import com.galsario.remote.xpad.dialog.XpadHelpItem2Dialog;
import com.galsario.remote.xpad.dialog.XpadHelpItem3Dialog;
import com.galsario.remote.xpad.dialog.XpadHelpItemType;
import com.galsario.remote.xpad.dialog.XpadTriggerModeDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain support Fragment whose host must be a SessionSingleActivity, because disconnect handling
 * casts getActivity() to that type. startSession, requestQuit and dispatchMotionEvent are the
 * activity's entry points. Everything else arrives either from the fragment lifecycle or from the
 * presenter through sessionListener.
 */
public class SessionFragment2
        extends Fragment {
    /**
     * Named logger shared by the outer class and both inner classes.
     */
    private final Logger logger = LoggerFactory.getLogger("ST-SessionFragment");

    /**
     * Null until the first onSessionAdd for this sessionId inflates the session item, and reset to
     * null by onSessionRemove. The view callbacks check it before use.
     */
    private SessionHolder sessionHolder;
    /**
     * Created in onAttach and used directly by the lifecycle methods. startSession and
     * dispatchMotionEvent check it for null instead, so they can be called before attachment.
     */
    private SessionPresenterImpl sessionPresenter;

    /**
     * Read from the fragment arguments in readArguments; null when the argument is absent.
     */
    ServerInfoBean serverInfoBean;
    /**
     * Also read in readArguments. showOscDialog passes this field to the login dialog.
     */
    ServerBean serverBean;
    /**
     * Container looked up in onCreateView. The session item is inflated into it and inserted at
     * index 0.
     */
    private RelativeLayout sessionLayout;
    /**
     * Set from the arguments and compared against the id in every add and remove callback.
     * Callbacks carrying a different id are ignored. It stays 0 when the argument key is missing.
     */
    private long sessionId;

    /**
     * Bound to the looper of the thread that constructs the fragment. onSessionAdd and
     * onSessionRemove post their view work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Created together with the fragment, so it already exists when onAttach passes it to the
     * presenter constructor.
     */
    private SessionEventListener sessionListener = new SessionListener();
    /**
     * Null means no exit code is pending. When it is set, onSessionRemove skips the disconnect
     * toast. For SSL and heartbeat timeouts it also hands the code to showConnectWait and then
     * clears it.
     */
    private Integer sessionExitCode;

    /**
     * Receives every presenter callback. Most show methods follow one pattern: return if detached,
     * look up a fixed tag, return if a fragment with that tag exists, otherwise build and show a
     * new dialog under that tag.
     */
    private class SessionListener
            implements SessionEventListener {
        /**
         * Connect option saved by showOscDialog and completed by sosListener when the login dialog
         * reports back. Nothing clears it after submission, so a later callback fills and submits
         * the same object again.
         */
        private ConnectOptionBean pendingSosBean;
        /**
         * Callback handed to OscLoginDialog in showOscDialog.
         */
        private SosPrivilegeListener sosListener = new SosPrivilegeListener() {
            @Override
            public void onAction(String address, String macAddress, String deviceId, long osVersion, Boolean authPrivilege) {
                // A callback that arrives before any showOscDialog has no option to fill, so it is
                // logged and dropped.
                if (null == pendingSosBean) {
                    logger.warn("sos privilege require option is null");
                    return;
                }

                // Copies the callback values into the pending option: address into address,
                // macAddress into password, deviceId into token. The filled option is then
                // submitted to the presenter.
                pendingSosBean.address = address;
                pendingSosBean.password = macAddress;
                pendingSosBean.token = deviceId;
                sessionPresenter.submitConnectOption(pendingSosBean);
            }
        };


        /**
         * Creates the session item on the first add for the matching id and reuses it on later
         * adds. The displayed name is refreshed from deviceId on every matching call, including
         * repeats.
         */
        @Override
        public void onSessionAdd(final long sessionId, final String deviceId) {
            if (handler == null) {
                logger.warn("onSessionAdd error mHandler == null");
                return;
            }

            // Posted to the handler so the view work runs on the handler's thread. Runnables still
            // queued when onDestroy() runs are discarded there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The activity may be gone by the time the runnable executes, so it is fetched
                    // inside run rather than at posting time.
                    final Context context = getActivity();

                    if (context == null) {
                        logger.warn("handleMessage error activity == null");
                        return;
                    }
                    logger.trace("onSessionAdd ADD sessionId:{}, deviceId:{}, mSessionId{}", sessionId, deviceId, SessionFragment2.this.sessionId);
                    // Events for other sessions are dropped. For example, sessionId 7 arriving
                    // while this fragment holds 5 returns here without touching the layout.
                    if (SessionFragment2.this.sessionId != sessionId) {
                        return;
                    }
                    if (sessionHolder == null) {
                        // Inflated with attachToRoot false because the SessionHolder constructor
                        // inserts the view into sessionLayout itself, at index 0.
                        final View sessionRlItem = getLayoutInflater().inflate(R.layout.fragment_session_relative_item, sessionLayout, false);

                        sessionHolder = new SessionHolder(sessionRlItem, sessionLayout);
                        sessionHolder.onAdded();

                    } else {
                        logger.trace("already start session:{}", SessionFragment2.this.sessionId);
                    }

                    sessionHolder.setName(deviceId);
                }
            });
        }

        /**
         * Tears down the holder for the matching id, then reports the disconnect. It shows a toast
         * unless an exit code is pending, then either opens the reconnect wait or sends a message
         * to the host activity.
         */
        @Override
        public void onSessionRemove(final long sessionId, final String uuid, final Session.DisconnectReason reason) {
            logger.trace("{}, {}, {}", sessionId, uuid, reason);
            if (handler == null) {
                logger.warn("onSessionRemove error mHandler == null");
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    final Context context = getActivity();
                    if (context == null) {
                        logger.warn("handleMessage error activity == null");
                        return;
                    }
                    // A remove for another session is logged and ignored, leaving this fragment's
                    // holder in place.
                    if (SessionFragment2.this.sessionId != sessionId) {
                        logger.warn("mismatch Session id:{}, mSessionId:{}", sessionId, SessionFragment2.this.sessionId);
                        return;
                    }
                    // The item leaves the layout before the reference is dropped, so a later
                    // onSessionAdd inflates a fresh item instead of reusing a detached one.
                    if (sessionHolder != null) {
                        sessionLayout.removeView(sessionHolder.rootView);
                        sessionHolder.onRemoved();
                    }
                    sessionHolder = null;

                    // Keys "reason" and "uuid" are what onSessionMessage receives in the default
                    // branch below.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("reason", reason);
                    bundle.putString("uuid", uuid);
                    // Checked before the switch below clears the code, so a pending exit code
                    // suppresses the toast for every reason.
                    if (null == sessionExitCode) {
                        showDisconnectToast(reason);
                    }
                    // SSL and heartbeat-timeout disconnects go to showConnectWait with the current
                    // session's connect info, or null when the presenter has no session, plus the
                    // pending exit code. All other reasons pass the bundle to onSessionMessage.
                    switch (reason) {
                        case DISCON_REASON_SOCKET_SSL:
                        case DISCON_REASON_HEARTBEAT_TIMEOUT:
                            Session session = sessionPresenter.getSession();
                            ((SessionSingleActivity) context).showConnectWait(null != session ? session.getConnectInfo() : null, sessionExitCode);

                            // Cleared only on this branch, after showConnectWait has read it. On
                            // the default branch the code stays set and keeps suppressing later
                            // toasts.
                            setExitCode(null);
                            break;
                        default:
                            ((SessionSingleActivity) context).onSessionMessage(bundle);
                            break;
                    }
                }
            });
        }

        /**
         * Puts a presenter video view into the holder's video layer. Without a holder the view is
         * not added; a stack trace is printed and the call returns.
         */
        @Override
        public void addSessionView(View view) {
            if (sessionHolder != null) {
                sessionHolder.addVideoView(view);
            } else {
                try {
                    throw new Exception("Need construct SessionHolder before the addSessionView");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Mirror of addSessionView. Without a holder, nothing is removed and a stack trace is
         * printed.
         */
        @Override
        public void removeSessionView(View view) {
            if (sessionHolder != null) {
                sessionHolder.removeVideoView(view);
            } else {
                try {
                    throw new Exception("Need construct SessionHolder before the removeSessionView");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * May be called off the main thread, so finishing is moved to the UI thread. Nothing
         * happens when the fragment is detached.
         */
        @Override
        public void onSessionFinished(final long sessionId) {
            logger.trace("sessionId:{}", sessionId);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishSessionActivity();
                    }


                });
            }
        }

        /**
         * Ends the whole host activity, not just this fragment.
         */
        private void finishSessionActivity() {
            getActivity().finish();
        }

        /**
         * Applies immersive mode to the given view and also to the window's decor view. The
         * identity check avoids applying it twice when v is the decor view.
         */
        @Override
        public void enterImmersive(View v) {
            ViewUtils.enterImmersive(v);
            if (getActivity() != null) {
                View decorView = getActivity().getWindow().getDecorView();
                if (decorView != v) {
                    ViewUtils.enterImmersive(decorView);
                }
            }

        }

        /**
         * Same pairing as enterImmersive, in reverse: the given view first, then the decor view if
         * it differs.
         */
        @Override
        public void exitImmersive(View v) {
            ViewUtils.exitImmersive(v);
            if (getActivity() != null) {
                View decorView = getActivity().getWindow().getDecorView();
                if (decorView != v) {
                    ViewUtils.exitImmersive(decorView);
                }
            }
        }

        /**
         * Shows a non-cancelable confirmation. OK runs quitListener, which asks the presenter to
         * quit the session; Cancel has no listener and only closes the dialog. requestQuit calls
         * this directly.
         */
        @Override
        public void showQuitDialog() {
            logger.trace("");

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "SessionQuitTag";
            DialogFragment exitDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (exitDialog != null) {
                return;
            }

            // Built with cancelable false, so back and outside touches do not close it; the user
            // must pick a button.
            exitDialog = new MessageDialogFragment.Builder()
                    .title(getString(R.string.session_quit_title))
                    .message(getString(R.string.session_quit_message))
                    .positiveButton(getString(R.string.ok_button), quitListener)
                    .negativeButton(getString(R.string.cancel_button), null)
                    .cancelable(false)
                    .build();

            showDialog(exitDialog, FRAGMENT_TAG);

        }


        /**
         * Chooses one message. Lost network overrides the reason. Otherwise the reason picks a
         * specific string, unlisted reasons keep the generic disconnect title, and a UI disconnect
         * sets null so no toast appears. Example: network up and reason DISCON_REASON_IDLE gives
         * the idle-timeout string.
         */
        private void showDisconnectToast(Session.DisconnectReason reason) {

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            String message = getString(R.string.session_disconnect_title);
            // getContext() is non-null here because the activity check above has passed.
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                logger.warn("network is not available, abort session");
                message = getString(R.string.network_unavailable_message);
            } else if (reason != null) {
                // A null reason skips the switch and keeps the generic title.
                switch (reason) {
                    case DISCON_REASON_SOCKET_SSL:
                    case DISCON_REASON_HEARTBEAT_TIMEOUT:
                        message = getString(R.string.session_disconnect_timeout);
                        break;
                    case DISCON_REASON_BACKGROUND:
                        logger.debug("Session terminated due to run-in background timeout...");
                        message = getString(R.string.connect_failed_background_timeout);
                        break;
                    case DISCON_REASON_IDLE:
                        logger.debug("Session terminated due to idle timeout...");
                        message = getString(R.string.idle_timeout_notification);
                        break;
                    case DISCON_REASON_BACKEND:
                    case DISCON_REASON_SRS:
                        message = getString(R.string.session_disconnect_by_srs);
                        break;
                    case DISCON_REASON_UI:
                        message = null; // keep silent at UI disconnect
                        break;
                    default:
                        break;
                }
            }

            logger.trace("session lost reason:{}, message:{}", reason, message);
            // isEmpty also covers the null set for DISCON_REASON_UI, which is how that case stays
            // silent.
            if (!TextUtils.isEmpty(message)) {
                showToast(message);
            }
        }


        /**
         * Long toast on the fragment's context. Calls made while detached are dropped.
         */
        private void showToast(String message) {

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }

        /**
         * The Message reaches XpadHelpDialog as a parcelable argument under the key "Message".
         * Only one help dialog exists per tag.
         */
        @Override
        public void showXpadHelp(Message message) {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "XpadHelpDialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

            if (dialogFragment != null) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("Message", message);

            dialogFragment = new XpadHelpDialog();
            dialogFragment.setArguments(bundle);
            dialogFragment.setCancelable(true);


            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * If the dialog is already present, only its arguments are replaced. Its item type stays
         * as set at creation, and it is not shown again.
         */
        @Override
        public void showXpadHelpItem1(XpadHelpItemType type, Bundle bundle) {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "XpadHelpItem1DialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                dialogFragment.setArguments(bundle);
                return;
            }

            // The item type is set on a new instance before its arguments and before it is shown.
            dialogFragment = new XpadHelpItem1Dialog();
            ((XpadHelpItem1Dialog) dialogFragment).setItemType(type);
            dialogFragment.setArguments(bundle);
            dialogFragment.setCancelable(true);


            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * Unlike items 1 and 3, an existing dialog is also updated live. Its Dialog object is cast
         * to XpadHelpItem2Content and given the new bundle, so that object must implement the
         * interface and be non-null.
         */
        @Override
        public void showXpadHelpItem2(XpadHelpItemType type, Bundle bundle) {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "XpadHelpItem2DialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                ((XpadHelpItem2Content) dialogFragment.getDialog()).updateArguments(bundle);
                dialogFragment.setArguments(bundle);
                return;
            }

            dialogFragment = new XpadHelpItem2Dialog();
            ((XpadHelpItem2Dialog) dialogFragment).setItemType(type);
            dialogFragment.setArguments(bundle);
            dialogFragment.setCancelable(true);


            showDialog(dialogFragment, FRAGMENT_TAG);

        }

        /**
         * Same reuse rule as item 1, but a new dialog gets no item type.
         */
        @Override
        public void showXpadHelpItem3(XpadHelpItemType type, Bundle bundle) {
            if (getActivity() == null) {

                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "XpadHelpItem3DialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                dialogFragment.setArguments(bundle);
                return;
            }

            dialogFragment = new XpadHelpItem3Dialog();
            dialogFragment.setArguments(bundle);
            dialogFragment.setCancelable(true);

            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * The positive button sends iconMessage to its target handler, and any exception from
         * sending is logged. A null message makes the button only close the dialog. Cancel just
         * closes.
         */
        @Override
        public void showXpadIconEmpty(final Message iconMessage) {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            logger.trace("");

            final String FRAGMENT_TAG = "XpadIconEmptyFragmentTag";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new MessageDialogFragment.Builder()
                    .title(getString(R.string.xpad_icon_update_dialog_title))
                    .message(getString(R.string.xpad_icon_update_dialog_context))
                    .positiveButton(getString(R.string.xpad_icon_update_dialog_never_show), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (iconMessage != null) {
                                try {
                                    iconMessage.sendToTarget();
                                } catch (Exception e) {
                                    logger.warn("XpadIconEmptyFragment onClick exception:\n", e);
                                }
                            }

                        }
                    })
                    .negativeButton(getString(R.string.cancel_button), null)
                    .cancelable(true)
                    .build();

            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * Shows the shortcut dialog under a fixed tag. A second call while it is present is
         * ignored.
         */
        @Override
        public void showXpadDefaultShortcuts() {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }


            final String FRAGMENT_TAG = "XpadDefaultShortCutsDialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new XpadDefaultShortCutsDialog();
            dialogFragment.setCancelable(true);

            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * Same single-instance rule as showXpadDefaultShortcuts, with its own tag.
         */
        @Override
        public void showXpadTriggerMode() {

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "XpadTriggerModeDialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new XpadTriggerModeDialog();
            dialogFragment.setCancelable(true);

            showDialog(dialogFragment, FRAGMENT_TAG);

        }

        /**
         * Shows a fixed recording-error message from string resources. It can be closed with back
         * or by touching outside.
         */
        @Override
        public void showWbRecordingError(String errMsg) {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }


            final String FRAGMENT_TAG = "WBRecordingErrorFragmentTag";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new MessageDialogFragment.Builder()
                    .title(getString(R.string.wb_streamer_err_title))
                    .message(getString(R.string.wb_err_recording_general))
                    .cancelable(true)
                    .canceledOnTouchOutside(true)
                    .build();


            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * With show false, opens the help in manual mode whenever it is not already present. With
         * show true, opens it in non-manual mode only when WbHelpPagerDialog reports a first show,
         * recording that before displaying it. Later calls with true show nothing.
         */
        @Override
        public void showWbHelp(boolean show) {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "WBHelpPagerDialog";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new WbHelpPagerDialog();
            dialogFragment.setCancelable(true);

            if (!show) {

                ((WbHelpPagerDialog) dialogFragment).setManual(true);

                showDialog(dialogFragment, FRAGMENT_TAG);

            } else if (WbHelpPagerDialog.isFirstShow(getContext().getApplicationContext())) {

                ((WbHelpPagerDialog) dialogFragment).setManual(false);
                WbHelpPagerDialog.setFirstShown(getContext().getApplicationContext());

                showDialog(dialogFragment, FRAGMENT_TAG);
            }

        }

        /**
         * Not cancelable, so it stays until dismissWbProgress removes it using the same tag.
         */
        @Override
        public void showWbProgress() {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "WBProgressDialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new WbProgressDialog();
            dialogFragment.setCancelable(false);

            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * The tag must match the literal used in showWbProgress, or the progress dialog is never
         * found.
         */
        @Override
        public void dismissWbProgress() {
            dismissDialog("WBProgressDialogFragment");
        }

        /**
         * Same shape as showWbRecordingError, with the not-supported message string.
         */
        @Override
        public void showWbAuthReject(String errMsg) {
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "WBAuthRejectFragmentTag";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new MessageDialogFragment.Builder()
                    .title(getString(R.string.wb_streamer_err_title))
                    .message(getString(R.string.wb_streamer_not_support_text))
                    .canceledOnTouchOutside(true)
                    .cancelable(true)
                    .build();


            showDialog(dialogFragment, FRAGMENT_TAG);
        }

        /**
         * Uses the session.dialog MessageDialogFragment, not the imported builder class. It calls
         * show directly instead of showDialog, and a failing show is printed.
         */
        @Override
        public void showGestureToast(Bundle bundle, Message message) {
            logger.trace("");

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "SessionGestureToastDialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            // The Message is handed to the dialog instance through setMessage, not through the
            // arguments bundle.
            dialogFragment = new com.galsario.remote.session.dialog.MessageDialogFragment();
            dialogFragment.setArguments(bundle);
            ((com.galsario.remote.session.dialog.MessageDialogFragment) dialogFragment).setMessage(message);

            try {
                dialogFragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows SessionDialogFragment with the given arguments, one instance per tag.
         */
        @Override
        public void showHints(Bundle bundle) {
            logger.trace("");

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "HintsDialogFragment";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                return;
            }

            dialogFragment = new com.galsario.remote.session.dialog.SessionDialogFragment();
            dialogFragment.setArguments(bundle);

            try {
                dialogFragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * FreezeFragment is a plain fragment, not a dialog. It is added over android.R.id.content,
         * so it covers the activity's content view. An existing instance only receives new
         * arguments.
         */
        @Override
        public void showFreeze(Bundle bundle, final Message message) {
            logger.trace("");
            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "FreezeFragment";
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
            // The transaction is begun before the lookup but committed only on the add path below.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragment != null) {
                fragment.setArguments(bundle);
                return;
            }

            fragment = new FreezeFragment();
            fragmentTransaction.add(android.R.id.content, fragment, FRAGMENT_TAG);
            ((FreezeFragment) fragment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message != null) {
                        try {
                            message.sendToTarget();
                        } catch (Exception e) {
                            logger.warn("FreezeFragment onClick exception:\n", e);
                        }
                    }
                }
            });
            ((FreezeFragment) fragment).setArguments(bundle);
            try {
                fragmentTransaction.show(fragment);
                // commitAllowingStateLoss lets the overlay appear even after state is saved.
                // executePendingTransactions attaches it immediately, so an early dismissFreeze
                // can find it by tag.
                fragmentTransaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * removeDialog is used because it accepts any Fragment, whereas dismissDialog casts to
         * DialogFragment.
         */
        @Override
        public void dismissFreeze() {
            removeDialog("FreezeFragment");
        }

        /**
         * Dropped when no holder exists yet, so margins set before onSessionAdd are not
         * remembered.
         */
        @Override
        public void setSessionMargin(int gravity, int offset) {
            if (sessionHolder != null) {
                sessionHolder.setMargin(gravity, offset);
            }
        }

        /**
         * The parameter shadows the serverBean field. The bean is passed under its canonical class
         * name, the same key convention readArguments uses.
         */
        @Override
        public void startFileTransfer(ServerBean serverBean) {

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            Intent intent = new Intent(getActivity(), FileTransferActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(ServerBean.class.getCanonicalName(), serverBean);
            // CLEAR_TOP with SINGLE_TOP delivers the intent to a running FileTransferActivity
            // through onNewIntent after clearing activities above it. NEW_TASK lets it start in
            // its own task. NO_USER_ACTION keeps onUserLeaveHint from firing on the activity being
            // left.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        /**
         * Replaces rather than keeps an existing tip. removeDialog removes the old tip
         * synchronously, so the new one can be shown under the same tag.
         */
        @Override
        public void showSessionControlTip(Bundle bundle) {

            logger.trace("");

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "SessionControlTipDialog";
            DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (dialogFragment != null) {
                removeDialog(FRAGMENT_TAG);
            }

            dialogFragment = new SessionTipDialog();
            dialogFragment.setArguments(bundle);

            try {
                dialogFragment.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same replace-then-show rule as showSessionControlTip. executePendingTransactions makes
         * the new dialog findable by tag at once, so a quick second call removes it instead of
         * adding a second copy.
         */
        @Override
        public void showTipMsg(int titleRes, int tipRes) {

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            final String FRAGMENT_TAG = "tip_dialog";

            final FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment f = (DialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
            if (null != f) {
                removeDialog(FRAGMENT_TAG);
            }

            f = new MessageDialogFragment.Builder()
                    .title(getString(titleRes))
                    .message(getString(tipRes))
                    .positiveButton(getString(R.string.ok_button), null)
                    .build();

            try {
                f.show(fm, FRAGMENT_TAG);
                fm.executePendingTransactions();
            } catch (Exception e) {
                logger.error("showTipMsg exception:\n", e);
            }
        }

        /**
         * Stores the code in the outer field that onSessionRemove reads; null clears it.
         */
        @Override
        public void setExitCode(Integer exitCode) {
            sessionExitCode = exitCode;
        }

        /**
         * Saves connectOption for sosListener before the duplicate check. A second call while the
         * dialog is open still replaces the pending option, even though no new dialog appears.
         */
        @Override
        public void showOscDialog(ConnectOptionBean connectOption) {

            if (getActivity() == null) {
                logger.warn("Fragment:{} not attached to a context.", this);
                return;
            }

            pendingSosBean = connectOption;
            final Bundle bundle = new Bundle();


            final String FRAGMENT_TAG = "InputOscDialog";
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment f = (DialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
            if (null != f) {
                return;
            }

            // The error type defaults to 3. requestType 1, 2, 6 and 7 map to 2, 4, 5 and 6; any
            // other value, or null, keeps 3. Example: requestType 6 gives setErrorType(5).
            int falseTimes = 3;

            if (connectOption.requestType != null) {
                switch (connectOption.requestType) {
                    case 1:
                        falseTimes = 2;
                        break;
                    case 2:
                        falseTimes = 4;
                        break;
                    case 6:
                        falseTimes = 5;
                        break;
                    case 7:
                        falseTimes = 6;
                        break;
                }
            }

            f = new OscLoginDialog.OscLoginArgs()
                    .setCancelable(false)
                    .setErrorType(falseTimes)
                    .setServer(serverBean)
                    .build();

            ((OscLoginDialog) f).setCallback(sosListener);

            // sosListener is attached before show. executePendingTransactions then makes the
            // dialog findable by tag immediately, so the duplicate check works on a quick repeat
            // call.
            try {
                f.show(fm, FRAGMENT_TAG);
                fm.executePendingTransactions();
            } catch (Exception e) {
                logger.error("showOscDialog exception:\n", e);
            }
        }

    }


    /**
     * Wraps one inflated session item: the video layer that receives presenter views, a progress
     * bar that is kept hidden, and a name label. The outer sessionHolder field owns it;
     * onSessionRemove detaches its root view.
     */
    private class SessionHolder {
        private View rootView;
        private ProgressBar progressBar;
        private TextView nameText;
        public ViewGroup videoLayer;

        /**
         * Adds the item at index 0 of root, so it is drawn beneath children already present in
         * sessionLayout.
         */
        private SessionHolder(View view, ViewGroup root) {
            logger.trace("");
            rootView = view;
            videoLayer = view.findViewById(R.id.session_video);
            progressBar = view.findViewById(R.id.session_progress);
            progressBar.setVisibility(View.GONE);
            nameText = view.findViewById(R.id.session_text_name);

            root.addView(view, 0);
        }

        /**
         * onAdded and onRemoved both just hide the progress bar, as the constructor already does.
         */
        void onAdded() {
            logger.trace("");
            progressBar.setVisibility(View.GONE);
        }

        void onRemoved() {
            logger.trace("");
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Each video view fills the layer and is pinned to the top-left corner.
         */
        void addVideoView(View view) {
            logger.trace("");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            videoLayer.addView(view, params);
        }

        void removeVideoView(View view) {
            logger.trace("");
            videoLayer.removeView(view);
        }

        void setName(String name) {
            nameText.setText(name);
        }

        /**
         * Replaces the item's layout params, so only the newest margin applies. Example:
         * setMargin(Gravity.TOP, 120) gives topMargin 120 and bottomMargin 0, and a later BOTTOM
         * call clears that top margin. Gravity must equal TOP or BOTTOM exactly; a combined value
         * such as TOP|LEFT sets no margin.
         */
        public void setMargin(int gravity, int offset) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            switch (gravity) {
                case Gravity.TOP:
                    params.topMargin = offset;
                    break;
                case Gravity.BOTTOM:
                    params.bottomMargin = offset;
                    break;
                default:
                    break;
            }
            rootView.setLayoutParams(params);
        }
    }

    /**
     * Positive action of the quit dialog. It is only reachable after onAttach, when
     * sessionPresenter exists.
     */
    private DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            sessionPresenter.quitSession();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("{}", savedInstanceState);

        // sessionPresenter must already exist here, because readArguments calls setSessionInfo on
        // it. It is created in onAttach(Context).
        readArguments(getArguments());
    }

    /**
     * The presenter receives the attaching context and the listener. Attaching again replaces the
     * presenter with a new one.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        logger.trace("");
        sessionPresenter = new SessionPresenterImpl(activity, sessionListener);
    }


    /**
     * Restored state reaches the presenter only when the fragment is recreated, and only after
     * onViewCreated has been forwarded.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sessionPresenter.onViewCreated(getActivity());

        if (savedInstanceState != null) {
            sessionPresenter.onRestoreInstanceState(getContext(), savedInstanceState);
        }

    }

    /**
     * Presenter view teardown runs after the superclass has destroyed the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.trace("");

        sessionPresenter.onDestroyView(getActivity());

    }

    /**
     * FLAG_SECURE marks the window content as secure, so Android blocks screenshots and display on
     * non-secure screens while this window is shown.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.trace("");

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * A null bundle leaves every field unset, and setSessionInfo is not called at all.
     */
    private void readArguments(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Without this key, sessionId keeps its previous value, which is 0 on first creation.
        if (bundle.containsKey("INTENT_KEY_SESSION_ID")) {
            sessionId = bundle.getLong("INTENT_KEY_SESSION_ID", 0);
        }

        serverBean = (ServerBean) bundle.getSerializable(ServerBean.class.getCanonicalName());
        serverInfoBean = (ServerInfoBean) bundle.getSerializable(ServerInfoBean.class.getCanonicalName());

        // Passes whatever was read, including null beans, to the presenter.
        sessionPresenter.setSessionInfo(sessionId, serverBean, serverInfoBean);
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.trace("");

        // Start and resume are issued together, and onStop() undoes them in reverse, pause then
        // stop. Keep the two in step.
        sessionPresenter.onStart(getContext());

        sessionPresenter.onResume(getContext());
    }

    /**
     * The presenter's resume comes from onStart. A fragment that is started but paused therefore
     * still counts as resumed for the presenter.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.trace("");

        sessionPresenter.onPause(getContext());

        sessionPresenter.onStop(getContext());
    }

    /**
     * Likewise, the presenter's pause comes from onStop rather than here.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The handler queue is emptied before the presenter's destroy call, so no posted add or remove
     * runs against a torn-down presenter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.trace("");

        handler.removeCallbacksAndMessages(null);

        sessionPresenter.onDestroy(getContext());
    }

    /**
     * The id is saved under "mSessionId", but readArguments reads only the argument key, so on
     * recreation the id comes from the arguments again. The presenter receives the same bundle to
     * add its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.trace("");
        if (outState != null) {
            outState.putLong("mSessionId", sessionId);
        }
        sessionPresenter.onSaveInstanceState(getContext(), outState);
    }

    /**
     * Looks up sessionLayout before handing it to the presenter. onSessionAdd later inflates the
     * session item into this layout.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View sessionView = inflater.inflate(R.layout.session_layout, container, false);

        sessionLayout = sessionView.findViewById(R.id.session_layout);

        sessionPresenter.onCreateView(getContext(), sessionLayout);

        return sessionView;
    }


    /**
     * Only the orientation is forwarded to the presenter.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.trace("");
        super.onConfigurationChanged(newConfig);
        sessionPresenter.onOrientationChanged(newConfig.orientation);
    }


    /**
     * Ignored before onAttach. Otherwise it starts the presenter's session with the stored id, but
     * only while isSessionStarted reports false, so repeat calls do not restart it.
     */
    public void startSession() {
        if (sessionPresenter == null) {
            return;
        }

        if (false == sessionPresenter.isSessionStarted()) {
            sessionPresenter.startSession(sessionId);
        }
    }


    /**
     * Back on the session screen asks whether to end the session.
     */
    public void requestQuit() {
        sessionListener.showQuitDialog();
    }


    /**
     * Touch events from the activity go straight to the presenter. They are dropped before
     * onAttach.
     */
    public void dispatchMotionEvent(MotionEvent event) {
        if (sessionPresenter == null) {
            return;
        }

        sessionPresenter.dispatchMotionEvent(event);
    }


    /**
     * Shared show path: returns when detached or when the tag already exists, then shows the
     * dialog. show commits a transaction, which can throw once state is saved; such a failure is
     * printed and the dialog is dropped.
     */
    private void showDialog(final DialogFragment dialogFragment, final String FRAGMENT_TAG) {
        logger.trace("tag:{}", FRAGMENT_TAG);
        if (getActivity() == null) {
            logger.warn("Fragment:{} not attached to a context.", SessionFragment2.this);
            return;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (null != f) {
            logger.trace("tag:{} already in stack", FRAGMENT_TAG);
            return;
        }

        try {
            dialogFragment.show(fm, FRAGMENT_TAG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes the tagged dialog if present, then removes it in a new transaction if still added.
     * Every failure, including a null getActivity(), is caught and printed.
     */
    private void dismissDialog(String FRAGMENT_TAG) {
        logger.trace("tag:{}", FRAGMENT_TAG);
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(FRAGMENT_TAG);
            if (dialog != null) {
                dialog.dismiss();
                // dismiss removes the dialog asynchronously, so a dialog that is still added
                // afterwards gets an explicit removal that tolerates state loss.
                if (dialog.isAdded()) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the tagged fragment of any type and executes the removal at once. Does nothing
     * when the tag is absent; exceptions are printed.
     */
    private void removeDialog(String FRAGMENT_TAG) {
        logger.trace("tag:{}", FRAGMENT_TAG);
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);
            // A transaction is begun on every call but committed only when the tag is found.
            FragmentTransaction fTransaction = fm.beginTransaction();
            if (fragment != null) {
                logger.trace("remove");
                fTransaction.remove(fragment).commitAllowingStateLoss();
                // Executed immediately so callers such as showTipMsg can show a new fragment under
                // the same tag in the same call.
                fm.executePendingTransactions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
