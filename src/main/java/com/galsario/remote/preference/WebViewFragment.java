/*
 * Shows a web page in a fragment using a WebView, a progress bar and an action bar title, all
 * configured by a serializable Args object stored in the fragment's arguments. onCreateView reads
 * those Args, sets up the WebView and starts loading. The chrome client drives the progress bar,
 * and for font style 4 it re-applies a script once progress reaches 100. Unless the Args bypass
 * it, the WebView client handles TLS errors: it proceeds only when untrusted certificates are
 * allowed, the app's key store trusts the chain, and the store holds that exact certificate under
 * the host's alias. Otherwise it cancels the load and shows a certificate dialog whose negative
 * action pops the back stack.
 */
package com.galsario.remote.preference;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.SessionManager;
import com.galsario.remote.dialog.SslCertAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    /**
     * Builder-style settings. Each setter returns this so calls can chain, and newFragment stores
     * this object under the "DATA" key that getArgs reads back. title has no setter, and when set
     * it takes precedence over titleRes.
     */
    public static class Args implements Serializable {
        public String url;
        public boolean bypassSslHandler = false;
        public String title;
        public int titleRes = 0;
        public int fontStyle = 0;

        /**
         * When false, every certificate error reaching the custom client ends in the dialog. When
         * true, the error can still be accepted if the app's key store trusts the certificate and
         * holds it under the host's alias.
         */
        public boolean allowUntrustedCert;

        public Args setUrl(String url) {
            this.url = url;
            return this;
        }

        public Args setBypassSslHandler(boolean bypassSslHandler) {
            this.bypassSslHandler = bypassSslHandler;
            return this;
        }

        public Args setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Args setFontStyle(int fontStyle) {
            this.fontStyle = fontStyle;
            return this;
        }

        public Args setAllowUntrustedCert(boolean allowUntrustedCert) {
            this.allowUntrustedCert = allowUntrustedCert;
            return this;
        }

        public WebViewFragment newFragment() {
            WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();
            args.putSerializable("DATA", this);
            fragment.setArguments(args);
            return fragment;
        }

    }

    private WebView       webView;
    private ProgressBar   progressBar;

    /**
     * Returns null when the fragment has no arguments, for example when it was created without
     * newFragment.
     */
    @Nullable
    private Args getArgs() {
        Bundle args = getArguments();
        if (args != null) {
            return (Args) args.getSerializable("DATA");
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_prefs_webview, container, false);
        // Forces software rendering for the inflated view tree, including the WebView.
        root.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final Args args = getArgs();

        ProgressBar progressBar = root.findViewById(R.id.webview_progress);
        // Stays hidden until the load below starts.
        progressBar.setVisibility(View.GONE);

        WebView webView = root.findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // A plain WebViewClient keeps navigation inside this WebView; it is replaced below by the
        // TLS-handling client unless bypassSslHandler is set.
        webView.setWebViewClient(new WebViewClient());
        // font style 4 switches the page to the light font
        if (4 == args.fontStyle) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("javascript:lightFont=true;");
        }

        // With bypassSslHandler set, the plain WebViewClient's default TLS error handling applies,
        // which cancels the load.
        if (!args.bypassSslHandler) {
            webView.setWebViewClient(webViewClient);
        }
        webView.setWebChromeClient(chromeClient);

        webView.loadUrl(args.url);
        // Shows the bar at 1 straight away so it is visible before the first onProgressChanged
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // A non-null title wins; titleRes 0 means no title resource, so the action bar keeps
            // its current title.
            if (args.title != null) {
                actionBar.setTitle(args.title);
            } else if (args.titleRes != 0) {
                actionBar.setTitle(args.titleRes);
            }
        }

        // Kept in fields so the chrome client can update the bar and onDestroyView can detach the
        // clients.
        this.webView = webView;
        this.progressBar = progressBar;
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching both clients stops further callbacks into this fragment after its view is
        // gone.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView = null;
        }
    }

    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress events can arrive when no view has been created, so they are ignored then.
            if (progressBar == null) return;
            // The script in onCreateView runs before the page at args.url has loaded, so it is run
            // again on the finished page.
            if (100 == newProgress) {
                // font style 4 switches the loaded page to the light font
                Args args = getArgs();
                if (args != null && 4 == args.fontStyle) {
                    view.loadUrl("javascript:lightFont=true;");
                }
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LOG.warn("error:{}", error);

            // When detached, it returns without calling proceed or cancel on the handler.
            if (getActivity() == null) return ;

            X509Certificate[] cert = null;
            String reason = null;

            String host = null;
            try {
                // A malformed URL is logged and leaves host null, which is then passed on to the
                // dialog and key store lookup.
                URL url = new URL(error != null ? error.getUrl() : null);
                host = url.getHost();
            } catch (MalformedURLException e) {
                LOG.error("getHostAlias exception:\n", e);
            }

            // Every failure path goes through this: it cancels the pending load, then shows the
            // certificate dialog.
            CertVerifyFailedCallback callback = (certificate, host1, reason1) -> {
                handler.cancel();
                showSslCertDialog (certificate, host1, reason1);
            };

            try {
                // cert[0] is null when the certificate cannot be converted.
                Certificate certificate = toX509Certificate(error.getCertificate());
                cert = new X509Certificate[] {(X509Certificate)certificate};
                switch (error.getPrimaryError()) {
                    case SslError.SSL_DATE_INVALID:
                        // For a date error, the reason depends on notAfter. For example, a
                        // notAfter of yesterday is before now and gives "expired", and a future
                        // notAfter gives "not yet valid".
                        if (cert[0] == null) {
                            reason = getString(R.string.ssl_certificate_warning);
                        } else if (cert[0].getNotAfter().before(new Date())) {
                            reason = getString(R.string.ssl_certificate_expired);
                        } else {
                            reason = getString(R.string.ssl_certificate_not_yet_valid);
                        }
                        break;

                    case SslError.SSL_EXPIRED:
                        reason = getString(R.string.ssl_certificate_expired);
                        break;

                    case SslError.SSL_IDMISMATCH:
                        reason = getString(R.string.ssl_certificate_hostname_mismatch);
                        break;

                    case SslError.SSL_NOTYETVALID:
                        reason = getString(R.string.ssl_certificate_not_yet_valid);
                        break;

                    default:
                        reason = getString(R.string.ssl_certificate_warning);
                        break;
                }

                final Args args = getArgs();
                final boolean validCert = (cert != null);
                // cert was just assigned a new array, so validCert is true here and the check
                // reduces to args being null or allowUntrustedCert being false.
                if (args == null || (!args.allowUntrustedCert & validCert)) {
                    callback.onCertificateVerifyFailed(cert, host, reason);
                    return;
                }

                // accept the certificate only if the app's own key store trusts it
                final SessionManager sessionManager = ((RemoteApp)getActivity().getApplication()).getSessionManager();
                // Initialised with the app's key store, so checkServerTrusted passes only for
                // chains anchored in that store; otherwise it throws CertificateException, which
                // the catch turns into the dialog.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(sessionManager.getKeyStore());
                X509TrustManager x509TrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                x509TrustManager.checkServerTrusted(cert, "RSA");
                // and only for the host it was accepted for
                if (!cert[0].equals(sessionManager.getKeyStore().getCertificate(host))) {
                    // Thrown so that an alias mismatch takes the same catch path as a failed chain
                    // check.
                    throw new CertificateException("certificate not accepted for " + host);
                }
                handler.proceed();
            } catch (CertificateException | IllegalArgumentException e) {
                LOG.error("onReceivedSslError :\n", e);
                callback.onCertificateVerifyFailed(cert, host, reason);
            } catch (Exception e) {
                LOG.error("onReceivedSslError :\n", e);
                callback.onCertificateVerifyFailed(cert, host, reason);
            }
        }

        // Lets the lambda above, which resolves to this anonymous class's method, reach the
        // fragment's method.
        private void showSslCertDialog(X509Certificate[] certificate, String host, String reason) {
            WebViewFragment.this.showSslCertDialog(certificate, host, reason);
        }
    };

    private static final String SSLCERT_DIALOG_TAG = "DIALOG_SSL_CERT_TAG";
    private void showSslCertDialog(X509Certificate[] cert, String host, String reason) {
        if (getActivity() == null) return ;

        try {
            // If a dialog with this tag is already present, it is reused rather than stacked when
            // several errors arrive.
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(SSLCERT_DIALOG_TAG);
            if (dialog != null) {
                return ;
            }

            DialogFragment certDialog = new SslCertAlertDialog.Builder()
                    .setCancelable(false)
                    .setTitleRes(R.string.ssl_certificate_warning_title)
                    .setMessage(reason)
                    .setCertificates(cert)
                    .setPositiveRes(R.string.ok_button)
                    .setHideDetails(true)
                    .build();
            ((SslCertAlertDialog)certDialog).setNegativeListener((certDialogInterface, id) -> onDialogClick(certDialogInterface, id));
            certDialog.show(getFragmentManager(), SSLCERT_DIALOG_TAG);

            FragmentManager manager = getFragmentManager();
            // Commits the show at once, so a following call's findFragmentByTag already sees the
            // dialog.
            manager.executePendingTransactions();
        } catch (Exception e) {
            LOG.error("showSSLCertDialog exception:\n", e);
        }
    }

    /**
     * Closes the dialog and leaves the page by popping the activity's back stack.
     */
    private void onDialogClick(DialogInterface dialogInterface, int id) {
        dialogInterface.dismiss();
        goBack();
    }

    @FunctionalInterface
    private interface CertVerifyFailedCallback {
        void onCertificateVerifyFailed(X509Certificate[] certificate, String host, String reason);
    }

    private void goBack() {
        LOG.trace("");

        if (getActivity() == null) {
            return;
        }

        FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.popBackStack();
    }

    @Nullable
    private static Certificate toX509Certificate (SslCertificate cert) {
        if (cert == null) {
            return null;
        }

        // From Android Q the platform exposes the X509Certificate directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return cert.getX509Certificate();
        }
        // On older versions the DER bytes are read from the saved state bundle and parsed as
        // X.509.
        Bundle bundle = SslCertificate.saveState(cert);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        }
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
        }
        catch (CertificateException e) {
            return null;
        }
    }
}
