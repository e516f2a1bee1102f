/*
 * Hosts a single sign-on page in a WebView and reports to a target fragment whether the login
 * succeeded. onCreateView reads the URL and account from the arguments, starts an action mode
 * titled with the account, configures the WebView and installs a JavaScript bridge. When a page
 * finishes loading, readLoginResult injects script that reads two meta tags and passes them back
 * through the bridge. Server certificate errors are checked against the session's key store, and a
 * certificate that fails goes to a dialog; accepting it stores the certificate and reloads the
 * page. Closing the action mode pops the fragment and reports RESULT_OK only when the recorded
 * login result is "1".
 */
package com.galsario.remote.sso2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.SessionManager;
import com.galsario.remote.dialog.SslCertAlertDialog;
import com.galsario.remote.preference.AppPreferences;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoWebViewFragment extends Fragment {
    /**
     * The nested static classes log through this same logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger("ST-SSO");
    /**
     * Last xauth-result value passed to the bridge; it stays null until a page reports.
     * dismissFragment treats only "1" as success.
     */
    private String loginResult;
    private WebView webView;
    private Snackbar snackbar;
    private AppPreferences prefs = null;
    /**
     * Name of the meta tag whose content becomes the first argument of showResult.
     */
    private final String emailMetaName = "xauth-email";
    private SessionManager session;
    /**
     * Created in onCreateView. The page and chrome clients feed it events, and each notify method
     * throws IllegalStateException if no state has been set yet.
     */
    private ProgressController progressState;
    /**
     * Set by ActionModeCallback.onCreateActionMode. Finishing it runs onDestroyActionMode, which
     * dismisses this fragment.
     */
    private ActionMode actionMode;

    /**
     * Only the page client's showSslCertDialog uses this, to forward its arguments to the
     * fragment's method of the same name.
     */
    @FunctionalInterface
    private interface CertVerifyCallback {
        void onCertificateVerifyFailed(X509Certificate[] chains, String hostname, String statusMessage);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // prefs is created here rather than in onCreate, so JsBridge and showSnackbar depend on
        // onCreateView having run.
        prefs = new AppPreferences(getContext());
        // The arguments bundle must be present with "URL" and "ACCOUNT"; without a bundle,
        // getArguments returns null and this line throws NullPointerException.
        String url = getArguments().getString("URL");
        String email = getArguments().getString("ACCOUNT");

        ActionModeCallback mActionModeCallback = new ActionModeCallback(this, email);
        ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
        // The view is inflated with no parent; the container passed in is not used.
        View root = View.inflate(getActivity(), R.layout.fragment_webview, null);

        // create state-machine
        ProgressBar progressBar = root.findViewById(R.id.progress);
        TextView messageView = root.findViewById(R.id.msg);
        progressState = new ProgressController(progressBar, messageView);

        webView = root.findViewById(R.id.ssoWebView);
        // other webView setup.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript must be on for the javascript: URLs that readLoginResult and onCertAccepted
        // load, and for the bridge to be called.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The name "local_obj" must match window.local_obj in readLoginResult and the removal in
        // onDestroyView.
        webView.addJavascriptInterface(new JsBridge(), "local_obj");
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(chromeClient);
        // The clients' callbacks run on the main thread after onCreateView returns, so the state
        // set below is in place before the first notifyPageStarted.
        webView.loadUrl(url);

        progressState.setState(new DefaultProgressState());

        // The snackbar lets the user toggle the saved "save" preference that JsBridge checks.
        showSnackbar();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LOG.trace("");
        // The clients and the bridge are detached before destroy, so the destroyed WebView sends
        // no further callbacks into this fragment.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.removeJavascriptInterface("local_obj");
        webView.destroy();
        webView = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application is assumed to be a RemoteApp. Its session manager supplies the key store
        // that the certificate checks and onCertAccepted use.
        final RemoteApp remoteApp = (RemoteApp) getActivity().getApplication();
        this.session = remoteApp.getSessionManager();
    }

    final class JsBridge {
        @JavascriptInterface
        public void showResult(String account, String result) {
            LOG.trace("showResult account:{}, result: {}", account, result);
            new Handler(Looper.getMainLooper()).post(() -> {
                loginResult = result;
                // Example: with result "1" and saving enabled, finish() leads to
                // onDestroyActionMode and then dismissFragment, which reports RESULT_OK. With
                // saving off, the result is recorded but the fragment stays open until the user
                // closes the action mode.
                if ("1".equals(loginResult) &&
                        prefs.isSaveEnabled() &&
                        actionMode != null) {
                    actionMode.finish();
                }
            });
        }
    }

    private final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LOG.trace("onPageStarted url:{}", url);

            progressState.notifyPageStarted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LOG.trace("onPageFinished url:{}", url);

            // The login result is read only when the state saw a page start before this finish.
            // The chrome client may also inject at 100% progress; a second result simply
            // overwrites loginResult.
            if (progressState.notifyPageFinished()) {
                readLoginResult(view);
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LOG.warn("error:{}", error);
            // With no activity attached, the handler gets neither proceed nor cancel, and no
            // dialog is shown.
            if (getActivity() == null) {
                return;
            }

            X509Certificate[] ssl_certificates = null;
            String hostAlias;
            try {
                // The host of the failing URL doubles as the key-store alias, both for the lookup
                // below and for storing a certificate the user accepts.
                hostAlias = new URL(error != null ? error.getUrl() : null).getHost();
            } catch (MalformedURLException e) {
                LOG.error("getHostAlias exception:\n", e);
                hostAlias = null;
            }

            String message = null;
            try {
                try {
                    // The primary error only selects the dialog message. The trust decision is
                    // made below.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_EXPIRED:
                            message = getString(R.string.ssl_certificate_expired);
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = getString(R.string.ssl_certificate_hostname_mismatch);
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = getString(R.string.ssl_certificate_not_yet_valid);
                            break;
                        // For a generic date error, the certificate's not-after date is compared
                        // with now: a date in the past gives the expired text, otherwise the
                        // not-yet-valid text.
                        case SslError.SSL_DATE_INVALID:
                            message = getString(error.getCertificate().getValidNotAfterDate().before(new Date())
                                    ? R.string.ssl_certificate_expired : R.string.ssl_certificate_not_yet_valid);
                            break;
                        default:
                            message = getString(R.string.ssl_certificate_warning);
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    LOG.error("onReceivedSslError :\n", e);
                    handler.cancel();
                    showSslCertDialog(ssl_certificates, hostAlias, null);
                    return;
                }

                try {
                    // The trust manager is built from the session key store, so only certificates
                    // it holds can pass. The first trust manager is assumed to be an
                    // X509TrustManager.
                    javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(
                            javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(session.getKeyStore());

                    javax.net.ssl.X509TrustManager x509Tm = (javax.net.ssl.X509TrustManager) tmf.getTrustManagers()[0];

                    // The chain has one element, the server certificate converted by
                    // toCertificate. It is kept in ssl_certificates so the dialog below can show
                    // it.
                    ssl_certificates = new X509Certificate[]{(X509Certificate) toCertificate(error.getCertificate())};
                    x509Tm.checkServerTrusted(ssl_certificates, "RSA");
                    // the certificate must have been accepted for this host, not for another one
                    if (!ssl_certificates[0].equals(session.getKeyStore().getCertificate(hostAlias))) {
                        throw new CertificateException("certificate not accepted for " + hostAlias);
                    }
                    // The page loads only when both the trust check and the per-host match pass.
                    handler.proceed();
                } catch (CertificateException | IllegalArgumentException e) {
                    LOG.error("onReceivedSslError :\n", e);
                    handler.cancel();
                    showSslCertDialog(ssl_certificates, hostAlias, message);
                }
            } catch (Exception e) {
                LOG.error("onReceivedSslError :\n", e);
                handler.cancel();
                showSslCertDialog(ssl_certificates, hostAlias, message);
            }
        }

        // The arguments pass unchanged through a CertVerifyCallback lambda to the fragment's
        // showSslCertDialog.
        private void showSslCertDialog(X509Certificate[] ssl_certificates, String hostAlias, String message) {
            ((CertVerifyCallback) (chains, hostname, statusMessage) ->
                    SsoWebViewFragment.this.showSslCertDialog(chains, hostname, statusMessage))
                    .onCertificateVerifyFailed(ssl_certificates, hostAlias, message);
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
            LOG.warn("request:{}", request);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The system picker offers key-chain aliases that match the request's key types,
                // issuers, host and port.
                KeyChain.choosePrivateKeyAlias(
                        getActivity(),
                        new KeyChainAliasCallback() {
                            @Override
                            public void alias(String alias) {
                                LOG.trace("alias:{}", alias);
                                // A null alias means the user picked nothing, so the request is
                                // cancelled.
                                if (alias == null) {
                                    request.cancel();
                                } else {
                                    // KeyChain lookups block, so the key and chain are loaded on a
                                    // background task, not on the main thread.
                                    CertKeyChainTask task = new CertKeyChainTask(getActivity(), request, alias);
                                    task.execute();
                                }
                            }
                        },
                        request.getKeyTypes(),
                        request.getPrincipals(),
                        request.getHost(),
                        request.getPort(),
                        null);
            } else {
                LOG.warn("Doesn't support SSL client certificate request");
            }
        }

    };

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            LOG.trace("progress: {}", newProgress);
            progressState.notifyProgress(newProgress);
            // At 100% the result is read regardless of the state machine. This covers loads where
            // onPageFinished came without onPageStarted.
            if (100 == newProgress) {
                readLoginResult(view);
            }

        }
    };

    /**
     * Shows a non-cancelable dialog with the certificate. Reject dismisses the fragment; Accept
     * stores the certificate under aliasName and reloads.
     */
    private void showSslCertDialog(X509Certificate[] ssl_certificates, final String aliasName, final String message) {
        if (getActivity() == null) {
            return;
        }
        try {
            // Avoid showing the certificate dialog more than once
            DialogFragment curfrag = (DialogFragment) getFragmentManager().findFragmentByTag("DIALOG_SSL_CERT_TAG");
            if (curfrag != null)
                return;

            DialogFragment dlg = new SslCertAlertDialog.Builder()
                    .setCancelable(false)
                    .setTitleRes(R.string.ssl_certificate_warning_title)
                    .setMessage(message)
                    .setCertificates(ssl_certificates)
                    .setNegativeRes(R.string.ssl_cert_reject)
                    .setPositiveRes(R.string.ssl_cert_accept)
                    .build();
            ((SslCertAlertDialog) dlg).setNegativeListener(
                    (dialog, which) -> onCertRejected(dialog, which));
            ((SslCertAlertDialog) dlg).setPositiveListener(
                    (dialog, which) -> onCertAccepted(aliasName, ssl_certificates, dialog, which));
            dlg.show(getFragmentManager(), "DIALOG_SSL_CERT_TAG");
            // Running the pending transaction right away registers the dialog under its tag, so a
            // second SSL error that follows at once finds it and returns.
            getFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            LOG.error("showSSLCertDialog exception:\n", e);
        }
    }

    /**
     * chain[0] is the server certificate. With a null alias nothing is stored, but the session is
     * still saved and the page reloaded.
     */
    private void onCertAccepted(String alias, X509Certificate[] chain, DialogInterface dialog, int which) {
        LOG.trace("alias:{}", alias);
        if (alias != null)
            session.addCertificate(alias, chain[0]);
        session.save();

        LOG.debug("refresh");
        // The page is reloaded twice: once through a forced JavaScript reload, then through
        // WebView.reload.
        webView.loadUrl("javascript:window.location.reload( true )");
        webView.reload();

        // A fresh state clears pageStarted and shows the progress bar and message again for the
        // reload.
        progressState.setState(new DefaultProgressState());
    }

    /**
     * Dismissing reports RESULT_CANCELED unless a result of "1" was recorded earlier.
     */
    private void onCertRejected(DialogInterface dialog, int which) {
        dismissFragment();
    }

    private void readLoginResult(WebView view) {
        LOG.trace("");
        if (view == null)
            return;

        // Builds a javascript: URL that calls the bridge with the content of the email meta tag
        // and the xauth-result meta tag. If either tag is missing, querySelector returns null and
        // the script throws, so the bridge is not called and loginResult is unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:window.local_obj.showResult(");
        sb.append("document.querySelector('meta[name=\"").append(emailMetaName).append("\"]').getAttribute('content')");
        sb.append(", ");
        sb.append("document.querySelector('meta[name=\"xauth-result\"]').getAttribute('content')");
        sb.append(");");

        view.loadUrl(sb.toString());
    }

    private void showSnackbar() {
        if (getActivity() == null) {
            return;
        }

        // Created as indefinite, then setDuration(10000) makes it hide after 10 seconds.
        snackbar = Snackbar.make(getActivity().findViewById(R.id.portal_content), "", Snackbar.LENGTH_INDEFINITE);
        snackbar.setDuration(10000);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.snacbar_layout, null);

        // The checkbox starts from the saved preference, and each tap writes the new value at
        // once; JsBridge reads it when the next result arrives.
        final CheckedTextView saveView = view.findViewById(R.id.save);
        boolean value = prefs.isSaveEnabled();
        saveView.setChecked(value);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !saveView.isChecked();
                saveView.setChecked(newValue);
                prefs.setSaveEnabled(newValue);
            }
        });
        view.findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Index 1 places the custom view after the snackbar layout's first child.
        layout.addView(view, 1, params);

        layout.setBackgroundResource(R.color.colorAccent);
        snackbar.show();
    }

    /**
     * Reports the outcome to the target fragment and pops the back stack.
     */
    private void dismissFragment() {
        LOG.trace("");
        if (getActivity() == null) {
            return;
        }

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        try {
            Fragment target = getTargetFragment();
            // Without a target fragment, nothing is reported and the back stack is not popped;
            // only the snackbar is dismissed.
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), "1".equals(loginResult) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            LOG.error("dismiss fragment exception:\n", e);
        }
    }


    /**
     * Holds the fragment weakly. If it has been collected, the callbacks do nothing except return
     * their fixed values.
     */
    private static class ActionModeCallback implements ActionMode.Callback {

        private WeakReference<SsoWebViewFragment> activityRef;

        public ActionModeCallback(SsoWebViewFragment activity, String account) {
            activityRef = new WeakReference<>(activity);
            this.account = account;
        }

        private String account = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            SsoWebViewFragment activity = activityRef.get();
            if (activity != null) {
                activity.actionMode = mode;
                mode.setTitle(account);
            }
            // Returning true lets the action mode start even when the fragment is gone.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The action mode ends either through the user or through JsBridge's finish(), and
            // both paths dismiss the fragment.
            SsoWebViewFragment activity = activityRef.get();
            if (activity != null) {
                activity.dismissFragment();
            }
        }
    }

    /**
     * Base state whose methods do nothing by default. onPageFinished2 returns whether the login
     * result should be read.
     */
    private static abstract class RefreshState {
        public void onPageStarted2(ProgressController context) {
        }

        public boolean onPageFinished2(ProgressController context) {
            return false;
        }

        public void onProgress(ProgressController context, int newProgress) {
        }

        public abstract void show(ProgressController context);
    }

    /**
     * Tracks whether a page start was seen, so that a finish only counts after a start.
     */
    private static class DefaultProgressState extends RefreshState {
        private boolean pageStarted;

        DefaultProgressState() {
            pageStarted = false;
        }

        public void show(ProgressController context) {
            ProgressBar progress = context.getProgressBar();
            TextView msg = context.getMessageView();

            progress.setVisibility(View.VISIBLE);
            // The progress bar starts at 1 and the loading message is shown.
            progress.setProgress(1);
            msg.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted2(ProgressController context) {
            super.onPageStarted2(context);
            pageStarted = true;
        }

        @Override
        public boolean onPageFinished2(ProgressController context) {
            super.onPageFinished2(context);
            ProgressBar progress = context.getProgressBar();
            TextView msg = context.getMessageView();

            // Make sure already has pageStarted
            if (pageStarted) {
                // The views are hidden and true is returned only when a start was seen first.
                progress.setVisibility(View.GONE);
                msg.setVisibility(View.GONE);
                return true;
            }

            // The page start without notification.
            LOG.warn("onPageFinished missing the PageStarted");
            return false;
        }

        @Override
        public void onProgress(ProgressController context, int newProgress) {
            super.onProgress(context, newProgress);
            ProgressBar progress = context.getProgressBar();
            TextView msg = context.getMessageView();

            progress.setVisibility(View.VISIBLE);
            progress.setProgress(newProgress);
            // The message hides once progress reaches 20. For example, 15 keeps it visible, while
            // 20 or above hides it.
            if (newProgress >= 20) {
                msg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the progress views and the current state, and forwards WebView events to that state.
     */
    private static class ProgressController {
        private final ProgressBar progressBar;
        private final TextView messageView;
        private RefreshState state;

        ProgressController(ProgressBar p, TextView msg) {
            progressBar = p;
            messageView = msg;
        }

        /**
         * The new state's show runs at once, so the views reflect it before any event arrives.
         */
        public void setState(RefreshState state) {
            this.state = state;
            state.show(this);
        }

        ProgressBar getProgressBar() {
            return progressBar;
        }

        TextView getMessageView() {
            return messageView;
        }

        final void notifyPageStarted() {
            if (state == null) {
                throw new IllegalStateException("RefreshState should not null");
            }
            state.onPageStarted2(this);
        }

        final boolean notifyPageFinished() {
            if (state == null) {
                throw new IllegalStateException("RefreshState should not null");
            }
            return state.onPageFinished2(this);
        }

        final void notifyProgress(int newProgress) {
            if (state == null) {
                throw new IllegalStateException("RefreshState should not null");
            }
            state.onProgress(this, newProgress);
        }

    }

    /**
     * From Android Q on, the X509 certificate is read directly. Earlier versions read the encoded
     * bytes stored under "x509-certificate" in the saved-state bundle and parse them as X.509.
     * Returns null if the input is null, the bytes are missing, or parsing fails.
     */
    private static Certificate toCertificate(SslCertificate sslCertificate) {
        if (sslCertificate == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return sslCertificate.getX509Certificate();
        } else {
            Bundle bundle = SslCertificate.saveState(sslCertificate);
            byte[] bytes = bundle.getByteArray("x509-certificate");
            if (bytes == null) {
                return null;
            } else {
                try {
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                } catch (CertificateException e) {
                    return null;
                }
            }
        }
    }

    /**
     * doInBackground loads the key and chain on a worker thread, and onPostExecute hands them to
     * the request on the main thread. Only the application context is kept.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static class CertKeyChainTask extends AsyncTask<Void, Void, Pair<PrivateKey, X509Certificate[]>> {
        private final ClientCertRequest request;
        private final String alias;
        private final Context context;

        CertKeyChainTask(Context context, ClientCertRequest request, String alias) {
            LOG.trace("");
            this.context = context.getApplicationContext();
            this.request = request;
            this.alias = alias;
        }

        protected Pair<PrivateKey, X509Certificate[]> loadCredentials(Void... params) {
            LOG.trace("");
            try {
                PrivateKey privateKey = KeyChain.getPrivateKey(context, alias);
                X509Certificate[] certChain = KeyChain.getCertificateChain(context, alias);
                return new Pair<>(privateKey, certChain);
            } catch (InterruptedException e) {
                LOG.trace("InterruptedException:", e);
            } catch (KeyChainException e) {
                LOG.trace("KeyChainException:", e);
            }
            return null;
        }

        protected void deliverResult(Pair<PrivateKey, X509Certificate[]> result) {
            super.onPostExecute(result);
            LOG.trace("");
            if (result != null) {
                PrivateKey privateKey = result.first;
                X509Certificate[] certChain = result.second;
                // The WebView answers the server's client-certificate request with the chosen key
                // and its chain.
                request.proceed(privateKey, certChain);
            } else {
                request.ignore();
            }
        }

        @Override
        protected Pair<PrivateKey, X509Certificate[]> doInBackground(Void... params) {
            return loadCredentials(params);
        }

        @Override
        protected void onPostExecute(Pair<PrivateKey, X509Certificate[]> pair) {
            deliverResult(pair);
        }
    }


}
