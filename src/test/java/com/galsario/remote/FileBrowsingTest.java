package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galsario.enterprise.CACHATTO2.R;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Walking the folders of this device and of the remote computer: open a folder, go up by the path
 * bar or the up button, back, home and pull to refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowsingTest extends FileScreenTestBase {

    private static String pathBar(FileBrowserFragment browser) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.path_text3, R.id.path_text2, R.id.path_text1}) {
            TextView text = browser.getView().findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() > 0 ? " > " : "").append(text.getText());
            }
        }
        return shown.toString();
    }

    /**
     * Drags the list down by a finger, as a user pulls it to refresh; the spinner then settles
     * (Robolectric runs no view animations, so its end is called as drawing would call it).
     */
    private static void pull(FileBrowserFragment browser) throws Exception {
        SwipeRefreshLayout refresh = browser.getView().findViewById(R.id.refresh);
        long now = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 900; y += 60) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(refresh.isRefreshing());
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i).getAnimation() != null) {
                animationEnd.invoke(refresh.getChildAt(i));
            }
        }
    }

    @Test
    public void walksThisDeviceUpBackHomeAndRefreshes() throws Exception {
        new File(storage, "DCIM/Camera").mkdirs();
        Files.write(new File(storage, "DCIM/Camera/p1.jpg").toPath(), new byte[10]);
        FileTransferActivity activity = open(computer("c-101"));
        FileBrowserFragment local = browser("MAIN_FRAGMENT_LOCAL_FILE");
        String internal = activity.getString(R.string.internal_storage);

        openRow(local, internal, "DCIM");
        openRow(local, "DCIM", "Camera");
        openRow(local, "Camera", "p1.jpg");
        assertEquals(internal + " > DCIM > Camera", pathBar(local));

        local.getView().findViewById(R.id.path_text2).performClick();
        idleUntil(() -> names(local).equals(Arrays.asList("Camera")));
        assertEquals(internal + " > DCIM", pathBar(local));

        activity.onBackPressed();
        idleUntil(() -> names(local).contains("p1.jpg"));

        local.getView().findViewById(R.id.dir_back).performClick();
        idleUntil(() -> names(local).equals(Arrays.asList("Camera")));

        Files.write(new File(storage, "DCIM/new.jpg").toPath(), new byte[10]);
        pull(local);
        idleUntil(() -> names(local).contains("new.jpg"));

        local.getView().findViewById(R.id.dir_home).performClick();
        idleUntil(() -> names(local).contains(internal));
        assertEquals(activity.getString(R.string.main_page_title), pathBar(local));
        assertEquals(View.GONE, local.getView().findViewById(R.id.dir_back).getVisibility());
    }

    @Test
    public void walksAWindowsComputerByBackslashPaths() throws Exception {
        new File(disk, "Users/alice/Documents").mkdirs();
        FileBrowserFragment remote = openRemote(computer("c-101"));

        openRow(remote, "remote-disk", "Users");
        openRow(remote, "Users", "alice");
        openRow(remote, "alice", "Documents");
        assertEquals("C: > Users > alice", pathBar(remote));

        remote.getView().findViewById(R.id.path_text3).performClick();
        idleUntil(() -> names(remote).equals(Arrays.asList("Users")));
        assertEquals("C:", pathBar(remote));

        remote.getView().findViewById(R.id.dir_back).performClick();
        idleUntil(() -> names(remote).equals(Arrays.asList("remote-disk")));
    }
}
