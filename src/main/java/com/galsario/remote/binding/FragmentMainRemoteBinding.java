/*
 * Holds typed references to the child views of the fragment_main_remote layout, whose root is a
 * SwipeRefreshLayout. A caller either calls inflate, which builds the layout and hands the new
 * tree to bind, or calls bind on a tree it already has. bind looks up each required ID in turn and
 * passes all the views to the private constructor. If any ID is not found, no binding is returned
 * and a NullPointerException names the first missing resource. Every public field is final and set
 * once, so a binding describes one view tree for its whole life.
 */
package com.galsario.remote.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galsario.enterprise.CACHATTO2.R;

/**
 * Instances exist only through inflate or bind, since the constructor is private; both paths end
 * in bind, so they share its checks.
 */
public final class FragmentMainRemoteBinding {
    /**
     * Looked up as a plain View, so any view class carrying the divider_line ID satisfies bind.
     */
    @NonNull
    public final View dividerLine;

    /**
     * bind assigns the generic findViewById result straight to this type, so a view with this ID
     * that is not a ConstraintLayout fails with a ClassCastException during bind.
     */
    @NonNull
    public final ConstraintLayout filterToolbarLayout;

    /**
     * Text view found by fulong_timeout_error_help; it pairs with the container below.
     */
    @NonNull
    public final TextView fulongTimeoutErrorHelp;

    /**
     * Container found by fulong_timeout_error_view; bind requires it to be a LinearLayout.
     */
    @NonNull
    public final LinearLayout fulongTimeoutErrorView;

    /**
     * Text view found by no_network_help; it pairs with the noNetworkView container.
     */
    @NonNull
    public final TextView noNetworkHelp;

    /**
     * Container found by no_network_view.
     */
    @NonNull
    public final LinearLayout noNetworkView;

    /**
     * Text view found by no_subscription_textview; it pairs with noSubscriptionView.
     */
    @NonNull
    public final TextView noSubscriptionTextview;

    /**
     * Container found by no_subscription_view.
     */
    @NonNull
    public final LinearLayout noSubscriptionView;

    /**
     * Text view found by refreshing_hint.
     */
    @NonNull
    public final TextView refreshingHint;

    /**
     * Container found by remote_empty; it pairs with the image below.
     */
    @NonNull
    public final LinearLayout remoteEmpty;

    /**
     * Image found by remote_empty_img.
     */
    @NonNull
    public final ImageView remoteEmptyImg;

    /**
     * List view found by remote_recycler_view.
     */
    @NonNull
    public final RecyclerView remoteRecyclerView;

    /**
     * The view passed to bind, cast to SwipeRefreshLayout. It is private and reachable only
     * through getRoot.
     */
    @NonNull
    private final SwipeRefreshLayout rootView;

    /**
     * Same object as rootView. bind does not search for it by ID but casts the root itself, so the
     * swipe-refresh container must be the layout's root.
     */
    @NonNull
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * The only field typed as Button, found by sba_subscription_learn_more.
     */
    @NonNull
    public final Button sbaSubscriptionLearnMore;

    /**
     * Container found by schedule_empty_view.
     */
    @NonNull
    public final LinearLayout scheduleEmptyView;

    /**
     * Unlike the other empty-state entries this is a TextView, not a LinearLayout, found by
     * search_empty_view.
     */
    @NonNull
    public final TextView searchEmptyView;

    /**
     * One of four ImageButtons that bind requires, found by servers_display_pattern.
     */
    @NonNull
    public final ImageButton serversDisplayPattern;

    /**
     * ImageButton found by servers_group_selector.
     */
    @NonNull
    public final ImageButton serversGroupSelector;

    /**
     * ImageButton found by servers_refresh.
     */
    @NonNull
    public final ImageButton serversRefresh;

    /**
     * ImageButton found by servers_sort_by.
     */
    @NonNull
    public final ImageButton serversSortBy;

    /**
     * Filled from the view with ID smc_link. The field name differs from the ID, so search the
     * layout for smc_link, not for a notification ID.
     */
    @NonNull
    public final TextView notificationLink;

    /**
     * Filled from the view with ID smc_never_remind.
     */
    @NonNull
    public final TextView notificationNeverShow;

    /**
     * Keeps the ID-derived name; filled from smc_notification_content_layout.
     */
    @NonNull
    public final FrameLayout smcNotificationContentLayout;

    /**
     * Filled from the view with ID smc_notification_content_more.
     */
    @NonNull
    public final TextView notificationMore;

    /**
     * Filled from the view with ID smc_notification_content_view.
     */
    @NonNull
    public final TextView notificationText;

    /**
     * Filled from the view with ID smc_ok.
     */
    @NonNull
    public final TextView notificationClose;

    /**
     * Filled from the ConstraintLayout with ID smc_view.
     */
    @NonNull
    public final ConstraintLayout notificationLayout;

    /**
     * Text view found by stb_help_link.
     */
    @NonNull
    public final TextView stbHelpLink;

    /**
     * Container found by streamer_content_view.
     */
    @NonNull
    public final LinearLayout streamerContentView;

    /**
     * Takes the views in the order bind finds them. The parameters keep the smc ID names and are
     * stored under the notification field names. Many neighbouring parameters share the TextView
     * type, so a swapped argument in bind would still compile; keep the two orders matched.
     */
    private FragmentMainRemoteBinding(@NonNull SwipeRefreshLayout rootView,
                                      @NonNull View dividerLine, @NonNull ConstraintLayout filterToolbarLayout,
                                      @NonNull TextView fulongTimeoutErrorHelp,
                                      @NonNull LinearLayout fulongTimeoutErrorView, @NonNull TextView noNetworkHelp,
                                      @NonNull LinearLayout noNetworkView, @NonNull TextView noSubscriptionTextview,
                                      @NonNull LinearLayout noSubscriptionView, @NonNull TextView refreshingHint,
                                      @NonNull LinearLayout remoteEmpty, @NonNull ImageView remoteEmptyImg,
                                      @NonNull RecyclerView remoteRecyclerView,
                                      @NonNull SwipeRefreshLayout swipeRefresh,
                                      @NonNull Button sbaSubscriptionLearnMore,
                                      @NonNull LinearLayout scheduleEmptyView, @NonNull TextView searchEmptyView,
                                      @NonNull ImageButton serversDisplayPattern,
                                      @NonNull ImageButton serversGroupSelector, @NonNull ImageButton serversRefresh,
                                      @NonNull ImageButton serversSortBy, @NonNull TextView smcLink,
                                      @NonNull TextView smcNeverRemind,
                                      @NonNull FrameLayout smcNotificationContentLayout,
                                      @NonNull TextView smcNotificationContentMore,
                                      @NonNull TextView smcNotificationContentView, @NonNull TextView smcOk,
                                      @NonNull ConstraintLayout smcView, @NonNull TextView stbHelpLink,
                                      @NonNull LinearLayout streamerContentView) {
        this.rootView = rootView;
        this.dividerLine = dividerLine;
        this.filterToolbarLayout = filterToolbarLayout;
        this.fulongTimeoutErrorHelp = fulongTimeoutErrorHelp;
        this.fulongTimeoutErrorView = fulongTimeoutErrorView;
        this.noNetworkHelp = noNetworkHelp;
        this.noNetworkView = noNetworkView;
        this.noSubscriptionTextview = noSubscriptionTextview;
        this.noSubscriptionView = noSubscriptionView;
        this.refreshingHint = refreshingHint;
        this.remoteEmpty = remoteEmpty;
        this.remoteEmptyImg = remoteEmptyImg;
        this.remoteRecyclerView = remoteRecyclerView;
        this.swipeRefresh = swipeRefresh;
        this.sbaSubscriptionLearnMore = sbaSubscriptionLearnMore;
        this.scheduleEmptyView = scheduleEmptyView;
        this.searchEmptyView = searchEmptyView;
        this.serversDisplayPattern = serversDisplayPattern;
        this.serversGroupSelector = serversGroupSelector;
        this.serversRefresh = serversRefresh;
        this.serversSortBy = serversSortBy;
        this.notificationLink = smcLink;
        this.notificationNeverShow = smcNeverRemind;
        this.smcNotificationContentLayout = smcNotificationContentLayout;
        this.notificationMore = smcNotificationContentMore;
        this.notificationText = smcNotificationContentView;
        this.notificationClose = smcOk;
        this.notificationLayout = smcView;
        this.stbHelpLink = stbHelpLink;
        this.streamerContentView = streamerContentView;
    }

    /**
     * Returns the SwipeRefreshLayout the binding was built from, the same instance as
     * swipeRefresh.
     */
    @NonNull
    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentMainRemoteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the inflater return the layout's own root rather
        // than parent, which bind needs in order to cast it. parent still supplies layout
        // parameters.
        View root = inflater.inflate(R.layout.fragment_main_remote, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentMainRemoteBinding bind(@NonNull View rootView) {
        // Always holds the ID being looked up, so after a break it names the view that was
        // missing.
        int id;
        // Labeled block: each lookup breaks out on null, which skips the constructor and falls
        // through to the throw below. Only a run that finds every view reaches the return.
        missingId: {
            id = R.id.divider_line;
            View dividerLine = rootView.findViewById(id);
            if (dividerLine == null) {
                break missingId;
            }

            id = R.id.filter_toolbar_layout;
            ConstraintLayout filterToolbarLayout = rootView.findViewById(id);
            if (filterToolbarLayout == null) {
                break missingId;
            }

            id = R.id.fulong_timeout_error_help;
            TextView fulongTimeoutErrorHelp = rootView.findViewById(id);
            if (fulongTimeoutErrorHelp == null) {
                break missingId;
            }

            id = R.id.fulong_timeout_error_view;
            LinearLayout fulongTimeoutErrorView = rootView.findViewById(id);
            if (fulongTimeoutErrorView == null) {
                break missingId;
            }

            id = R.id.no_network_help;
            TextView noNetworkHelp = rootView.findViewById(id);
            if (noNetworkHelp == null) {
                break missingId;
            }

            id = R.id.no_network_view;
            LinearLayout noNetworkView = rootView.findViewById(id);
            if (noNetworkView == null) {
                break missingId;
            }

            id = R.id.no_subscription_textview;
            TextView noSubscriptionTextview = rootView.findViewById(id);
            if (noSubscriptionTextview == null) {
                break missingId;
            }

            id = R.id.no_subscription_view;
            LinearLayout noSubscriptionView = rootView.findViewById(id);
            if (noSubscriptionView == null) {
                break missingId;
            }

            id = R.id.refreshing_hint;
            TextView refreshingHint = rootView.findViewById(id);
            if (refreshingHint == null) {
                break missingId;
            }

            id = R.id.remote_empty;
            LinearLayout remoteEmpty = rootView.findViewById(id);
            if (remoteEmpty == null) {
                break missingId;
            }

            id = R.id.remote_empty_img;
            ImageView remoteEmptyImg = rootView.findViewById(id);
            if (remoteEmptyImg == null) {
                break missingId;
            }

            id = R.id.remote_recycler_view;
            RecyclerView remoteRecyclerView = rootView.findViewById(id);
            if (remoteRecyclerView == null) {
                break missingId;
            }

            // Not looked up by ID. A root of any other class throws ClassCastException here rather
            // than the missing-view exception.
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

            id = R.id.sba_subscription_learn_more;
            Button sbaSubscriptionLearnMore = rootView.findViewById(id);
            if (sbaSubscriptionLearnMore == null) {
                break missingId;
            }

            id = R.id.schedule_empty_view;
            LinearLayout scheduleEmptyView = rootView.findViewById(id);
            if (scheduleEmptyView == null) {
                break missingId;
            }

            id = R.id.search_empty_view;
            TextView searchEmptyView = rootView.findViewById(id);
            if (searchEmptyView == null) {
                break missingId;
            }

            id = R.id.servers_display_pattern;
            ImageButton serversDisplayPattern = rootView.findViewById(id);
            if (serversDisplayPattern == null) {
                break missingId;
            }

            id = R.id.servers_group_selector;
            ImageButton serversGroupSelector = rootView.findViewById(id);
            if (serversGroupSelector == null) {
                break missingId;
            }

            id = R.id.servers_refresh;
            ImageButton serversRefresh = rootView.findViewById(id);
            if (serversRefresh == null) {
                break missingId;
            }

            id = R.id.servers_sort_by;
            ImageButton serversSortBy = rootView.findViewById(id);
            if (serversSortBy == null) {
                break missingId;
            }

            id = R.id.smc_link;
            TextView smcLink = rootView.findViewById(id);
            if (smcLink == null) {
                break missingId;
            }

            id = R.id.smc_never_remind;
            TextView smcNeverRemind = rootView.findViewById(id);
            if (smcNeverRemind == null) {
                break missingId;
            }

            id = R.id.smc_notification_content_layout;
            FrameLayout smcNotificationContentLayout = rootView.findViewById(id);
            if (smcNotificationContentLayout == null) {
                break missingId;
            }

            id = R.id.smc_notification_content_more;
            TextView smcNotificationContentMore = rootView.findViewById(id);
            if (smcNotificationContentMore == null) {
                break missingId;
            }

            id = R.id.smc_notification_content_view;
            TextView smcNotificationContentView = rootView.findViewById(id);
            if (smcNotificationContentView == null) {
                break missingId;
            }

            id = R.id.smc_ok;
            TextView smcOk = rootView.findViewById(id);
            if (smcOk == null) {
                break missingId;
            }

            id = R.id.smc_view;
            ConstraintLayout smcView = rootView.findViewById(id);
            if (smcView == null) {
                break missingId;
            }

            id = R.id.stb_help_link;
            TextView stbHelpLink = rootView.findViewById(id);
            if (stbHelpLink == null) {
                break missingId;
            }

            id = R.id.streamer_content_view;
            LinearLayout streamerContentView = rootView.findViewById(id);
            if (streamerContentView == null) {
                break missingId;
            }

            // The root is cast again for the rootView parameter, so rootView and swipeRefresh
            // always reference one object.
            return new FragmentMainRemoteBinding((SwipeRefreshLayout) rootView, dividerLine,
                    filterToolbarLayout, fulongTimeoutErrorHelp, fulongTimeoutErrorView, noNetworkHelp,
                    noNetworkView, noSubscriptionTextview, noSubscriptionView, refreshingHint,
                    remoteEmpty, remoteEmptyImg, remoteRecyclerView, swipeRefresh, sbaSubscriptionLearnMore,
                    scheduleEmptyView, searchEmptyView, serversDisplayPattern, serversGroupSelector,
                    serversRefresh, serversSortBy, smcLink, smcNeverRemind, smcNotificationContentLayout,
                    smcNotificationContentMore, smcNotificationContentView, smcOk, smcView, stbHelpLink,
                    streamerContentView);
        }
        // Turns the numeric ID into its full resource name in package:type/entry form. For
        // example, a missing smc_ok is reported with an entry of smc_ok.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is unchecked, so it passes through bind and inflate without a throws
        // clause, and the caller never receives a partially built binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
