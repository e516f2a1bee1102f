/*
 * Horizontal strip of child views that the user can drag sideways when their total width exceeds
 * the panel. With AvgLayout, the width is shared evenly among non-divider children, but no child
 * gets less than AvgWidth. After each layout or drag, previous and next indicators in the parent
 * are shown or hidden, and a release that ends a drag is turned into a cancel.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.utils.ViewUtils;

public class ScrollPanel extends LinearLayout {
    public interface OnScrollListener {
        public void onScrolled();
    }

    /**
     * Subclasses may override these four IDs to use other indicator and shadow views in the
     * parent.
     */
    protected int getPreviousIndicatorId() {
        return R.id.scrollpanel_indicator_previous;
    }

    protected int getPreviousShadowId() {
        return R.id.scrollpanel_previous_shadow;
    }

    protected int getNextIndicatorId() {
        return R.id.scrollpanel_indicator_next;
    }

    protected int getNextShadowId() {
        return R.id.scrollpanel_next_shadow;
    }

    private int              contentWidth;
    private int              maxScrollX;
    private boolean          hasScrolled    = false;
    private boolean          scrollable     = false;
    private boolean          forceNoScroll  = false;
    private GestureDetector  gestureDetector;

    private View             prevIndicator;
    private View             nextIndicator;
    private View             prevShadow;
    private View             nextShadow;

    private final int        defaultAvgWidth = 60;
    private final String     avgLayoutAttr   = "AvgLayout";
    private final String     avgWidthAttr    = "AvgWidth";
    private final String     dividerTag      = "divider";
    private boolean          avgLayout       = false;
    private int              avgWidth        = -1;
    private OnScrollListener scrollListener  = null;

    public ScrollPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both attributes are read with a null namespace, so attrs must not be null. AvgWidth is
        // given in dp (default 60) and stored in pixels.
        avgLayout = attrs.getAttributeBooleanValue(null, avgLayoutAttr, false);
        if (avgLayout) {
            int avgW = attrs.getAttributeIntValue(null, avgWidthAttr, defaultAvgWidth);
            avgWidth = ViewUtils.dpToPx(getContext(), avgW);
        }

        maxScrollX = -1;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scrollable || forceNoScroll)
                    return true;

                // distanceX is the movement since the last scroll event, positive when the finger
                // moves left, so adding it makes the content follow the finger. The result is
                // clamped to [0, maxScrollX]; for example, 100 + 30 with a maximum of 120 gives
                // 120.
                int scrollX = getScrollX() + (int)distanceX;
                if (scrollX > maxScrollX)
                    scrollX = maxScrollX;
                else if (scrollX < 0)
                    scrollX = 0;

                if (scrollListener != null)
                    scrollListener.onScrolled();

                scrollTo(scrollX, 0);
                updateVisibility();
                hasScrolled = true;
                return true;
            }

        });
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    private void findViews(ViewGroup v) {
        // The views are looked up in the parent, not in this panel, and must all exist there
        // because updateVisibility uses them without null checks.
        prevIndicator = v.findViewById(getPreviousIndicatorId());
        nextIndicator = v.findViewById(getNextIndicatorId());
        prevShadow = v.findViewById(getPreviousShadowId());
        nextShadow = v.findViewById(getNextShadowId());
    }

    private void updateVisibility() {
        int visibleOffset = 4;
        int visibility = getScrollX() > 0 ? View.VISIBLE : View.INVISIBLE;
        prevIndicator.setVisibility(visibility);
        prevShadow.setVisibility(visibility);

        // 4 is the value of View.INVISIBLE, so the next-side views hide once the scroll reaches
        // maxScrollX. While maxScrollX is -1, both sides are hidden at scroll 0.
        visibility = getScrollX() < maxScrollX ? View.VISIBLE : visibleOffset;
        nextIndicator.setVisibility(visibility);
        nextShadow.setVisibility(visibility);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs after LinearLayout has placed the children, so in AvgLayout mode these positions
        // replace LinearLayout's. It also recomputes the scroll range before visibility is
        // updated.
        layoutChildren();

        findViews((ViewGroup)getParent());
        updateVisibility();
    }

    private boolean isDivider(View v) {
        String tag = null;
        try {
            if (v == null)
                return false;
            tag = (String)v.getTag();
            if (tag != null && tag.equals(dividerTag)) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    private void layoutChildren() {
        int childCount = getChildCount();
        final int parentWidth = getWidth();
        int childWidth;

        if (avgLayout) {
            // share the width left by dividers evenly among the other visible children
            int cnt = 0;
            View child;
            // Example: a 300 px panel with one 2 px divider and three items gives (300 - 2) / 3 =
            // 99 px each; with avgWidth 120 px, each item gets 120 px. If cnt stays 0, the width
            // is left undivided.
            childWidth = parentWidth;
            for (int i = 0; i < childCount; i++) {
                child = getChildAt(i);
                if (View.GONE == child.getVisibility())
                    continue;

                if (isDivider(child)) {
                    childWidth -= child.getWidth();
                } else {
                    cnt++;
                }
            }
            if (cnt != 0)
                childWidth = childWidth / cnt;
            if (childWidth < avgWidth) {
                scrollable = true;
                childWidth = avgWidth;
            } else {
                scrollable = false;
            }
        } else {
            childWidth = 0;
        }

        int left = 0;
        int top = 0;
        View child;
        for (int i = 0; i < childCount; i++) {
            child = getChildAt(i);
            if (View.GONE == child.getVisibility())
                continue;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)child.getLayoutParams();

            if (avgLayout) {
                left += lp.leftMargin;
                if (isDivider(child)) {
                    // Dividers keep their measured size and top margin; other children get the
                    // shared width and the full panel height.
                    child.layout(left, top + lp.topMargin, left + child.getWidth(), top + lp.topMargin + child.getHeight());
                    left = left + child.getWidth() + lp.rightMargin;
                } else {
                    child.layout(left, top, left + childWidth, top + getHeight());
                    left = left + childWidth + lp.rightMargin;
                }
            } else {
                // Without AvgLayout, children keep LinearLayout's positions and their widths are
                // only summed, margins included, to find the content width.
                left += lp.leftMargin + child.getWidth() + lp.rightMargin;
            }
        }

        contentWidth = left;
        // Continuing the example with no margins, 3 * 120 + 2 = 362 px of content in a 300 px
        // panel gives maxScrollX 62. This final check decides scrollable in both modes.
        maxScrollX = contentWidth - getWidth();
        this.scrollable = maxScrollX > 0;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // reset offset
        scrollTo(0, 0);
        // Returns to the start and marks the range unknown until the next layout recomputes it for
        // the new size.
        maxScrollX = -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts undragged. The down event goes to the children once, and
                // returning true keeps the rest of the gesture here.
                hasScrolled = false;
                super.dispatchTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if (hasScrolled) {
                    // Turning the release of a drag into a cancel keeps children from treating it
                    // as a click; the event object itself is changed.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                hasScrolled = false;
        }
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setForceNoScroll(boolean force) {
        this.forceNoScroll = force;
    }
}
