/*
 * Shows a name-entry dialog for creating or renaming a file, re-checks the typed name on every
 * edit, and enables the confirm button only when the name passes. onCreateDialog reads the title,
 * button labels, old name, existing names and action type from the fragment arguments, builds the
 * AlertDialog and preselects the base name. onStart grabs the positive button and attaches this
 * class as text watcher; the show listener and afterTextChanged both run validateName and pass its
 * verdict to showNameStatus. Button presses go to listeners the caller sets before showing.
 */
package com.galsario.remote.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.filetransfer.model.FileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileActionDialog extends DialogFragment implements TextWatcher {
    /**
     * Matches any one of backslash, slash, colon, asterisk, question mark, double quote, angle
     * brackets or pipe; find() flags the name if one appears anywhere.
     */
    private static final Pattern INVALID_CHARS_PATTERN = Pattern.compile("[\\\\/:*?\"<>|]");
    /**
     * Verdicts returned by validateName; showNameStatus switches on these same literal values, so
     * changing a value here also means changing its case label there.
     */
    private static String RESULT_VALID = "VALID_NAME";
    private static String RESULT_INVALID = "INVALID_NAME";
    private static String RESULT_EXISTED = "EXISTED_NAME";
    private static String RESULT_SAME = "SAME_NAME";
    private static String RESULT_EMPTY = "EMPTY_NAME";

    private ActionListener actionListener;
    private DialogInterface.OnClickListener negativeListener;
    private FileActionType actionType;
    private String oldName;
    /**
     * Names already present, compared case-insensitively by validateName; read from the "NameList"
     * argument.
     */
    private ArrayList<String> existingNames;
    private EditText nameInput;
    private TextView errorText;
    /**
     * Set in onStart, not onCreateDialog, and used by showNameStatus to enable or disable
     * confirming.
     */
    private Button positiveButton;

    public enum FileActionType {
        CREATE_FILE,
        RENAME_FILE
    }

    public interface ActionListener {
        /**
         * Called for multi-file actions; the three-argument form is used when the
         * "isSingleFileAction" argument is true.
         */
        void onConfirm(DialogInterface dialog, int which);

        void onConfirm(DialogInterface dialog, int which, FileInfo fileInfo);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Bundle args = getArguments();
        String title = args.getString("title");
        String positiveButton = args.getString("PositiveButton");
        String negativeButton = args.getString("NegativeButton");
        boolean isSingleFileAction = args.getBoolean("isSingleFileAction");
        FileInfo fileInfo = null;
        if (isSingleFileAction) {
            Serializable tmp = args.getSerializable("FileInfoBase");
            if (tmp != null) {
                fileInfo = (FileInfo) tmp;
            }
        }
        int type = args.getInt("type");
        // The "type" argument is an ordinal: 0 gives CREATE_FILE, 1 gives RENAME_FILE, and a
        // missing int reads as 0; any other value throws ArrayIndexOutOfBoundsException.
        actionType = FileActionType.values()[type];
        this.oldName = args.getString("oldname");
        this.existingNames = args.getStringArrayList("NameList");
        boolean isDirectory = args.getBoolean("isDirectory");
        View view = inflater.inflate(R.layout.file_action_dialog, null);
        nameInput = (EditText) view.findViewById(R.id.file_new_name);
        // Setting the text here does not reach afterTextChanged because the watcher is only
        // attached in onStart; the show listener does the first check instead.
        nameInput.setText(this.oldName);
        errorText = (TextView) view.findViewById(R.id.name_error);
        selectBaseName(nameInput, isDirectory);

        // Copies so the anonymous click listener can capture them.
        final boolean finalIsSingleFileAction = isSingleFileAction;
        final FileInfo finalFileInfo = fileInfo;
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (actionListener != null) {
                            if (finalIsSingleFileAction) {
                                actionListener.onConfirm(dialog, which, finalFileInfo);
                            } else {
                                actionListener.onConfirm(dialog, which);
                            }
                        }
                    }
                })
                .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, which);
                        }
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // First check when the dialog appears, with clear set so a prefilled name that is
                // taken or invalid disables confirm without showing an error yet.
                String name = nameInput.getText().toString().trim();
                String ret = validateName(name);
                showNameStatus(ret, true);
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        // super.onStart() shows the dialog, so its buttons exist by now; getButton would give
        // nothing usable before that.
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nameInput.addTextChangedListener(this);
    }

    /**
     * Selects the name up to its last dot so typing replaces only the base name, e.g. "report.pdf"
     * has its dot at 6 and gets "report" selected; a name with no dot, or any directory such as
     * "v1.2", is selected whole.
     */
    private void selectBaseName(EditText editText, boolean isDirectory) {
        String fileName = editText.getText().toString();
        int index = fileName.lastIndexOf(".");
        if (index == -1 || isDirectory) {
            index = fileName.length();
        }
        editText.requestFocus();
        editText.setSelection(0, index);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every edit, with clear false so taken or invalid names show their hint.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String name = nameInput.getText().toString().trim();
        String ret = validateName(name);
        showNameStatus(ret, false);
    }

    // When clear is set (first show), error hints stay hidden
    void showNameStatus(String status, boolean clear) {
        int type = -1;
        switch (status) {
            case "VALID_NAME":
                type = 0;
                break;
            case "SAME_NAME":
                type = 1;
                break;
            case "EMPTY_NAME":
                type = 2;
                break;
            case "EXISTED_NAME":
                type = 3;
                break;
            case "INVALID_NAME":
                type = 4;
                break;
            default:
                break;
        }

        switch (type) {
            case 0:
                positiveButton.setEnabled(true);
                errorText.setText("");
                errorText.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                positiveButton.setEnabled(false);
                errorText.setText("");
                errorText.setVisibility(View.GONE);
                break;
            case 3:
                positiveButton.setEnabled(false);
                // On first show the hint gets a single space and stays hidden rather than showing
                // the message.
                errorText.setText(clear ? " " : getString(R.string.existed_name_hint));
                errorText.setVisibility(clear ? View.GONE : View.VISIBLE);
                break;
            case 4:
                positiveButton.setEnabled(false);
                errorText.setText(clear ? " " : getString(R.string.invalid_name_hint));
                errorText.setVisibility(clear ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Checks in order empty, bad characters, unchanged, already taken, against the trimmed name.
     * Example: renaming "Doc.txt" to "doc.TXT" returns SAME_NAME because the comparison ignores
     * case, while the same text in create mode is checked against existingNames instead.
     */
    private String validateName(String name) {
        if (TextUtils.isEmpty(name)) return RESULT_EMPTY;
        if (containsInvalidChar(name)) return RESULT_INVALID;
        if (name.equalsIgnoreCase(oldName) && actionType == FileActionType.RENAME_FILE) {
            return RESULT_SAME;
        }
        for (String other : existingNames) {
            if (name.equalsIgnoreCase(other)) {
                return RESULT_EXISTED;
            }
        }
        return RESULT_VALID;
    }

    private boolean containsInvalidChar(String name) {
        return INVALID_CHARS_PATTERN.matcher(name).find();
    }
}
