/*
 * Warns about an SSL certificate problem and lets the user inspect the certificate chain. Settings
 * are collected in the nested Serializable Builder, whose build() stores it under "DATA" in the
 * arguments; onCreate and onCreateDialog read it back for cancelability, title, buttons and
 * message. When certificates are present, a details link shows a spinner of the chain, and picking
 * an entry fills in the subject, serial number, issuer, dates and SHA-256 and SHA-1 fingerprints.
 * Both buttons route to this fragment's onClick, which forwards to listeners set from outside.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.galsario.remote.binding.CertDetailBinding;
import com.galsario.remote.utils.ViewUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslCertAlertDialog extends androidx.fragment.app.DialogFragment implements DialogInterface.OnClickListener {
    private final Logger logger = LoggerFactory.getLogger("ST-SSLCertAlertDialog");
    /**
     * The listeners are plain fields and are not stored in the arguments, so they must be set on
     * each instance. Without them a button click does nothing beyond closing the dialog.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private CertDetailBinding binding;

    public void setNegativeListener(DialogInterface.OnClickListener l) {
        negativeListener = l;
    }

    public void setPositiveListener(DialogInterface.OnClickListener l) {
        positiveListener = l;
    }

    /**
     * Returns null when there are no arguments or no "DATA" entry.
     */
    private Builder getArgs() {
        Bundle bundle = getArguments();
        Builder args = null;
        if (bundle != null) {
            args = (Builder) bundle.getSerializable("DATA");
        }
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View contentView = getActivity().getLayoutInflater().inflate(com.galsario.enterprise.CACHATTO2.R.layout.ssl_cert_dialog, null);
        binding = CertDetailBinding.bind(contentView);

        // args is used below without a null check, so the fragment must be made through
        // Builder.build().
        Builder args = getArgs();
        bindArgs(contentView, args);

        androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setCancelable(args.cancelable);

        // Explicit text wins over a resource id, and a resource id of 0 means unset. With neither,
        // no title is set.
        if (args.titleText != null) {
            ad.setTitle(args.titleText);
        } else if (args.titleRes != 0) {
            ad.setTitle(args.titleRes);
        }

        // A button is added only when its text or resource id is present, and both buttons use
        // this fragment as their click handler.
        if (args.negativeText != null) {
            ad.setNegativeButton(args.negativeText, SslCertAlertDialog.this);
        } else if (args.negativeRes != 0){
            ad.setNegativeButton(args.negativeRes, SslCertAlertDialog.this);
        }

        if (args.positiveText != null) {
            ad.setPositiveButton(args.positiveText, SslCertAlertDialog.this);
        } else if (args.positiveRes != 0){
            ad.setPositiveButton(args.positiveRes, SslCertAlertDialog.this);
        }

        Dialog dialog = ad.create();
        ((androidx.appcompat.app.AlertDialog)dialog).setCanceledOnTouchOutside(args.canceledOnTouchOutside);
        return dialog;
    }

    /**
     * DialogFragment applies its own cancelable flag to the dialog and overrides the builder's
     * value, so the Builder's setting is copied here as well. A missing Builder leaves the
     * default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Builder args = getArgs();
        if (args != null) {
            setCancelable(args.cancelable);
        }
    }

    /**
     * Only the negative and positive buttons are forwarded; any other button is ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, which);
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, which);
                }
                break;
        }
    }

    /**
     * Serializable so it can travel in a Bundle, which means the certificate array is serialized
     * along with it. Unset resource ids stay 0 and unset texts stay null.
     */
    public static class Builder implements Serializable {
        private String titleText;
        private int titleRes;

        private String message;

        private String positiveText;
        private int positiveRes;

        private String negativeText;
        private int negativeRes;

        private boolean cancelable;
        private boolean canceledOnTouchOutside;
        private X509Certificate[] certificates;
        private boolean hideDetails;

        public Builder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveRes(int positiveRes) {
            this.positiveRes = positiveRes;
            return this;
        }

        public Builder setNegativeRes(int negativeRes) {
            this.negativeRes = negativeRes;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCertificates(X509Certificate[] certificates) {
            this.certificates = certificates;
            return this;
        }

        public Builder setHideDetails(boolean hideDetails) {
            this.hideDetails = hideDetails;
            return this;
        }

        public SslCertAlertDialog build() {
            SslCertAlertDialog dialog = new SslCertAlertDialog();
            Bundle args = new Bundle();
            args.putSerializable("DATA", this);
            dialog.setArguments(args);
            return dialog;
        }
    }

    /**
     * hideDetails controls only the ignore text. The message is set only when non-empty. With no
     * certificates the details link is hidden and nothing else is bound. Otherwise the link, when
     * tapped, reveals the detail layout and spinner and hides itself, and the first certificate's
     * fields are filled in right away.
     */
    private void bindArgs(View contentView, Builder args) {
        binding.ignoreText.setVisibility(args.hideDetails ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(args.message)) {
            binding.errorText.setText(args.message);
        }
        if (args.certificates == null || args.certificates.length == 0) {
            binding.showDetailText.setVisibility(View.GONE);
            return;
        }
        binding.showDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.detailLayout.setVisibility(View.VISIBLE);
                binding.certSpinner.setVisibility(View.VISIBLE);
                binding.showDetailText.setVisibility(View.GONE);
            }
        });
        ViewUtils.styleAsLink(binding.showDetailText);
        showChain(args.certificates);
        showCertificate(args.certificates[0]);
    }

    /**
     * Adds one spinner entry per certificate in chain order, so a spinner position is also an
     * index into chain, as the selection listener relies on.
     */
    private void showChain(X509Certificate[] chain) {
        List<String> chainList = new ArrayList<>();
        for (X509Certificate element : chain) {
            SslCertificate x=new SslCertificate(element);
            // Falls back to the full subject name when the common name is empty.
            if (!TextUtils.isEmpty(x.getIssuedTo().getCName())) {
                chainList.add(x.getIssuedTo().getCName());
            } else {
                chainList.add(x.getIssuedTo().getUName());
            }
        }
        ArrayAdapter<String> sslChainAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, chainList);
        sslChainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.certSpinner.setAdapter(sslChainAdapter);

        binding.certSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                X509Certificate selected = chain[position];
                showCertificate(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void showCertificate(X509Certificate certificate) {
        SslCertificate x = new SslCertificate(certificate);
        String issueToCName = x.getIssuedTo().getCName();
        // BigInteger.toByteArray gives two's-complement bytes, so a serial with its high bit set
        // gains a leading zero byte. For example, 255 becomes bytes 00 FF and is shown as "00:FF".
        String serialNumber = toHex(certificate.getSerialNumber().toByteArray(), ':');
        String issuedBy = x.getIssuedBy().getCName();
        // The date uses day/month/year order with the default locale and time zone.
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd/MM/yyyy");
        String issuedOn = simpleDateFormat2.format(x.getValidNotBeforeDate());
        String expiresOn = simpleDateFormat2.format(x.getValidNotAfterDate());
        String fingerprintSHA256 = fingerprint(certificate, "SHA256");
        String fingerprintSHA1 = fingerprint(certificate, "SHA1");

        binding.issuedToText.setText(issueToCName);
        binding.serialNumberText.setText(serialNumber);
        binding.issuedByText.setText(issuedBy);
        binding.issuedOnText.setText(issuedOn);
        binding.expiresOnText.setText(expiresOn);
        binding.fingerprintSha256Text.setText(fingerprintSHA256);
        binding.fingerprintSha1Text.setText(fingerprintSHA1);
    }

    /**
     * Gives two uppercase hex digits per byte, with the separator only between bytes. For example,
     * {0x0A, (byte) 0xFF} with ':' gives "0A:FF", and an empty array gives "".
     */
    private static String toHex(final byte[] array, char ch) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(String.format("%02X", array[i]));
            if(i != (array.length - 1))sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Hashes the certificate's encoded bytes with the named digest and shows them as
     * space-separated hex. A null certificate, an encoding failure or an algorithm name the
     * provider does not know gives "".
     */
    private static String fingerprint(final X509Certificate x509cert, final String algorithm) {
        if (x509cert == null) {
            return "";
        }
        try {
            final byte[] enc = x509cert.getEncoded();
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            return toHex(md.digest(enc), ' ');
        } catch (CertificateEncodingException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }
}
