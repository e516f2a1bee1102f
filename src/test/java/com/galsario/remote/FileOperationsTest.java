package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;

import com.galsario.enterprise.CACHATTO2.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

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
        List<String> history = history();
        assertTrue(history.toString(), history.containsAll(Arrays.asList("Create folder Reports", "Created folder Reports",
                "Rename a.txt to b.txt", "Renamed a.txt", "Delete Docs", "Deleted Docs")));
    }

    @Test
    public void aRenameTheComputerRefusesIsReported() throws Exception {
        Files.write(new File(disk, "a.txt").toPath(), new byte[]{1});
        FileBrowserFragment remote = openRemote(computer("c-101"));
        openRow(remote, "remote-disk", "a.txt");
        // A file of that name appeared on the computer after the folder was listed.
        Files.write(new File(disk, "b.txt").toPath(), new byte[]{2});

        more(remote, "a.txt", R.id.more_rename);
        AlertDialog dialog = dialog("RenameConfirmFragmentTag");
        type(dialog, "b.txt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> screen.get().getString(R.string.file_rename_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(disk, "a.txt").isFile());
        assertTrue(history().contains("Could not rename a.txt"));
    }

    @Test
    public void deletesSeveralSelectedFilesFromTheEditMode() throws Exception {
        new File(storage, "Old").mkdirs();
        for (String name : new String[]{"x.txt", "y.txt", "z.txt"}) {
            Files.write(new File(storage, "Old/" + name).toPath(), new byte[]{1});
        }
        FileTransferActivity activity = open(computer("c-101"));
        FileBrowserFragment local = browser("MAIN_FRAGMENT_LOCAL_FILE");
        openRow(local, activity.getString(R.string.internal_storage), "Old");
        openRow(local, "Old", "x.txt");

        menu(R.id.menu_edit_mode);
        row(local, "x.txt").performClick();
        row(local, "z.txt").performClick();
        // The edit mode's bar offers delete.
        find(activity.getWindow().getDecorView(), ActionBarContextView.class).findViewById(R.id.action_menu_delete).performClick();
        idle();
        dialog("DeleteConfirmFragmentTag").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> names(local).equals(Arrays.asList("y.txt")));
        assertFalse(new File(storage, "Old/x.txt").exists());
        assertFalse(new File(storage, "Old/z.txt").exists());
    }
}
