/*
 * Shows a subclass-supplied content view in a PopupWindow placed relative to a toolbar anchor
 * view. togglePopup creates the window lazily through setupPopup from createContentView on first
 * use. It then alternates between showPopup and dismissal, running onPopupShown or onPopupHidden
 * afterwards. showPopup picks a screen position by platform version, multi-window mode and whether
 * the anchor sits near the top, and sizes the embedded list in some branches. Once the popup is
 * shown, it hands the content to the session screen listener. The window reference is shared by
 * the synchronized show, dismiss and query methods.
 */
package com.galsario.remote.session.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.session.SessionListener;
import com.galsario.remote.utils.ViewUtils;

import java.lang.reflect.Field;

abstract class ToolbarPopup extends ToolbarPanel {
    private PopupWindow popupWindow = null;
    protected final ToolbarState toolbarState;

    public int getPopupWidth() {
        return popupWidth;
    }

    private int popupWidth;
    protected SessionListener.SessionScreenListener sessionScreenListener;

    public ToolbarPopup(View anchorView, Handler handler,
                        Handler mouseHandlerls, PopupListener popupListener,
                        SessionListener.SessionScreenListener mainSessionListener,
                        ToolbarState state) {
        super(anchorView, handler, mouseHandlerls, popupListener);
        Context context = anchorView.getContext();
        this.toolbarState = state;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Three quarters of the smaller display dimension; for example, 1080 by 2280 gives 810.
        popupWidth = Math.min(metrics.heightPixels, metrics.widthPixels) * 3 / 4;
        sessionScreenListener = mainSessionListener;
    }

    /**
     * Does nothing if the subclass returns null, which leaves popupWindow null so togglePopup
     * returns early. The empty ColorDrawable gives the window a background, which older
     * PopupWindow versions need before outside touches dismiss it.
     */
    protected final void setupPopup() {
        View view = createContentView();
        if (view != null) {
            popupWindow = new PopupWindow(view, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            // setElevation exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.setElevation(40f);
            }
        }
    }

    /**
     * Does nothing before a window exists or while it is hidden, and it does not call
     * onPopupHidden.
     */
    protected final synchronized void dismissPopup() {
        LOG.trace("");
        if (popupWindow == null) return;
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    protected final synchronized boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * On API 24 and up in multi-window mode, walks three parents up from the activity's content
     * view and returns that ancestor's height. Any missing link, or being outside multi-window
     * mode, yields 0.
     */
    int getWindowHeight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (((Activity) anchorView.getContext()).isInMultiWindowMode()) {
                View content = ((Activity) anchorView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
                if (content != null && content.getParent() != null) {
                    View decorView = (View) content.getParent();
                    if (decorView != null && decorView.getParent() != null) {
                        View split = (View) decorView.getParent();
                        if (split != null && split.getParent() != null) {
                            View feed = (View) split.getParent();
                            if (feed != null) {
                                return feed.getHeight();
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Same walk as getWindowHeight, but returns the ancestor's top within its parent, or 0.
     */
    int getWindowTop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (((Activity) anchorView.getContext()).isInMultiWindowMode()) {
                View content = ((Activity) anchorView.getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
                if (content != null && content.getParent() != null) {
                    View decorView = (View) content.getParent();
                    if (decorView != null && decorView.getParent() != null) {
                        View split = (View) decorView.getParent();
                        if (split != null && split.getParent() != null) {
                            View feed = (View) split.getParent();
                            if (feed != null)
                                return feed.getTop();

                        }
                    }
                }
            }
        }
        return 0;
    }


    protected final synchronized void showPopup() {
        LOG.trace("");
        if (popupWindow == null) return;

        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The drawable follows mouse visibility in the shared toolbar state; content without a
        // view of id content keeps its own background.
        View background = popupWindow.getContentView().findViewById(R.id.content);
        if (background != null) {
            if (toolbarState.isMouseVisible()) {
                background.setBackgroundResource(R.drawable.session_popup_bg);
            } else {
                background.setBackgroundResource(R.drawable.session_popup_bg_up);
            }
        }

        int spinnerWidth = anchorView.getWidth();
        // Shifts the popup left so its centre lines up with the anchor's. For example, a popup 810
        // wide and an anchor 210 wide give 300.
        int displacedX = (popupWidth - spinnerWidth) / 2;

        // The window stays non-focusable while it is placed and handed to the listener; focus is
        // switched on at the end.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);

        // In case of anchor view is at the bottom or top of the screen.
        int x;
        int y;
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // The anchor counts as at the top when its top edge is within 150 pixels of the screen
        // top. Most branches below then place the popup under the anchor.
        boolean isOnTopOfScreen = location[1] <= 150;
        // API 19 to 24. API 24 positions by hand with showAtLocation, while 19 to 23 use
        // showAsDropDown with a gravity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                ListView listView = popupWindow.getContentView().findViewById(R.id.listView);
                if (listView != null) {
                    listView.setVerticalScrollBarEnabled(false);
                    listView.setHorizontalScrollBarEnabled(false);
                }
                // Sizing the list to its items and then measuring the whole content yields the
                // height needed to place the popup above the anchor.
                sizeListToContent(listView);
                popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int measuredHeight = popupWindow.getContentView().getMeasuredHeight();
                x = location[0] - displacedX;

                if (((Activity) anchorView.getContext()).isInMultiWindowMode()) {
                    int[] location1 = new int[2];
                    anchorView.getLocationInWindow(location1);
                    ((Activity) anchorView.getContext()).getWindow().getDecorView();
                    int offset = location1[1] - getWindowTop();
                    // isOffset is true when the anchor's bottom, measured from the window top,
                    // does not equal the window height, and the popup then goes below the anchor.
                    // Otherwise it goes above with a 5-pixel gap. For example, with window height
                    // 1200, anchor offset 1100 and anchor height 100, isOffset is false, so y is
                    // the anchor top minus the popup height minus 5.
                    boolean isOffset = offset + anchorView.getHeight() != getWindowHeight();
                    if (isOffset) {
                        y = location[1] + anchorView.getHeight();
                    } else
                        y = location[1] - measuredHeight - 5;
                } else {
                    // At the top, y is the anchor's bottom edge. Otherwise y is the screen height
                    // minus the anchor and popup heights, and both cases then lift 5 pixels. For
                    // example, with screen height 2000, anchor 100 and popup 400: 2000 - 100 - 400
                    // - 5 = 1495.
                    y = isOnTopOfScreen ? location[1] + anchorView.getHeight()
                            : ViewUtils.getScreenHeight((Activity) anchorView.getContext(), false, 0) - anchorView.getHeight() - measuredHeight;
                    y -= 5;
                    LOG.trace("location x:{}, y:{}", location[0], location[1]);
                    LOG.trace("offset:{}, x:{}, y:{}, popup window's measuredHeight:{}, toolbar height:{}", displacedX, x, y, popupWindow.getContentView().getMeasuredHeight(), anchorView.getHeight());
                }
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                LOG.trace("offset:{}, tool width:{}, height:{}", displacedX, anchorView.getWidth(), anchorView.getHeight());
                // -displacedX centres the popup on the anchor, and 5 drops it slightly; the
                // gravity follows isOnTopOfScreen.
                popupWindow.showAsDropDown(anchorView, -displacedX, 5, isOnTopOfScreen ? Gravity.TOP : Gravity.BOTTOM);
            }
        } else {
            x = location[0] - displacedX;
            // Above API 24 in multi-window mode, the same window-edge test as in the API 24 branch
            // decides between below and above the anchor.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N
                    && ((Activity) anchorView.getContext()).isInMultiWindowMode()) {
                int[] location1 = new int[2];
                anchorView.getLocationInWindow(location1);
                int offset = location1[1] - getWindowTop();
                boolean isOffset = offset + anchorView.getHeight() != getWindowHeight();
                ListView listView = popupWindow.getContentView().findViewById(R.id.listView);
                if (listView != null) {
                    listView.setVerticalScrollBarEnabled(false);
                    listView.setHorizontalScrollBarEnabled(false);
                }
                sizeListToContent(listView);
                popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int measuredHeight = popupWindow.getContentView().getMeasuredHeight();
                if (isOffset) {
                    y = location[1] + anchorView.getHeight();
                } else
                    y = location[1] - measuredHeight - 5;
                popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
            } else {
                // With BOTTOM gravity, PopupWindow measures y from the bottom edge, so the popup
                // sits one anchor height above the screen bottom. With TOP gravity, y is the
                // anchor's bottom edge.
                y = isOnTopOfScreen ? location[1] : 0;
                y += anchorView.getHeight();
                popupWindow.showAtLocation(anchorView, Gravity.LEFT | (isOnTopOfScreen ? Gravity.TOP : Gravity.BOTTOM), x, y);
            }
        }

        popupWindow.update();
        if (sessionScreenListener != null)
            sessionScreenListener.onPopupContentShown(popupWindow.getContentView());
        // Focus is enabled only after the listener has seen the content, and the following update
        // applies it to the visible window.
        popupWindow.setFocusable(true);

        popupWindow.update();
    }

    /**
     * Message 112 is sent on every toggle, even when no window can be created. The show and hide
     * hooks run only from here; showPopup, dismissPopup and hidePopup call neither.
     */
    protected final void togglePopup() {
        handler.sendEmptyMessage(112);
        if (popupWindow == null) {
            setupPopup();
            if (popupWindow == null) return;
        }

        if (!popupWindow.isShowing()) {
            showPopup();
            onPopupShown();
        } else {
            popupWindow.dismiss();
            onPopupHidden();
        }
    }

    protected void onPopupShown() {
    }

    protected void onPopupHidden() {
    }

    @Override
    protected final void hidePopup() {
        dismissPopup();
    }

    protected abstract View createContentView();

    /**
     * Reads the static constant SEM_DESKTOP_MODE_ENABLED and the instance field
     * semDesktopModeEnabled of Configuration by reflection, and reports true when they are equal.
     * A missing or unreadable field is swallowed and yields false.
     */
    boolean isSemDesktopMode() {
        boolean isSemDesktop = false;
        Configuration mConfiguration = anchorView.getContext().getResources().getConfiguration();
        try {
            Field mField = mConfiguration.getClass().getField("SEM_DESKTOP_MODE_ENABLED");
            if (mField.getInt(mConfiguration.getClass())
                    == mConfiguration.getClass().getField("semDesktopModeEnabled")
                    .getInt(mConfiguration)) {
                isSemDesktop = true;
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        }

        return isSemDesktop;
    }

    /**
     * Sets the list's layout height to the sum of its item heights, plus the dividers, plus 10 dp
     * of padding. Items are measured at the theme's small preferred item height when that resolves
     * to a positive size and desktop mode is off, and otherwise at their natural height. For
     * example, 3 items of 96 px with 2 px dividers give 288 + 4 + 10 dp. Any exception, including
     * from a null list, adapter or layout params, is printed, and the height is left as it was.
     */
    public void sizeListToContent(ListView list) {
        try {
            ListAdapter adapter = list.getAdapter();

            TypedValue tv = new TypedValue();
            list.getContext().getTheme()
                    .resolveAttribute(android.R.attr.listPreferredItemHeightSmall, tv, true);
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) list.getContext().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
                    metrics);
            float dimension = tv.getDimension(metrics);

            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View mView = adapter.getView(i, null, list);
                if (dimension > 0 && !isSemDesktopMode()) {
                    mView.measure(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                            .makeMeasureSpec((int) dimension,
                                    View.MeasureSpec.EXACTLY));
                } else {
                    mView.measure(View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                            .makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED));
                }
                totalHeight += mView.getMeasuredHeight();

            }
            totalHeight +=
                    list.getDividerHeight() * (adapter.getCount() - 1) + ViewUtils.dpToPx(list.getContext(), 10);   //add padding

            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = totalHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
