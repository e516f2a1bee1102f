/*
 * Connects a ViewPager to a PageProvider. The page count is fixed at construction, and each page
 * view is created and destroyed by the provider, while the adapter adds it to and removes it from
 * the pager. The view itself serves as the page key, which is why isViewFromObject compares by
 * identity. Without a provider, no pages are created and teardown only removes the view.
 */
package com.galsario.remote.viewpager;

import android.os.Parcelable;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ProviderPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    private PageProvider provider;
    private int pageCount = 0;
    
    public ProviderPagerAdapter(int pageCount){
        this.pageCount = pageCount;
    }

    public void setPageProvider(PageProvider provider) {
        this.provider = provider;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * A null view from the provider is neither added nor usable as a key; it is returned as is.
     */
    @Override
    public Object instantiateItem(View container, int postion) {
        View view = null;
        if(null != provider){
            view = provider.createPage(postion);
            if(null != view){
                ((ViewPager) container).addView(view, 0);
            }
        }
        return view;
    }

    @Override
    public void destroyItem(View container, int postion, Object object) {
        if(null != provider){
            provider.destroyPage((View) object, postion);
        }
        // Errors while removing the view are ignored; the provider has already been told.
        try {
            ((ViewPager) container).removeView((View) object);
        } catch (Exception e) { }
    }

    @Override
    public void finishUpdate(View container) {
    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public boolean isViewFromObject(View container, Object obj) {
        return (container == obj);
    }

    /**
     * No adapter state is saved, so restoreState has nothing to read.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader){
    }


    public static interface PageProvider {
        public View createPage(int position);
        public void destroyPage(View view, int position);
    }
}
