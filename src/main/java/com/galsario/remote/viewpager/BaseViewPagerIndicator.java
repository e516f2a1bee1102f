/*
 * Draws one image dot per page of a ViewPager in a horizontal row and marks the current page's dot
 * as enabled, so a state-list drawable can show it differently. setViewPager registers the
 * indicator as the pager's page-change listener and rebuilds the dots from the adapter's count.
 * onPageSelected then passes each new index to setCurrentItem, which stores it and refreshes the
 * enabled states. The icon must be chosen before setViewPager, because it is read only while the
 * dots are built.
 */
package com.galsario.remote.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.galsario.enterprise.CACHATTO2.R;

import java.util.ArrayList;
import java.util.List;

public class BaseViewPagerIndicator extends LinearLayout implements
        ViewPager.OnPageChangeListener
        {
	/**
	 * Holds the dots in page order, so index i is the dot of page i.
	 */
	private List<View> indicators = new ArrayList<View>();
	private int iconResId = 0;
	private int currentItem = 0;

	public BaseViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		iconResId = getIndicatorIconResId();
	}
	
	protected int getIndicatorIconResId() {
		return R.drawable.page_indicator_selector;
	}
	
	public void setIndicatorIconResId(int resId) {
		iconResId = resId;
	}

	private void addIndicators(ViewPager viewpager) {
		if (null == viewpager) {
			return;
		}

		indicators.clear();
		// the dots of an earlier pager go as well
		removeAllViews();

		final int count = viewpager.getAdapter().getCount();

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = 2;
		params.rightMargin = 2;
		params.gravity = Gravity.CENTER;
		for (int i = 0; i < count; i++) {
			View item = new ImageView(getContext());
			((ImageView) item).setImageResource(iconResId);
			// With a single page, its one dot is GONE but still kept in the list.
			if(count <= 1)
            {
                item.setVisibility(View.GONE);
            }
			indicators.add(item);
			addView(item, params);
		}
	}

	public void setViewPager(ViewPager viewpager) {
		if (null == viewpager) {
			return;
		}

		// Clearing first drops any listener already set on the pager. The pager must already have
		// an adapter, or the call throws.
		viewpager.setOnPageChangeListener(null);
		if (null != viewpager.getAdapter()) {
			viewpager.setOnPageChangeListener(this);
		} else {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		addIndicators(viewpager);
	}

	public void setViewPagerAtItem(ViewPager viewpager, int index) {
		setViewPager(viewpager);
		setCurrentItemWithPager(index, viewpager);
	}
	
	public void setCurrentItemWithPager(int index, ViewPager viewpager) {
	    if(viewpager!=null)
	    {
	        viewpager.setCurrentItem(index);
	    }
		setCurrentItem(index);
	}

	public void setCurrentItem(int index) {
		currentItem = index;
		updateIndicators();
	}
	
	public int getCurrentItem() {
		return currentItem;
	}

	public void updateIndicators() {
		// An index above the dot count is pulled back to the last dot. An index equal to the
		// count, or below zero, reaches the catch instead and leaves every dot disabled.
		if (currentItem > indicators.size()) {
			currentItem = indicators.size() - 1;
		}

		for (View item : indicators) {
			item.setEnabled(false);
		}
		
        try {
		    indicators.get(currentItem).setEnabled(true);
        } catch(IndexOutOfBoundsException e) {
            // do nothing
        }
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		setCurrentItem(index);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
	}
}
