/*
 * Shows a feedback form with four rating radio groups and a free-text field. On send it reports
 * the chosen ratings to tracking and composes a feedback email with account, app version, device
 * and language details. The radio listeners write rating strings into fields that the send handler
 * reads, so the email and the tracking report carry whatever was last checked. The fragment runs
 * inside a support action mode started in onCreateView: the callback hands the mode back, and
 * finishing that mode after sending hides the keyboard and removes the fragment. An underlined
 * link opens a dialog that can send the user to a beta opt-in page in a browser.
 */
package com.galsario.remote;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.TrackingHub;
import com.galsario.remote.tracking.FeedbackForm;
import com.galsario.remote.tracking.TrackingReporter;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Remote");
    /**
     * Ratings start empty and only overallLevel gets a default in onCreateView. A group the user
     * never touches is therefore sent as an empty string in both the email and the tracking form.
     */
    private String overallLevel = "";
    private String uiLevel = "";
    private String videoQualityLevel = "";
    private String remoteControlLevel = "";
    /**
     * Assigned by the callback's onCreateActionMode and finished after sending. It stays null if
     * that callback found no fragment.
     */
    private androidx.appcompat.view.ActionMode actionMode;
    /**
     * The fragment holds its callback strongly, while the callback holds the fragment only weakly.
     * The callback therefore cannot keep a destroyed fragment alive.
     */
    private FeedbackActionModeCallback actionModeCallback;

    private RadioGroup overallRadioGroup;
    private RadioGroup uiRadioGroup;
    private RadioGroup remoteControlRadioGroup;
    private RadioGroup videoQualityRadioGroup;
    private TextView useBetaText;
    private EditText moreInput;
    private Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root element's layout attributes are not resolved
        // against the container.
        final View rootView = inflater.inflate(R.layout.feedback_layout, null);
        moreInput = (EditText) rootView.findViewById(R.id.more_input);
        sendButton = (Button) rootView.findViewById(R.id.send);
        overallRadioGroup = (RadioGroup) rootView.findViewById(R.id.ol_radiogroup);
        uiRadioGroup = (RadioGroup) rootView.findViewById(R.id.ui_radiogroup);
        videoQualityRadioGroup = (RadioGroup) rootView.findViewById(R.id.vq_radiogroup);
        remoteControlRadioGroup = (RadioGroup) rootView.findViewById(R.id.rc_radiogroup);
        useBetaText = (TextView) rootView.findViewById(R.id.use_beta);
        // Listeners are attached only after every view has been found, since setupListeners
        // dereferences each of them.
        setupListeners();
        // ORs the underline flag into the existing paint flags, so the text keeps its other flags
        // and reads as a link.
        useBetaText.setPaintFlags(useBetaText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // setBackground exists only from API 16, so on older devices the button keeps the
        // background from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sendButton.setBackground(new ColorDrawable(getResources().getColor(R.color.login_button_disable_background_color)));
        }
        // actionMode stays null until the callback's onCreateActionMode() hands the mode to this
        // fragment.
        actionModeCallback = new FeedbackActionModeCallback(this);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        // Defaults the overall rating to the good value, so sending without touching the overall
        // group still reports one.
        overallLevel = FeedbackFragment.SatisfactionLevel.GOOD_LEVEL.value;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            sendButton.setBackground(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
        }
        return rootView;
    }

    private void setupListeners() {
        // Each listener maps the checked button id to a level string. Any other id, such as -1
        // when a group is cleared, leaves the previous value in place.
        overallRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.ol_good:
                        overallLevel = SatisfactionLevel.GOOD_LEVEL.value;
                        break;
                    case R.id.ol_fair:
                        overallLevel = SatisfactionLevel.FAIR_LEVEL.value;
                        break;
                    case R.id.ol_not_good:
                        overallLevel = SatisfactionLevel.BAD_LEVEL.value;
                        break;
                }
            }
        });
        uiRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.ui_good:
                        uiLevel = SatisfactionLevel.GOOD_LEVEL.value;
                        break;
                    case R.id.ui_fair:
                        uiLevel = SatisfactionLevel.FAIR_LEVEL.value;
                        break;
                    case R.id.ui_not_good:
                        uiLevel = SatisfactionLevel.BAD_LEVEL.value;
                        break;
                }
            }
        });
        remoteControlRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rc_good:
                        remoteControlLevel = SatisfactionLevel.GOOD_LEVEL.value;
                        break;
                    case R.id.rc_fair:
                        remoteControlLevel = SatisfactionLevel.FAIR_LEVEL.value;
                        break;
                    case R.id.rc_not_good:
                        remoteControlLevel = SatisfactionLevel.BAD_LEVEL.value;
                        break;
                }
            }
        });
        videoQualityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.vq_good:
                        videoQualityLevel = SatisfactionLevel.GOOD_LEVEL.value;
                        break;
                    case R.id.vq_fair:
                        videoQualityLevel = SatisfactionLevel.FAIR_LEVEL.value;
                        break;
                    case R.id.vq_not_good:
                        videoQualityLevel = SatisfactionLevel.BAD_LEVEL.value;
                        break;
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tracking report is sent with the four raw level strings before the email
                // body is built and handed to the sender.
                FeedbackForm form = new FeedbackForm();
                form.setOverallLevel(overallLevel);
                form.setUiLevel(uiLevel);
                form.setVideoQualityLevel(videoQualityLevel);
                form.setRemoteControlLevel(remoteControlLevel);
                new TrackingReporter().reportFeedback(TrackingHub.CasTrackingManager.getInstance(), form);

                String subject = getString(R.string.feedback_subject);
                StringBuilder builder = new StringBuilder();

                // Any failure reading the account, such as an unexpected application type or
                // missing account info, leaves the address empty. A null email is also turned into
                // an empty string, so the format prints nothing instead of "null".
                String nameEmail = "";
                try {
                    nameEmail = ((RemoteApp) getContext().getApplicationContext()).getAccountInfo().email;
                } catch (Exception e) {

                }
                if (null == nameEmail) {
                    nameEmail = "";
                }

                builder.append(String.format(getString(R.string.contact_mail_default_body_spid), nameEmail));
                builder.append("\n");


                // Placeholder text that stays in the body if the package lookup throws
                // NameNotFoundException.
                String versionName = "*e.g. ExampleApp  v*.*.*.*";
                try {
                    final PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                    versionName = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                builder.append(String.format(getString(R.string.contact_mail_default_body_client_version), versionName));
                builder.append("\n");


                // Builds one line of the form "MANUFACTURER MODEL/RELEASE PRODUCT (DEVICE -
                // HARDWARE)" from the Build constants.
                String deviceStr = Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + " " + Build.PRODUCT + " (" + Build.DEVICE + " - " + Build.HARDWARE + ")";
                builder.append(String.format(getString(R.string.contact_mail_default_body_client_device), deviceStr));
                builder.append("\n");
                // Only the language code of the default locale is sent, for example "en", without
                // the country.
                builder.append(String.format(getString(R.string.contact_mail_default_body_language), Locale.getDefault().getLanguage()));
                builder.append("\n");

                // The separator splits the environment details above from the four ratings and the
                // user's text below.
                builder.append("---------------------------------------------");
                builder.append("\n");
                builder.append(String.format(getString(R.string.overall_satisfaction_level), overallLevel));
                builder.append("\n");
                builder.append(String.format(getString(R.string.ui_satisfaction_level), uiLevel));
                builder.append("\n");
                builder.append(String.format(getString(R.string.video_quality_satisfaction_level), videoQualityLevel));
                builder.append("\n");
                builder.append(String.format(getString(R.string.remote_control_satisfaction_level), remoteControlLevel));
                builder.append("\n");
                builder.append(getString(R.string.contact_mail_default_body_detail));
                builder.append("\n");

                // The free text goes last, after the detail heading, and is left out when the
                // field is empty.
                if (!TextUtils.isEmpty(moreInput.getText().toString())) {
                    builder.append(moreInput.getText().toString());
                }

                // The body is plain text with newline separators. The false flag and the subject
                // are passed through to the sender unchanged.
                FeedbackEmailSender.sendFeedbackEmail(getActivity(),
                        builder.toString(),
                        false,
                        subject);

                // actionMode is null when the callback never got a mode, and then the fragment
                // stays after sending. Otherwise ending the mode runs the callback's onDestroyActionMode(),
                // which removes this fragment.
                if(null != actionMode){
                    actionMode.finish();
                }
            }
        });

        useBetaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is built on the host activity with the app's alert theme. The
                // negative button only dismisses it.
                new AlertDialog.Builder(getActivity(), R.style.alertDialogTheme)
                        .setTitle(getString(R.string.beta_title))
                        .setMessage(getString(R.string.beta_desc))
                        .setPositiveButton(getString(R.string.beta_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.opt_in_link)));
                                // NO_HISTORY keeps the opened page out of the back stack once the
                                // user leaves it. NO_USER_ACTION suppresses the user-leaving
                                // callback on the current activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    LOG.error("Make sure there is at least one Browser app which handles the intent you are calling, exception:\n", e);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.beta_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .create().show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the fragment's reference to its callback before the base class tears the
        // fragment down.
        actionModeCallback = null;
        super.onDestroy();
    }

    /**
     * Static, holding only a weak reference, so the action mode the activity keeps does not pin
     * this fragment.
     */
    private static class FeedbackActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {
        private WeakReference<FeedbackFragment> fragmentRef;

        public FeedbackActionModeCallback(FeedbackFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // If the fragment is already gone, the mode still starts because the method returns
            // true, but it is left untitled and unrecorded.
            final FeedbackFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.actionMode = mode;
                mode.setTitle(R.string.feedback_name);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Nothing changes when the mode is prepared, so it returns false to signal no menu
            // update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            // The mode has no menu items to handle.
            return false;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            // Runs however the mode ends, whether through actionMode.finish() after sending or by
            // the user closing the bar. Either way the keyboard is hidden and the fragment is
            // removed.
            final FeedbackFragment fragment = fragmentRef.get();
            if (fragment != null) {
                try {
                    // getActivity() or getView() can be null while the fragment is detaching. The
                    // resulting exception is caught and logged, so removal below is still
                    // attempted.
                    InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            fragment.getView().getWindowToken(), 0);
                } catch (Exception e) {
                    LOG.error("onDestroyActionMode hideSoftInput exception:\n", e);
                }
                // Closing the action mode removes this fragment
                try {
                    // commit() throws IllegalStateException once the activity has saved its state.
                    // That failure is logged and the fragment then stays in place.
                    fragment.getFragmentManager().beginTransaction().remove(fragment).commit();
                } catch (Exception e) {
                    LOG.error("onDestroyActionMode remove fragment exception:\n", e);
                }
            }
        }
    }

    /**
     * The level strings written into both the form and the email: good "8", fair "6", bad "4".
     */
    private enum SatisfactionLevel {
        GOOD_LEVEL("8"),
        FAIR_LEVEL("6"),
        BAD_LEVEL("4");

        public final String value;

        SatisfactionLevel(String value) {
            this.value = value;
        }
    }
}
