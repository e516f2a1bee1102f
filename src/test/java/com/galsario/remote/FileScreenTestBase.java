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
import android.view.ViewGroup;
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
import com.google.android.material.tabs.TabLayout;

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
        System.setProperty("fulong.status.url", cloud.getUrl());
        cloud.markPaid("alice@example.com");
        app = (RemoteApp) RuntimeEnvironment.getApplication();
        AccountItem account = new AccountItem.AccountItemBuilder().setEmail("alice@example.com")
                .setPassword("alice-pass").setServerUrl(cloud.getUrl()).build();
        app.getSettings().login(new LoginArgument.Builder().account(account)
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
        JNILib2.HOSTS.clear();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        cloud.stop();
    }

    /**
     * The computer as the computer list (ServerProbe) makes it from the cloud's answer.
     */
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
        return open(new Intent(app, FileTransferActivity.class)
                .putExtra(ServerBean.class.getCanonicalName(), server)
                .putExtra(SessionConfig.class.getCanonicalName(),
                        new SessionConfig.SessionConfigBuilder().setSessionType(Session.SESSION_TYPE.FILE_TRANSFER).build()));
    }

    protected FileTransferActivity open(Intent intent) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(FileTransferActivity.class, intent).setup();
        idle();
        return screen.get();
    }

    protected FileBrowserFragment openRemote(ServerBean server) throws Exception {
        return openRemote(open(server));
    }

    /**
     * Shows the remote computer's tab once the session is up and its home listed.
     */
    protected FileBrowserFragment openRemote(FileTransferActivity activity) throws Exception {
        idleUntil(() -> activity.getCurrentSession() != null);
        idle();
        tab(1);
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

    /** The text views of this id in a list's rows. */
    protected static List<String> texts(RecyclerView rows, int id) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The first view of this type in the tree. */
    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void tab(int position) {
        ((TabLayout) screen.get().findViewById(R.id.tab_layout)).getTabAt(position).select();
        idle();
    }

    /** The rows of the computer's file-transfer history, as the menu shows it. */
    protected List<String> history() {
        menu(R.id.menu_history);
        return texts(find(screen.get().findViewById(R.id.content), RecyclerView.class), R.id.desc);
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
