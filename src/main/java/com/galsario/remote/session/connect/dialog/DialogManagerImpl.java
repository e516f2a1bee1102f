package com.galsario.remote.session.connect.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.ActionCallback;
import com.galsario.remote.ProxyAuthDialogFragment;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.dialog.MessageDialogFragment;
import com.galsario.remote.dialog.OscLoginDialog;
import com.galsario.remote.dialog.PasswordDialog;
import com.galsario.remote.dialog.PersonalCodeDialog;
import com.galsario.remote.dialog.ProgressDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the connect dialogs on the provider's activity, one per tag. Answers go to the
 * ActionCallback: cancel (connecting, failure and credential dialogs), the entered credentials,
 * or sign-out (account failure). The proxy dialog's answer goes to the ResultListener.
 */
public class DialogManagerImpl implements DialogManager {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    private static final String TAG_PROGRESS = "DIALOG_CONNECTION_PROGRESS_TAG";
    private static final String TAG_FAILURE = "DIALOG_CONNECTION_FAILURE_TAG";
    private static final String TAG_ACCOUNT = "DIALOG_ACCOUNT_FAILURE_TAG";
    private static final String TAG_PROXY = "DIALOG_PROXY_AUTH_TAG";
    private static final String TAG_PASSWORD = "DIALOG_PASSWORD_TAG";
    private static final String TAG_OSC = "DIALOG_OSC_LOGIN_TAG";
    private static final String TAG_CODE = "DIALOG_PERSONAL_CODE_TAG";
    private static final String[] TAGS = {TAG_PROGRESS, TAG_FAILURE, TAG_ACCOUNT, TAG_PROXY, TAG_PASSWORD, TAG_OSC, TAG_CODE};

    /**
     * Told which button closed a dialog that has no ActionCallback answer.
     */
    public interface ResultListener {
        void onDialogResult(int which, long taskId);
    }

    private final ContextProvider contextProvider;
    private final ActionCallback callback;
    private ResultListener resultListener;

    public DialogManagerImpl(ContextProvider contextProvider, ActionCallback callback) {
        this.contextProvider = contextProvider;
        this.callback = callback;
    }

    @Override
    public void showConnectingDialog(String title, String message, String negativeButton, long builderId) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(TAG_PROGRESS);
        // A dialog already showing only takes the new message.
        if (shown instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) shown).setMessage(message);
            return;
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("NegativeButton", negativeButton != null ? negativeButton : activity.getString(R.string.cancel_button));
        args.putLong("id", builderId);
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.setCallback(callback);
        show(activity, dialog, TAG_PROGRESS);
    }

    @Override
    public void dismissDialog(String tag) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    @Override
    public void dismissAll() {
        for (String tag : TAGS) {
            dismissDialog(tag);
        }
    }

    @Override
    public void showFailureDialog(String title, String message, long builderId) {
        showMessage(title, message, builderId);
    }

    @Override
    public void showErrorDialog(String title, String message, long builderId) {
        showMessage(title, message, builderId);
    }

    private void showMessage(String title, String message, final long builderId) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .title(title)
                .message(message)
                .positiveButton(activity.getString(R.string.ok_button), cancelListener(builderId))
                .cancelable(false)
                .build();
        dialog.getArguments().putLong("builderId", builderId);
        show(activity, dialog, TAG_FAILURE);
    }

    private DialogInterface.OnClickListener cancelListener(final long builderId) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onAction(builderId);
            }
        };
    }

    private final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.onAction();
        }
    };

    @Override
    public void showFailure(String message) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        MessageDialogFragment dialog = new MessageDialogFragment.Builder()
                .title(activity.getString(R.string.connect_failed))
                .message(message != null ? message : activity.getString(R.string.connect_failed_sign_in_again))
                .positiveButton(activity.getString(R.string.ok_button), logoutListener)
                .cancelable(false)
                .build();
        show(activity, dialog, TAG_ACCOUNT);
    }

    @Override
    public void showFailureResource(String message, int resId) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        String text = TextUtils.isEmpty(message) ? activity.getString(resId) : message;
        Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProxyAuthDialog(final long builderId) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        ProxyAuthDialogFragment dialog = new ProxyAuthDialogFragment();
        Bundle args = new Bundle();
        args.putLong("builderId", builderId);
        dialog.setArguments(args);
        dialog.setClickListener(proxyListener(builderId));
        show(activity, dialog, TAG_PROXY);
    }

    private DialogInterface.OnClickListener proxyListener(final long builderId) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (resultListener != null) {
                    resultListener.onDialogResult(which, builderId);
                }
            }
        };
    }

    @Override
    public void showPasswordDialog(Bundle args) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        PasswordDialog dialog = new PasswordDialog();
        dialog.setArguments(args);
        dialog.setCallback(callback);
        show(activity, dialog, TAG_PASSWORD);
    }

    @Override
    public void showHintDialog(Bundle args) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        OscLoginDialog dialog = new OscLoginDialog.OscLoginArgs()
                .setServer((ServerBean) args.getSerializable(ServerBean.class.getSimpleName()))
                .setServerId(args.getLong("builderId"))
                .setErrorType(args.getInt("hintType", -1))
                .build();
        dialog.setCallback(callback);
        show(activity, dialog, TAG_OSC);
    }

    @Override
    public void showConfirmDialog(Bundle args) {
        FragmentActivity activity = contextProvider.getActivity();
        if (activity == null) {
            return;
        }
        PersonalCodeDialog dialog = new PersonalCodeDialog();
        dialog.setArguments(args);
        dialog.setListener(callback);
        show(activity, dialog, TAG_CODE);
    }

    @Override
    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    @Override
    public void restoreState(Bundle savedState) {
        FragmentActivity activity = contextProvider.getActivity();
        if (savedState == null || activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG_PROGRESS);
        if (fragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) fragment).setCallback(callback);
        }
        fragment = fm.findFragmentByTag(TAG_FAILURE);
        if (fragment instanceof MessageDialogFragment && fragment.getArguments() != null) {
            ((MessageDialogFragment) fragment).setPositiveListener(cancelListener(fragment.getArguments().getLong("builderId")));
        }
        fragment = fm.findFragmentByTag(TAG_ACCOUNT);
        if (fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment) fragment).setPositiveListener(logoutListener);
        }
        fragment = fm.findFragmentByTag(TAG_PROXY);
        if (fragment instanceof ProxyAuthDialogFragment && fragment.getArguments() != null) {
            ((ProxyAuthDialogFragment) fragment).setClickListener(proxyListener(fragment.getArguments().getLong("builderId")));
        }
        fragment = fm.findFragmentByTag(TAG_PASSWORD);
        if (fragment instanceof PasswordDialog) {
            ((PasswordDialog) fragment).setCallback(callback);
        }
        fragment = fm.findFragmentByTag(TAG_OSC);
        if (fragment instanceof OscLoginDialog) {
            ((OscLoginDialog) fragment).setCallback(callback);
        }
        fragment = fm.findFragmentByTag(TAG_CODE);
        if (fragment instanceof PersonalCodeDialog) {
            ((PersonalCodeDialog) fragment).setListener(callback);
        }
    }

    private void show(FragmentActivity activity, DialogFragment dialog, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.findFragmentByTag(tag) != null) {
            logger.trace("tag:{} already shown", tag);
            return;
        }
        try {
            // Shown at once, so a second call for the same tag finds this one.
            dialog.showNow(fm, tag);
        } catch (Exception e) {
            logger.warn("show dialog {} exception:\n", tag, e);
        }
    }
}
