/*
 * Hosts the login portal screen: it sets up the toolbar, puts one PortalLoginFragment into the
 * portal_content container, and sends options-menu picks to settings, a help dialog, a feedback
 * email or a snackbar action. On phones it forces portrait each time it resumes. A hosted fragment
 * can take over the back key by registering a BackPressListener. restartMainActivity hands the
 * current intent's action and data to MainActivity in a fresh task. Application state held by
 * RemoteApp is cleared only when the activity is really finishing.
 */
package com.galsario.remote;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.dialog.HelpDialogFragment;
import com.galsario.remote.preference.PreferencePortalActivity;
import com.galsario.remote.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginPortalActivity extends AppCompatActivity {
  private final Logger log = LoggerFactory.getLogger("ST-Remote");
  /**
   * Set by a hosted fragment; while non-null it receives every back press instead of the default
   * handling, so calling the setter with null restores normal back behaviour.
   */
  private BackPressListener backPressListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    log.trace("");
    setContentView(R.layout.activity_portal);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(false);
    }
    // Runs on every creation; showLoginFragment looks up the tag first, so after recreation the
    // fragment restored by the FragmentManager is reused rather than stacked.
    showLoginFragment();
  }

  @Override
  protected void onResume() {
    // Only phones are locked; checking the current orientation first avoids requesting portrait
    // when it is already set, since an orientation change can recreate the activity.
    if (!ViewUtils.isTablet(LoginPortalActivity.this) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      LoginPortalActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    log.trace("");
    // isFinishing is false when the activity is only being recreated, for example on rotation, so
    // shared app state survives configuration changes and is dropped only on a real exit.
    if (isFinishing()) {
      ((RemoteApp) getApplication()).clearAppState();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    log.trace("");
  }

  public void showLoginFragment() {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

    Fragment fragment = getSupportFragmentManager().findFragmentByTag("LoginFragment");
    // The transaction is begun unconditionally but committed only when no fragment with this tag
    // exists; otherwise it is abandoned.
    if (fragment == null) {
      fragment = new PortalLoginFragment();
      transaction.replace(R.id.portal_content, fragment, "LoginFragment");
      transaction.commit();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    log.trace("");
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.portal_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    log.trace("");
    switch (item.getItemId()) {
      case R.id.menu_setting:
        Intent intent = new Intent(this, PreferencePortalActivity.class);
        startActivity(intent);
        return true;
      // Help shows the dialog and then breaks out of the switch, so the return value comes from
      // the superclass handler rather than a fixed true.
      case R.id.menu_help:
        showHelpDialog();
        break;
      case R.id.menu_contact:
        sendContactEmail();
        return true;
      // The snackbar's action button ends this activity with RESULT_OK.
      case R.id.menu_test:
        Snackbar.make(
                findViewById(R.id.toolbar),
                "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    log.trace("");
                    setResult(RESULT_OK);
                    finish();
                  }
                }).show();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void showHelpDialog() {
    DialogFragment helpDialog = new HelpDialogFragment();
    try {
      // executePendingTransactions runs the show transaction now instead of later on the main
      // thread; any exception from showing, such as after state was saved, is only printed.
      helpDialog.show(getSupportFragmentManager(), "AccountHelpDialogFragment");
      getSupportFragmentManager().executePendingTransactions();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void setBackPressListener(BackPressListener backPressListener) {
    this.backPressListener = backPressListener;
  }

  @Override
  public void onBackPressed() {
    if (backPressListener != null) {
      backPressListener.handleBack();
    } else {
      super.onBackPressed();
    }
  }

  private void sendContactEmail() {
    Locale current = Locale.getDefault();
    // Locale.US keeps the timestamp digits ASCII whatever the device language, and hyphens stand
    // in for colons in the time part; the result fills the subject template's placeholder.
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH-mm-ss", Locale.US);
    String dateString = dateFormat.format(new Date());
    String subjectSuffixForted = getString(R.string.contact_email_subject, dateString);

    // The body template receives, in order, the app title, two hard-coded build values, the
    // manufacturer, model, OS release, product, device and hardware names, then the default
    // locale's language and country codes.
    FeedbackEmailSender.sendFeedbackEmail(this,
            getString(R.string.contact_email_body,
                    getString(R.string.app_title),
                    "3.4.4.1",
                    88895,
                    Build.MANUFACTURER,
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    Build.PRODUCT,
                    Build.DEVICE,
                    Build.HARDWARE,
                    current.getLanguage(),
                    current.getCountry()),
            false,
            subjectSuffixForted);
  }

  void restartMainActivity() {
    log.trace("");
    // Copying action and data lets MainActivity act on the same request; NEW_TASK with CLEAR_TASK
    // discards this task's activities so MainActivity becomes the new root, and this instance is
    // still finished explicitly.
    Intent intent = new Intent(this, MainActivity.class);
    intent.setAction(getIntent().getAction());
    intent.setData(getIntent().getData());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  public interface BackPressListener {
    void handleBack();
  }
}
