package com.galsario.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.filetransfer.model.TransferProgressModel;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Uploads and downloads as the user starts them: select files in one tab, "upload to" / "download
 * to", open the destination folder in the other tab and start.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransfersTest extends FileScreenTestBase {

    /**
     * Selects the files in the edit mode the menu offers and picks "upload to" / "download to"; the
     * other tab then asks for the destination folder.
     */
    private void send(FileBrowserFragment from, String label, String... names) {
        menu(R.id.menu_edit_mode);
        for (String name : names) {
            row(from, name).performClick();
        }
        idle();
        Button send = screen.get().findViewById(R.id.upload_to_button);
        assertEquals(label, send.getText().toString());
        assertTrue(send.isEnabled());
        send.performClick();
        idle();
    }

    /** The start button, once the destination folder is listed. */
    private View start() throws Exception {
        View start = screen.get().findViewById(R.id.transfer_start_button);
        idleUntil(start::isEnabled);
        return start;
    }

    private FileBrowserFragment localFolder(String folder, String shown) throws Exception {
        tab(0);
        FileBrowserFragment local = browser("MAIN_FRAGMENT_LOCAL_FILE");
        openRow(local, app.getString(R.string.internal_storage), folder);
        openRow(local, folder, shown);
        return local;
    }

    @Test
    public void uploadsSeveralFilesWithProgressIntoTheHistory() throws Exception {
        File folder = new File(storage, "Up");
        folder.mkdirs();
        Files.write(new File(folder, "one.bin").toPath(), new byte[300_000]);
        Files.write(new File(folder, "two.txt").toPath(), "two".getBytes());
        Files.write(new File(disk, "readme.txt").toPath(), "hello".getBytes());
        FileBrowserFragment remote = openRemote(computer("c-101"));
        FileBrowserFragment local = localFolder("Up", "one.bin");

        send(local, app.getString(R.string.upload_to), "one.bin", "two.txt");
        openRow(remote, "remote-disk", "readme.txt");
        View progress = screen.get().findViewById(R.id.outside_progress_bar);
        // Holding the progress model keeps the engine at its first report, so the bar is seen.
        synchronized (screen.get().getCurrentSession().getJniClient()) {
            start().performClick();
            assertEquals(View.VISIBLE, progress.getVisibility());
        }
        idleUntil(() -> progress.getVisibility() == View.GONE);

        assertArrayEquals(new byte[300_000], Files.readAllBytes(new File(disk, "one.bin").toPath()));
        assertArrayEquals("two".getBytes(), Files.readAllBytes(new File(disk, "two.txt").toPath()));
        idleUntil(() -> names(remote).contains("two.txt"));
        List<String> history = history();
        assertTrue(history.toString(), history.contains("Upload one.bin finished"));
        assertTrue(history.toString(), history.contains("Upload two.txt finished"));
    }

    @Test
    public void downloadsSeveralFilesAndTheProgressDialogStopsOne() throws Exception {
        new File(disk, "Shared").mkdirs();
        Files.write(new File(disk, "Shared/big.bin").toPath(), new byte[300_000]);
        Files.write(new File(disk, "Shared/small.txt").toPath(), "small".getBytes());
        new File(storage, "Down").mkdirs();
        Files.write(new File(storage, "Down/keep.txt").toPath(), "keep".getBytes());
        FileBrowserFragment remote = openRemote(computer("c-101"));
        openRow(remote, "remote-disk", "Shared");
        openRow(remote, "Shared", "big.bin");

        send(remote, app.getString(R.string.download_to), "big.bin", "small.txt");
        FileBrowserFragment local = browser("MAIN_FRAGMENT_LOCAL_FILE");
        openRow(local, app.getString(R.string.internal_storage), "Down");
        openRow(local, "Down", "keep.txt");
        View start = start();
        TransferProgressModel progress = screen.get().getCurrentSession().getJniClient();
        // Holding the progress model keeps the engine at its first report of big.bin, so small.txt
        // still waits when the user stops it in the progress dialog.
        synchronized (progress) {
            start.performClick();
            screen.get().findViewById(R.id.outside_progress_bar).performClick();
            idle();
            RecyclerView transfers = find(dialog("FileTransferProgressDialog").getWindow().getDecorView(), RecyclerView.class);
            List<String> rows = texts(transfers, R.id.sending_file_name);
            assertEquals(2, rows.size());
            transfers.getChildAt(rows.indexOf("small.txt")).findViewById(R.id.stop_transfer).performClick();
        }
        idleUntil(() -> progress.getRemaining() == 0);

        assertArrayEquals(new byte[300_000], Files.readAllBytes(new File(storage, "Down/big.bin").toPath()));
        assertFalse(new File(storage, "Down/small.txt").exists());
        dialog("FileTransferProgressDialog").dismiss();
        idle();
        List<String> history = history();
        assertTrue(history.toString(), history.contains("Download big.bin finished"));
        assertTrue(history.toString(), history.contains("Download small.txt cancelled"));
    }

    @Test
    public void aTakenNameGetsANumberWhileAutoRenameIsOnAndIsReplacedWhenOff() throws Exception {
        Files.write(new File(disk, "a.txt").toPath(), "old".getBytes());
        new File(storage, "Conflict").mkdirs();
        Files.write(new File(storage, "Conflict/a.txt").toPath(), "new".getBytes());
        FileBrowserFragment remote = openRemote(computer("c-101"));
        FileBrowserFragment local = localFolder("Conflict", "a.txt");

        send(local, app.getString(R.string.upload_to), "a.txt");
        openRow(remote, "remote-disk", "a.txt");
        start().performClick();
        idleUntil(() -> new File(disk, "a(1).txt").exists() && names(remote).contains("a(1).txt"));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(disk, "a.txt").toPath()));
        assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(disk, "a(1).txt").toPath()));

        // The settings' auto-rename switch is turned off.
        menu(R.id.menu_settings);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentByTag("SETTING");
        settings.findPreference("SP_KEY_AUTO_RENAME").performClick();
        screen.get().findViewById(androidx.appcompat.R.id.action_mode_close_button).performClick();
        idle();

        Files.write(new File(storage, "Conflict/a.txt").toPath(), "newer".getBytes());
        tab(0);
        send(local, app.getString(R.string.upload_to), "a.txt");
        start().performClick();
        idleUntil(() -> new String(Files.readAllBytes(new File(disk, "a.txt").toPath())).equals("newer"));
        assertFalse(new File(disk, "a(2).txt").exists());
    }

    @Test
    public void anUploadIntoAFolderGoneMeanwhileFailsAndSaysSo() throws Exception {
        new File(disk, "Gone").mkdirs();
        Files.write(new File(disk, "Gone/keep.txt").toPath(), "keep".getBytes());
        new File(storage, "Up").mkdirs();
        Files.write(new File(storage, "Up/f.txt").toPath(), "f".getBytes());
        FileBrowserFragment remote = openRemote(computer("c-101"));
        FileBrowserFragment local = localFolder("Up", "f.txt");

        send(local, app.getString(R.string.upload_to), "f.txt");
        openRow(remote, "remote-disk", "Gone");
        openRow(remote, "Gone", "keep.txt");
        new File(disk, "Gone/keep.txt").delete();
        new File(disk, "Gone").delete();
        start().performClick();
        TransferProgressModel progress = screen.get().getCurrentSession().getJniClient();
        idleUntil(() -> progress.getRemaining() == 0);

        assertTrue(progress.isFailed());
        List<String> history = history();
        assertTrue(history.toString(), history.contains("Upload f.txt failed"));
    }
}
