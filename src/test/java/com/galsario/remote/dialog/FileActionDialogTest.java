package com.galsario.remote.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galsario.enterprise.CACHATTO2.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileActionDialogTest {

    @Test
    public void theNameCheckRefusesEmptyInvalidAndExistingNames() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putInt("type", FileActionDialog.FileActionType.CREATE_FILE.ordinal());
        args.putString("title", "New folder");
        args.putString("PositiveButton", "OK");
        args.putString("NegativeButton", "Cancel");
        args.putString("oldname", "New Folder");
        args.putBoolean("isDirectory", true);
        args.putStringArrayList("NameList", new ArrayList<>(Arrays.asList("Docs", "a.txt")));
        FileActionDialog dialog = new FileActionDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "NewFolderFragmentTag");
        ShadowLooper.idleMainLooper();

        AlertDialog shown = (AlertDialog) dialog.getDialog();
        EditText name = shown.findViewById(R.id.file_new_name);
        TextView error = shown.findViewById(R.id.name_error);
        View ok = shown.getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.isEnabled());

        name.setText("  ");
        assertFalse(ok.isEnabled());
        name.setText("a<b");
        assertFalse(ok.isEnabled());
        assertEquals(activity.getString(R.string.invalid_name_hint), error.getText().toString());
        name.setText("docs");
        assertFalse(ok.isEnabled());
        assertEquals(activity.getString(R.string.existed_name_hint), error.getText().toString());
        name.setText("Photos");
        assertTrue(ok.isEnabled());
        assertEquals(View.GONE, error.getVisibility());
    }
}
