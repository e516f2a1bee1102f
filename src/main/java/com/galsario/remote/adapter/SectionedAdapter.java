package com.galsario.remote.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A SectionedAdapter for RecyclerView that separates sections with header and
 * footer views
 * 
 * 
 * @param <H>
 *            header view holder class extends RecyclerView.ViewHolder
 * @param <VH>
 *            normal view holder class extends RecyclerView.ViewHolder
 * @param <F>
 *            footer view holder class extends RecyclerView.ViewHolder
 */
public abstract class SectionedAdapter<H extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int[] sectionIndexes = null;
    private int[] positionIndexes = null;
    private boolean[] headerFlags = null;
    private boolean[] footerFlags = null;
    private int itemCount = 0;

    public SectionedAdapter() {
        registerAdapterDataObserver(new SectionObserver());
    }

    @Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
        rebuild();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    private void rebuild() {
        itemCount = computeItemCount();
        allocateIndexes(itemCount);
        buildIndex();
    }

    private int computeItemCount() {
        int count = 0;
        int sections = getSectionCount();

        for (int section = 0; section < sections; section++) {
            count += getSectionItemCount(section) + 1 + (hasFooter(section) ? 1 : 0);
        }

        return count;
    }

    private void buildIndex() {
        int position = 0;
        int sectionCount = getSectionCount();

        for (int section = 0; section < sectionCount; section++) {
            setEntry(position++, true, false, section, 0);

            for (int itemIndex = 0; itemIndex < getSectionItemCount(section); itemIndex++) {
                setEntry(position++, false, false, section, itemIndex);
            }

            if (hasFooter(section)) {
                setEntry(position++, false, true, section, 0);
            }
        }
    }

    private void allocateIndexes(int itemCount) {
        sectionIndexes = new int[itemCount];
        positionIndexes = new int[itemCount];
        headerFlags = new boolean[itemCount];
        footerFlags = new boolean[itemCount];
    }

    private void setEntry(int position, boolean isHeader, boolean isFooter, int section, int index) {
        headerFlags[position] = isHeader;
        footerFlags[position] = isFooter;
        sectionIndexes[position] = section;
        positionIndexes[position] = index;
    }

    // Methods passed to views

    // 让子类实现各类
    // 视图类
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (isHeaderViewType(type)) {
            return createHeaderView(parent, type);
        } else if (isFooterViewType(type)) {
            return createFooterView(parent, type);
        } else {
            return createItemView(parent, type);
        }
    }

    // 让子类实现各种 View
    // 的绑定方法
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = sectionIndexes[position];
        int index = positionIndexes[position];

        if (isHeader(position)) {
            bindHeaderView((H) holder, section);
        } else if (isFooter(position)) {
            bindFooterView((F) holder, section);
        } else {
            bindItemView((VH) holder, section, index);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionIndexes == null) {
            rebuild();
        }

        int section = sectionIndexes[position];
        int index = positionIndexes[position];

        if (isHeader(position)) {
            return getHeaderViewType(section);
        } else if (isFooter(position)) {
            return getFooterViewType(section);
        } else {
            return getItemViewType(section, index);
        }
    }

    class SectionObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            rebuild();
        }
    }

    // query methods
    public boolean isHeader(int position) {
        if (headerFlags == null) {
            rebuild();
        }
        return headerFlags[position];
    }

    public boolean isFooter(int position) {
        if (footerFlags == null) {
            rebuild();
        }
        return footerFlags[position];
    }

    // abstract methods

    // how many sections
    protected abstract int getSectionCount();

    // how many items each section has
    protected abstract int getSectionItemCount(int section);

    // section and sub-item
    protected abstract VH createItemView(ViewGroup parent, int type);

    // should return a header view holder
    protected abstract H createHeaderView(ViewGroup parent, int type);

    // should define whether this section has a footer or not
    protected abstract boolean hasFooter(int section);

    // create footer view holder
    protected abstract F createFooterView(ViewGroup parent, int type);

    // bind footer <-> footer view holder
    protected abstract void bindFooterView(F holder, int section);

    // bind header <-> header view holder
    protected abstract void bindHeaderView(H holder, int section);

    /**
     * 綁定子選項的顯示元件
     */
    protected abstract void bindItemView(VH holder, int section, int index);

    // optional methods to override

    // -1 for header, -2 for footer, -3 for normal
    protected int getHeaderViewType(int section) {
        return -1;
    }

    protected int getFooterViewType(int section) {
        return -2;
    }

    protected int getItemViewType(int section, int index) {
        return -3;
    }

    // just in case we want different view types for headers/items/footers
    protected boolean isHeaderViewType(int type) {
        return type == -1;
    }

    protected boolean isFooterViewType(int type) {
        return type == -2;
    }
}
