package com.galsario.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galsario.enterprise.CACHATTO2.R;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.galsario.fulong.task.RenameTask;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.SessionConfig;
import com.galsario.remote.session.SessionSingleActivity;
import com.galsario.remote.session.builder.Session;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The computer list of MainActivity: refresh, search, sort, group filter and view options.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest extends MainScreenTestBase {

    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.remote_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            TextView header = list.getChildAt(i).findViewById(R.id.header_title);
            if (title != null) {
                titles.add(title.getText().toString());
            } else if (header != null) {
                titles.add("[" + header.getText() + "]");
            }
        }
        return titles;
    }

    /**
     * Drags the list down. Robolectric ends the spinner's view animation without the view's
     * onAnimationEnd, where the layout starts the refresh, so that call is made here.
     */
    private void swipeDown() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_content).getView();
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(swipe.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUnpaidAccountSeesThePlaceholderUntilItPays() throws Exception {
        signIn("frank@example.com", "frank-pass");
        startMain();
        View placeholder = main.findViewById(R.id.no_subscription_view);
        awaitThat(() -> placeholder.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.sba_subscription_learn_more).performClick();
        Intent learnMore = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
        assertEquals(app.getString(R.string.sba_learn_link), learnMore.getDataString());

        cloud.markPaid("frank@example.com");
        AnalyticsTracker.getInstance().requestTeams();
        awaitThat(() -> AnalyticsTracker.getInstance().isAnywhereAccessEnabled());
        swipeDown();
        View empty = main.findViewById(R.id.remote_empty);
        awaitThat(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, placeholder.getVisibility());
    }

    private void signInPaid() {
        cloud.markPaid("alice@example.com");
        signIn("alice@example.com", "alice-pass");
        startMain();
        awaitThat(() -> rows().size() == 2);
    }

    /** The popup the button opened, with its content laid out. */
    private View popup(int button) {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /** Taps the popup list's row that shows the text. */
    private void choose(View popup, int list, String text) {
        RecyclerView rows = popup.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView name = row.findViewById(R.id.view_pattern_name);
            if (name == null) {
                name = row.findViewById(R.id.filter_group_name);
            }
            if (name != null && text.equals(name.getText().toString())) {
                if (name.getId() == R.id.view_pattern_name) {
                    tap(row);
                } else {
                    row.findViewById(R.id.filter_group_layout).performClick();
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the popup");
    }

    @Test
    public void theRefreshButtonShowsTheCloudsChanges() throws Exception {
        signInPaid();
        // The computer is renamed from another device.
        assertEquals(2, run(new RenameTask(signedIn("alice@example.com", "alice-pass"), "c-102", "Studio Mac")));

        main.findViewById(R.id.servers_refresh).performClick();

        awaitThat(() -> rows().contains("Studio Mac"));
        assertEquals(Arrays.asList("Office PC", "Studio Mac"), rows());
    }

    @Test
    public void connectAndFileTransferOpenTheirScreensForTheComputer() {
        signInPaid();
        assertEquals(View.GONE, row("Home Mac").findViewById(R.id.action_file_transfer_container).getVisibility());

        rowAction("Office PC", R.id.action_connect);
        Intent desktop = shadowOf(app).getNextStartedActivity();
        assertEquals(SessionSingleActivity.class.getName(), desktop.getComponent().getClassName());
        assertEquals("c-101", ((ServerBean) desktop.getSerializableExtra(ServerBean.class.getCanonicalName())).getMacUid());
        assertEquals(Session.SESSION_TYPE.DESKTOP,
                ((SessionConfig) desktop.getSerializableExtra(SessionConfig.class.getCanonicalName())).sessionType);

        tap(row("Office PC").findViewById(R.id.action_file_transfer));
        Intent files = shadowOf(app).getNextStartedActivity();
        assertEquals(FileTransferActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("c-101", ((ServerBean) files.getSerializableExtra(ServerBean.class.getCanonicalName())).getMacUid());
        assertEquals(Session.SESSION_TYPE.FILE_TRANSFER,
                ((SessionConfig) files.getSerializableExtra(SessionConfig.class.getCanonicalName())).sessionType);
    }

    @Test
    public void aLostNetworkEmptiesTheListUntilItComesBack() {
        signInPaid();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList(), rows());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_network_view).getVisibility());

        shadowOf(network).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitThat(() -> rows().size() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.no_network_view).getVisibility());
    }

    @Test
    public void searchKeepsTheComputersThatMatch() {
        signInPaid();
        main.getSearchMenuItem().expandActionView();
        main.getSearchView().setQuery("MAC", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Home Mac"), rows());

        main.getSearchMenuItem().collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Home Mac", "Office PC"), rows());
    }

    @Test
    public void sortByOsStatusAndName() {
        signInPaid();
        View sort = popup(R.id.servers_sort_by);
        sort.findViewById(R.id.sortby_os).performClick();
        assertEquals(Arrays.asList("Office PC", "Home Mac"), rows());
        sort.findViewById(R.id.sortby_descending).performClick();
        sort.findViewById(R.id.sortby_status).performClick();
        assertEquals(Arrays.asList("Home Mac", "Office PC"), rows());
        sort.findViewById(R.id.sortby_name).performClick();
        sort.findViewById(R.id.submit_sort).performClick();
        assertEquals(Arrays.asList("Office PC", "Home Mac"), rows());

        restart();
        assertEquals(Arrays.asList("Office PC", "Home Mac"), rows());
    }

    /** Leaves MainActivity and starts it again, as after a restart of the app's screen. */
    private void restart() {
        controller.pause().stop().destroy();
        startMain();
        awaitThat(() -> !rows().isEmpty());
    }

    @Test
    public void theGroupFilterShowsOneGroup() {
        signInPaid();
        View groups = popup(R.id.servers_group_selector);
        choose(groups, R.id.group_selector_recycler_view, "Work");
        assertEquals(Arrays.asList("Office PC"), rows());
        choose(groups, R.id.group_selector_recycler_view, app.getString(R.string.tag_list_default));
        assertEquals(Arrays.asList("Home Mac"), rows());
        restart();
        assertEquals(Arrays.asList("Home Mac"), rows());
        groups = popup(R.id.servers_group_selector);
        choose(groups, R.id.group_selector_recycler_view, app.getString(R.string.tag_list_all_groups));
        assertEquals(Arrays.asList("Home Mac", "Office PC"), rows());
    }

    /** The rows' device names, as far as shown. */
    private List<String> deviceNames() {
        RecyclerView list = main.findViewById(R.id.remote_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_device_name);
            if (name != null && name.getVisibility() == View.VISIBLE) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private int iconWidth() {
        RecyclerView list = main.findViewById(R.id.remote_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View icon = list.getChildAt(i).findViewById(R.id.item_icon);
            if (icon != null) {
                return icon.getLayoutParams().width;
            }
        }
        throw new AssertionError("no computer shown");
    }

    @Test
    public void viewOptionsChangeTheListAndAreKeptAcrossRestarts() {
        signInPaid();
        int normalIcon = iconWidth();
        View options = popup(R.id.servers_display_pattern);
        String defaultGroup = "[" + app.getString(R.string.tag_list_default) + "]";
        choose(options, R.id.view_selector_recycler_view, app.getString(R.string.view_filter_group_view));
        assertEquals(Arrays.asList(defaultGroup, "Home Mac", "[Work]", "Office PC"), rows());
        choose(options, R.id.view_selector_recycler_view, app.getString(R.string.view_filter_collpase_all));
        assertEquals(Arrays.asList(defaultGroup, "[Work]"), rows());
        choose(options, R.id.view_selector_recycler_view, app.getString(R.string.view_filter_expand_all));
        assertEquals(Arrays.asList(defaultGroup, "Home Mac", "[Work]", "Office PC"), rows());
        choose(options, R.id.view_selector_recycler_view, app.getString(R.string.view_filter_show_offline));
        assertEquals(Arrays.asList(defaultGroup, "[Work]", "Office PC"), rows());
        choose(options, R.id.view_selector_recycler_view, app.getString(R.string.view_filter_show_device_name));
        assertEquals(Arrays.asList("office-pc"), deviceNames());
        choose(options, R.id.view_selector_recycler_view, app.getString(R.string.view_filter_compact_view));
        assertTrue(iconWidth() < normalIcon);
        // A group collapsed by its header stays collapsed too.
        tapHeader("[Work]");
        assertEquals(Arrays.asList(defaultGroup, "[Work]"), rows());

        restart();
        assertEquals(Arrays.asList(defaultGroup, "[Work]"), rows());
        tapHeader("[Work]");
        assertEquals(Arrays.asList(defaultGroup, "[Work]", "Office PC"), rows());
        assertEquals(Arrays.asList("office-pc"), deviceNames());
        assertTrue(iconWidth() < normalIcon);
    }

    private void tapHeader(String header) {
        RecyclerView list = main.findViewById(R.id.remote_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.header_title);
            if (title != null && header.equals("[" + title.getText() + "]")) {
                list.getChildAt(i).findViewById(R.id.header_layout).performClick();
                return;
            }
        }
        throw new AssertionError(header);
    }
}
