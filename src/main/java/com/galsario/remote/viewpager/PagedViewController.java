/*
 * Manages a paged screen: it inflates a root layout, attaches a ProviderPagerAdapter whose pages
 * come from the subclass, and attaches a dot indicator that follows the page. Callers run
 * createView first, which keeps the indicator's page and the current orientation and discards
 * earlier views. They then run init, which binds the pager with the count from getPages, calls the
 * onViewCreated hook and sets up the indicator. bindViewPager repeats the adapter binding alone,
 * for a fresh page count. The controller is the adapter's page provider, so subclasses supply page
 * views through createPage and destroyPage and tune layouts through the protected getters.
 */
package com.galsario.remote.viewpager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.galsario.enterprise.CACHATTO2.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PagedViewController implements ProviderPagerAdapter.PageProvider {
    private final static Logger LOG = LoggerFactory.getLogger("ST-View");

    private int orientation;
    protected ViewPager viewPager;
    protected ProviderPagerAdapter pageAdapter;
    protected View rootView;
    private BaseViewPagerIndicator indicator;
    protected int pageCount = 0;
    protected int currentPage = 0;

    private boolean initialized = false;

    protected Context context;
    protected LayoutInflater inflater;


    protected int getMainLayoutResId() {
        return R.layout.viewpage_main_base;
    }

    protected int getViewPagerResId() {
        return R.id.viewpager;
    }

    protected int getIndicatorLayoutResId() {
        return R.layout.viewpager_indicator_layout;
    }

    protected int getIndicatorResId() {
        return R.id.page_indicator;
    }

    /**
     * Zero or below keeps the indicator's own icon; any positive value replaces it in
     * setupIndicator.
     */
    protected int getIndicatorIconOverrideResId(){
        return 0;    
    }
    
    /**
     * A negative margin, the default, means an inflated indicator is never added to the layout.
     */
    protected int getIndicatorBottomMargin() {
    	return -1;
    }


    protected PagedViewController(Context context) {
        this.context = context;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public View createView() {
        // Reads the page from the indicator before release nulls it, so a rebuilt view starts on
        // the page last shown.
        syncCurrentPage();
        this.release();

        orientation = context.getResources().getConfiguration().orientation;
        rootView = inflater.inflate(getMainLayoutResId(), null);

        return rootView;
    }

    protected abstract List<Object> getPages();

    public void init() {
        // Needs rootView from createView. A second call with no createView in between only logs.
        if(false == this.initialized) {
            initViews();
        }
        else{
            LOG.warn("BaseViewPager::Doesn't support double init");
        }
    }

    public void bindViewPager() {
        viewPager = (ViewPager) rootView.findViewById(getViewPagerResId());
        viewPager.setAdapter(null);
        // Unlike init, this skips onViewCreated and reuses the existing indicator, which is
        // rebuilt for the new count.
        pageAdapter = new ProviderPagerAdapter(refreshPageCount());
        pageAdapter.setPageProvider(this);
        viewPager.setAdapter(pageAdapter);
        if(null != indicator) {
            indicator.setViewPagerAtItem(viewPager, currentPage);
        }
    }

    private void initViews() {
        viewPager = (ViewPager) rootView.findViewById(getViewPagerResId());
        viewPager.setAdapter(null);
        pageAdapter = new ProviderPagerAdapter(refreshPageCount());
        pageAdapter.setPageProvider(this);
        viewPager.setAdapter(pageAdapter);

        onViewCreated(rootView, context);

        setupIndicator();
        this.initialized = true;
    }

    private void setupIndicator() {
        indicator = (BaseViewPagerIndicator) rootView.findViewById(getIndicatorResId());
        // When the main layout has no view with this id, an indicator is inflated from its own
        // layout.
        if(indicator == null) {
            indicator = (BaseViewPagerIndicator) inflater.inflate(getIndicatorLayoutResId(), null);
            addIndicatorToLayout();
        }

        int resid = getIndicatorIconOverrideResId();
        if(resid > 0) {
            indicator.setIndicatorIconResId(resid);
        }
        indicator.setViewPagerAtItem(viewPager, currentPage);
    }
    
    protected void addIndicatorToLayout() {
    	int bottomMargin = getIndicatorBottomMargin();
    	
    	if(bottomMargin>=0) {
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        params.bottomMargin = bottomMargin;
	        ((ViewGroup) rootView).addView(indicator, params);
    	}
    }

    private int syncCurrentPage(){
        // Without an indicator, the last stored page is kept.
        if(indicator != null) {
            this.currentPage = indicator.getCurrentItem();
        }
        return this.currentPage;
    }

    public void setCurrentPage(int page) {
        // Clamps into 0..pageCount-1: with 5 pages, 7 becomes 4 and -2 becomes 0. With zero pages
        // the result is -1.
        if(page < 0) {
            this.currentPage = 0;
        }
        else if(page >= this.pageCount) {
            this.currentPage = this.pageCount - 1;
        }
        else{
            this.currentPage = page;
        }
        if(null != this.viewPager) {
            this.viewPager.setCurrentItem(this.currentPage);
        }
    }

    protected void release() {
        if(null != viewPager) {
            // The provider is detached before the adapter is removed, so page teardown done by the
            // pager then no longer reaches this controller. pageAdapter is set whenever viewPager
            // is, since both binding paths assign them together.
            pageAdapter.setPageProvider(null);
            viewPager.setAdapter(null);
            viewPager.removeAllViews();
        }
        if(null != rootView) {
            ((ViewGroup)rootView).removeAllViews();
        }
        if(null != indicator) {
            indicator.removeAllViews();
        }
        pageAdapter = null;
        viewPager = null;
        rootView = null;
        indicator = null;
        initialized = false;
    }

    private int refreshPageCount() {
        List<Object> pages = getPages();
        // A null list keeps the previous count.
        if(pages != null) {
            pageCount = pages.size();
        }
        return pageCount;
    }

    public void restoreState(Bundle bundle) {
        onRestoreState(bundle);
        // Clamps the restored index against the current page count, and moves the pager if one is
        // bound.
        setCurrentPage(currentPage);
    }

    protected void onRestoreState(Bundle bundle) {
        readPageIndex(bundle);
    }

    private void readPageIndex(Bundle bundle) {
        if(bundle == null) {
            return;
        }
        currentPage = bundle.getInt("ViewpagerIndex", 0);
    }

    public void resetCurrentPage() {
        currentPage = 0;
    }

    protected void onViewCreated(View rootView, Context context){};
    protected void onOrientationChanged(){};

    public boolean checkOrientationChanged() {
        // The orientation stored by createView is not updated here, so this keeps returning true
        // until createView runs again.
        boolean changed = orientation != context.getResources().getConfiguration().orientation;
        if(changed) {
            onOrientationChanged();
        }
        return changed;
    }

    @Override
    public View createPage(int position) {
        return null;
    }

    @Override
    public void destroyPage(View view, int position) {
    }
}
