package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galsario.enterprise.CACHATTO2.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * New folder, rename and delete on the remote computer, as the menu and a row's "more" popup offer
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest extends FileScreenTestBase {

    private void type(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.file_new_name)).setText(name);
    }

    @Test
    public void makesRenamesAndDeletesOnTheRemoteComputer() throws Exception {
        new File(disk, "Docs").mkdirs();
        Files.write(new File(disk, "a.txt").toPath(), new byte[]{1});
        FileBrowserFragment remote = openRemote(computer("c-101"));
        openRow(remote, "remote-disk", "Docs");

        menu(R.id.menu_new_folder);
        AlertDialog dialog = dialog("NewFolderFragmentTag");
        type(dialog, "docs");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(dialog, "Reports");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> names(remote).contains("Reports"));
        assertTrue(new File(disk, "Reports").isDirectory());
        assertEquals(screen.get().getString(R.string.file_create_succeed), ShadowToast.getTextOfLatestToast());

        more(remote, "a.txt", R.id.more_rename);
        dialog = dialog("RenameConfirmFragmentTag");
        type(dialog, "b.txt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> names(remote).contains("b.txt"));
        assertTrue(new File(disk, "b.txt").isFile());
        assertFalse(new File(disk, "a.txt").exists());

        more(remote, "Docs", R.id.more_delete);
        dialog("DeleteConfirmFragmentTag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !names(remote).contains("Docs"));
        assertFalse(new File(disk, "Docs").exists());
        assertEquals(screen.get().getString(R.string.file_delete_succeed), ShadowToast.getTextOfLatestToast());
    }
}
