/*
 * Shows a non-cancelable alert dialog with one text field for editing a note, prefilled from the
 * "note" argument. The OK button calls whatever listener was set through setOnConfirmListener, and
 * that caller then reads the text back with getNote. Cancel only closes the dialog.
 */
package com.galsario.remote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class NoteDialog extends androidx.fragment.app.DialogFragment {
    private DialogInterface.OnClickListener listener;
    private EditText noteInput ;
    private String note;

    /**
     * Must be called before the dialog is created, because onCreateDialog hands the listener to
     * the OK button only once. A later call does not change a dialog that already exists.
     */
    public void setOnConfirmListener(DialogInterface.OnClickListener l) {
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View noteView;
        Dialog alertDlg;

        noteView = getActivity().getLayoutInflater().inflate(com.galsario.enterprise.CACHATTO2.R.layout.add_note_dialog, null);

        final Bundle bundle = getArguments();
        if (bundle != null) {
            note = bundle.getString("note");
        }

        alertDlg = new AlertDialog.Builder(getActivity(),com.galsario.enterprise.CACHATTO2.R.style.alertDialogTheme)
                .setTitle(getString(com.galsario.enterprise.CACHATTO2.R.string.edit_computer_note))
                .setView(noteView)
                .setCancelable(false)
                .setPositiveButton(getString(com.galsario.enterprise.CACHATTO2.R.string.alert_dialog_ok),
                        listener)
                .setNegativeButton(getString(com.galsario.enterprise.CACHATTO2.R.string.alert_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            // The empty handler is enough, because the alert dialog closes itself
                            // after any button click.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        // The show listener uses noteInput, which is only assigned further down. This works
        // because onShow runs after onCreateDialog has returned.
        alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                noteInput.requestFocus();
            }
        });

        noteInput = (EditText) noteView.findViewById(com.galsario.enterprise.CACHATTO2.R.id.add_note_edittext);
        setNote(this.note);
        return alertDlg;
    }

    /**
     * Needs onCreateDialog to have run first, since noteInput is assigned only there. Null or
     * empty text leaves the field as it is instead of clearing it.
     */
    public void setNote(String note) {
        if (!TextUtils.isEmpty(note)) {
            noteInput.setText(note);
        }
    }

    /**
     * Returns the raw field text, untrimmed and possibly empty, and has the same precondition as
     * setNote.
     */
    public String getNote() {
        return noteInput.getText().toString();
    }



}
