package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.fulong.task.DiscoveryError;
import com.galsario.fulong.task.TokenQuery;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.login2.LoginArgument;
import com.galsario.remote.login2.LoginOption;
import com.galsario.remote.login2.RemoteSession;
import com.galsario.remote.service.ClientService;
import com.galsario.remote.session.builder.Session;
import com.galsario.remote.utils.ServerJsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import cloud.CloudStandIn;

/**
 * Signs alice in (paid: her computers are reached through the relay), provides the client service
 * to bind, and opens the file transfer screen for a computer of her list as MainActivity does.
 * The remote computer's disk is the engine stand-in's folder; this device's storage is Robolectric's.
 */
public abstract class FileScreenTestBase {
    protected CloudStandIn cloud;
    protected RemoteApp app;
    protected File disk;
    protected File storage;
    protected ActivityController<FileTransferActivity> screen;
    private ServiceController<ClientService> service;

    @Before
    public void signInAndProvideTheService() throws Exception {
        cloud = CloudStandIn.start(0);
        cloud.markPaid("alice@example.com");
        app = (RemoteApp) RuntimeEnvironment.getApplication();
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail("alice@example.com")
                .setUserName("alice-pass").setServerUrl(cloud.getUrl()).build();
        app.getSettings().addStateListener(new LoginArgument.Builder().account(account)
                .option(new LoginOption.Builder().globalLookUp(false).build()).build());
        idleUntil(() -> app.getSettings().getState() == RemoteSession.SessionState.ST_LOGGED);
        service = Robolectric.buildService(ClientService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                service.get().onBind(new Intent(app, ClientService.class)));
        disk = new File(app.getFilesDir(), "remote-disk");
        disk.mkdirs();
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
    }

    @After
    public void closeTheScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        cloud.stop();
    }

    /**
     * The computer as the computer list makes it from the cloud's answer.
     */
    protected ClientService getService() { return service.get(); }

    protected ServerBean computer(String uuid) throws Exception {
        DiscoveryError list = new DiscoveryError.Builder(app.getAppConfig().getFulongContext()).setEnabled(true).build();
        TokenQuery query = new TokenQuery(list);
        query.start();
        assertEquals(2, query.awaitResult());
        for (ServerBean bean : ServerJsonUtils.toServerBeans(list.getResult().getServers(), 4)) {
            if (uuid.equals(bean.getMacUid())) {
                return bean;
            }
        }
        throw new AssertionError("no computer " + uuid);
    }

    /**
     * Opens the screen as MainActivity.onSessionRequested does, with the storage permission granted.
     */
    protected FileTransferActivity open(ServerBean server) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, FileTransferActivity.class)
                .putExtra(ServerBean.class.getCanonicalName(), server)
                .putExtra(SessionConfig.class.getCanonicalName(),
                        new SessionConfig.SessionConfigBuilder().setSessionType(Session.SESSION_TYPE.FILE_TRANSFER).build());
        screen = Robolectric.buildActivity(FileTransferActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    /**
     * Opens the screen for the computer and shows its tab once the session is up and its home listed.
     */
    protected FileBrowserFragment openRemote(ServerBean server) throws Exception {
        FileTransferActivity activity = open(server);
        idleUntil(() -> activity.getCurrentSession() != null);
        idle();
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        idle();
        FileBrowserFragment remote = browser("MAIN_FRAGMENT_REMOTE_FILE");
        idleUntil(() -> !names(remote).isEmpty());
        return remote;
    }

    protected FileBrowserFragment browser(String tag) {
        return (FileBrowserFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The rows the browser shows, laid out as on a phone screen.
     */
    protected static List<View> rows(FileBrowserFragment browser) {
        RecyclerView list = browser.getView().findViewById(R.id.file_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    protected static List<String> names(FileBrowserFragment browser) {
        List<String> names = new ArrayList<>();
        for (View row : rows(browser)) {
            names.add(((TextView) row.findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    protected static View row(FileBrowserFragment browser, String name) {
        for (View row : rows(browser)) {
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names(browser));
    }

    /**
     * Taps a row once the browser has finished loading (it takes no taps meanwhile), and waits for
     * the listing it leads to.
     */
    protected static void openRow(FileBrowserFragment browser, String name, String shown) throws Exception {
        SwipeRefreshLayout loading = browser.getView().findViewById(R.id.refresh);
        idleUntil(() -> {
            if (!loading.isRefreshing() && names(browser).contains(name)) {
                row(browser, name).performClick();
            }
            return names(browser).contains(shown);
        });
    }

    /**
     * Picks an item of the screen's options menu.
     */
    protected void menu(int item) {
        shadowOf(screen.get()).clickMenuItem(item);
        idle();
    }

    /**
     * Picks an item of a row's "more" popup.
     */
    protected static void more(FileBrowserFragment browser, String name, int item) {
        row(browser, name).findViewById(R.id.file_action_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /**
     * The dialog the screen shows under this tag.
     */
    protected AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }
}
