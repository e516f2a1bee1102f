/*
 * Opens an email to the app's support address with a subject, a body holding device and app
 * details, and every file in the log directory attached as content URIs. sendFeedbackEmail tries
 * three intents in turn, each built by buildEmailIntent, and shows a toast if none can start. The
 * application context must implement AppInfoProvider, since the app name, support email, log
 * directory and account all come from it.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galsario.enterprise.CACHATTO2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper functions for sending feedback email with the log files attached.
 */
public class FeedbackEmailSender {
    private final static Logger LOGGER = LoggerFactory.getLogger("ST-Main");

    /**
     * @param srcActivity       background activity
     * @param body              expect email body text
     * @param appendDefaultBody if true body will append contact_mail_default_body above the expected body text
     * @param subject           if both null and empty use appname + contact_mail_title instead
     */

    public static void sendFeedbackEmail(Activity srcActivity, String body, boolean appendDefaultBody, String subject) {
        Intent intent;
        // First attempt: ACTION_SEND_MULTIPLE with the rfc822 type, shown through a chooser titled
        // with send_log_text.
        try {
            intent = buildEmailIntent(srcActivity, Intent.ACTION_SEND_MULTIPLE, body, appendDefaultBody, subject);
            intent.setType("message/rfc822");
            srcActivity.startActivity(Intent.createChooser(intent, srcActivity.getString(R.string.send_log_text)));
        } catch (Exception e) {
            LOGGER.warn("will try ACTION_SEND_MULTIPLE\n", e.toString());
            // Second attempt: ACTION_SEND aimed at a mailto URI of the support address and started
            // directly, without a chooser; buildEmailIntent still adds the attachment list.
            try {
                intent = buildEmailIntent(srcActivity, Intent.ACTION_SEND, body, appendDefaultBody, subject);
                intent.setDataAndType(Uri.parse("mailto:" + ((AppInfoProvider) srcActivity.getApplicationContext()).getSupportEmail()), "message/rfc822");
                srcActivity.startActivity(intent);
            } catch (Exception f) {
                LOGGER.warn("both ACTION_SEND_MULTIPLE and ACTION_SEND are failed", f);
                try {
                    // Third attempt: ACTION_SENDTO with only mailto data and no type.
                    intent = buildEmailIntent(srcActivity, Intent.ACTION_SENDTO, body, appendDefaultBody, subject);
                    intent.setData(Uri.parse("mailto:" + ((AppInfoProvider) srcActivity.getApplicationContext()).getSupportEmail()));
                    srcActivity.startActivity(intent);
                } catch (Exception g) {
                    LOGGER.warn("ACTION_SEND_MULTIPLE ACTION_SENDTO and ACTION_SEND are failed", g);
                    // All three start calls threw, so the user only sees this toast.
                    Toast.makeText(srcActivity, R.string.app_not_avaliable, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static Intent buildEmailIntent(Context ctx, String action, String body, boolean appendDefaultBody, String subject) {
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("Must provide valid action");
        }
        final String appName = ((AppInfoProvider) ctx.getApplicationContext()).getAppName();
        // A null or empty subject becomes contact_mail_title formatted with the app name.
        final String mailSubject = TextUtils.isEmpty(subject) ? String.format(ctx.getResources().getString(R.string.contact_mail_title), appName) : subject;
        Intent intent = new Intent(action);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{((AppInfoProvider) ctx.getApplicationContext()).getSupportEmail()});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);

        // A non-empty body with appendDefaultBody gets the default body, two newlines, then the
        // body. A non-empty body without the flag is used as is. An empty or null body is replaced
        // by the default body whatever the flag. For example, "crash on login" with the flag
        // becomes the default body, a blank line, then "crash on login".
        if (!TextUtils.isEmpty(body) && appendDefaultBody) {
            body = FeedbackEmailSender.buildDefaultBody(ctx) + "\n\n" + body;
        } else {
            body = TextUtils.isEmpty(body) ? "" : body;
        }
        intent.putExtra(android.content.Intent.EXTRA_TEXT, TextUtils.isEmpty(body) ? FeedbackEmailSender.buildDefaultBody(ctx) : body);

        // LogFiles
        File log_dir = ((AppInfoProvider) ctx.getApplicationContext()).getLogDirectory();
        // Attachments are added only when the log directory exists and lists at least one entry;
        // subdirectories are skipped, so only regular files at the top level are sent.
        if (log_dir != null && log_dir.exists() && log_dir.isDirectory() && log_dir.listFiles().length > 0) {
            ArrayList<Uri> extra_Uri = new ArrayList<Uri>();
            File[] files = log_dir.listFiles();
            for (File e : files) {
                if (e != null && e.isFile()) {
                    // The authority is the package name plus ".provider"; FileProvider requires it
                    // to match a provider declared for the app.
                    Uri u1 = FileProvider.getUriForFile(ctx.getApplicationContext(), ctx.getApplicationInfo().packageName + ".provider", e);
                    extra_Uri.add(u1);
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, extra_Uri);
        }
        // Lets the receiving mail app read the content URIs in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Builds the default body: template lines from resources, then, between two dashed separators,
     * the account email, app version, device, language and country.
     */
    private static String buildDefaultBody(Context c) {
        String body = "";
        body += c.getString(R.string.contact_mail_default_body) + "\n";
        body += c.getString(R.string.contact_mail_default_body_streamer_os) + "\n";
        body += c.getString(R.string.contact_mail_default_body_streamer_version) + "\n\n\n";
        body += c.getString(R.string.contact_mail_default_body_description) + "\n\n\n";
        body += "----------------------------------------------" + "\n";

        String spid = "";
        AppInfoProvider provider = (AppInfoProvider) c.getApplicationContext();
        AccountItem item = provider.getAccountInfo();
        // A null account item throws here and is caught, leaving the email field empty.
        try {
            if (null != item.email) {
                spid = item.email;
            }
        } catch (Exception e) {
            // do nothing
        }
        String spid_str = String.format(c.getString(R.string.contact_mail_default_body_spid), spid);
        body += spid_str + "\n";

        // This placeholder stays if the package lookup fails; otherwise it becomes, for example,
        // "AppName v1.2 r34" from versionName and versionCode.
        String client_version = "*e.g. Galsario  v*.*.*.*";
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            c.getPackageManager().getApplicationInfo(c.getPackageName(), 0);
            client_version = String.format("%1$s v%2$s r%3$s", ((AppInfoProvider) c.getApplicationContext()).getAppName(), pi.versionName, pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        client_version = String.format(c.getString(R.string.contact_mail_default_body_client_version), client_version);
        body += client_version + "\n";

        String client_device = Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + " " + Build.PRODUCT + " (" + Build.DEVICE + " - " + Build.HARDWARE + ")";
        client_device = String.format(c.getString(R.string.contact_mail_default_body_client_device), client_device);
        body += client_device + "\n";

        String language = Locale.getDefault().getLanguage();
        String language_str = String.format(c.getString(R.string.contact_mail_default_body_language), language);
        body += language_str + "\n";

        // Country comes from the resource configuration locale, while the language above comes
        // from Locale.getDefault(), so the two can differ.
        String location = c.getResources().getConfiguration().locale.getDisplayCountry();
        String location_str = String.format(c.getString(R.string.contact_mail_default_body_location), location);
        body += location_str + "\n";
        body += "----------------------------------------------" + "\n";
        return body;
    }
}
