/*
 * Feeds a sectioned navigation list in which each ComputerGroup in groups is one section. Each
 * section's header shows the group's account, and its rows are the group's AccountInfo entries,
 * either account rows or an add-account row. setGroups swaps the data and redraws, and the section
 * hooks index groups by section and row to pick what to bind. The header edit button reports
 * clicks through onClick to the single LeftNaviItemClickListener given by setOnItemClickListener.
 */
package com.galsario.remote.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.bean.AccountInfo;
import com.galsario.remote.flavor.FlavorPolicy;
import com.galsario.remote.utils.CollectionHelper;
import com.galsario.remote.view.ComputerGroup;

import java.util.ArrayList;

public class LeftNaviAdapter extends SectionedAdapter implements View.OnClickListener
{
    private Activity activity;
    private LayoutInflater inflater;
    public ArrayList<ComputerGroup> groups;
    private LeftNaviItemClickListener clickListener;

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException here;
     * the activity is kept for the colour lookup in add-account rows.
     */
    public LeftNaviAdapter(Context context)
    {
        activity = (Activity) context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the given list itself, not a copy, and redraws every row; a null or empty list gives
     * zero sections.
     */
    public void setGroups(ArrayList<ComputerGroup> items)
    {
        this.groups = items;
        notifyDataSetChanged();
    }

    @Override
    protected int getSectionCount()
    {
        if (CollectionHelper.isEmpty(groups)) return 0;
        return groups.size();
    }

    @Override
    protected int getSectionItemCount(int sectionIndex)
    {
        int count = groups.get(sectionIndex).computers.size();
        if (CollectionHelper.isEmpty(groups.get(sectionIndex).computers)) count = 0;

        return count;
    }

    protected MainNavHeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType)
    {
        return new MainNavHeaderViewHolder(inflater.inflate(R.layout.left_navi_view_header, parent, false));
    }

    protected MainNavContentViewHolder createContentViewHolder(ViewGroup parent, int viewType)
    {
        return new MainNavContentViewHolder(inflater.inflate(R.layout.left_navi_view_content, parent, false));
    }

    protected void bindHeaderViewHolder(MainNavHeaderViewHolder holder, int sectionIndex)
    {
        String account = groups.get(sectionIndex).getId();
        String name = groups.get(sectionIndex).getName();
        String gateway = groups.get(sectionIndex).getPath();
        // When the group has no name, the title falls back to the part of the id before its last
        // @, so an id of user@host with an empty name shows user.
        holder.titleView.setText(TextUtils.isEmpty(name) ? account.substring(0, account.lastIndexOf("@")) : name);
        holder.summaryView.setText(account);
        holder.gatewayView.setText(gateway);

        // The edit button routes to this adapter's onClick, which hands the button view to the
        // item click listener.
        holder.editButton.setOnClickListener(this);

        // The gateway line is only shown for the STE edition
        switch(FlavorPolicy.Edition.fromCode("ste")){
            case STE:
                holder.gatewayView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void bindFooterView(RecyclerView.ViewHolder holder, int sectionIndex)
    {
    }

    /**
     * No section has a footer, which is why createFooterView can return null and bindFooterView is
     * empty.
     */
    @Override
    protected boolean hasFooter(int sectionIndex)
    {
        return false;
    }

    @Override
    protected void bindHeaderView(RecyclerView.ViewHolder holder, int sectionIndex)
    {
        bindHeaderViewHolder((MainNavHeaderViewHolder) holder, sectionIndex);
    }

    @Override
    protected void bindItemView(RecyclerView.ViewHolder holder, int sectionIndex, int itemIndex)
    {
        bindContentViewHolder((MainNavContentViewHolder) holder, sectionIndex, itemIndex);
    }

    @Override
    protected RecyclerView.ViewHolder createFooterView(ViewGroup parent, int viewType)
    {
        return null;
    }

    /**
     * Chooses the row's look from the AccountInfo type: 0 is an account row and 1 is the
     * add-account row. Any other type sets no view and only updates the tag, so a recycled holder
     * keeps its previous content.
     */
    protected void bindContentViewHolder(MainNavContentViewHolder holder, int sectionIndex, int itemIndex)
    {
        AccountInfo accountInfo = groups.get(sectionIndex).computers.get(itemIndex);
        switch (accountInfo.getType())
        {
            case 0:
                String account = accountInfo.getEmail();
                String name = accountInfo.getName();
                String gateway = accountInfo.getGateway();
                // Uses the same title fallback as the header: an empty name with the email
                // user@host shows user.
                holder.titleView.setText(TextUtils.isEmpty(name) ? account.substring(0, account.lastIndexOf("@")) : name);
                holder.summaryView.setText(account);
                holder.gatewayView.setText(gateway);
                holder.iconView.setImageResource(R.drawable.ic_drawer_account_icon);
                // a holder that showed the add-account row gets its summary and plain title back
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.titleView.setTextColor(holder.summaryView.getTextColors());

                // Only this switch makes the gateway visible again after case 1 hid it; in any
                // other edition the gateway keeps whatever visibility the holder last had.
                switch(FlavorPolicy.Edition.fromCode("ste")){
                    case STE:
                        holder.gatewayView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                holder.titleView.setText(accountInfo.getName());
                // The add-account row uses the sign-in colour and hides summary and gateway,
                // leaving only the title and icon.
                holder.titleView.setTextColor(activity.getResources().getColor(R.color.main_nav_sigin_text_color));
                holder.summaryView.setVisibility(View.GONE);
                holder.gatewayView.setVisibility(View.GONE);
                holder.iconView.setImageResource(R.drawable.drawer_add_icon);
                break;
        }

        // Tagging the row view lets code that receives the view recover its AccountInfo.
        holder.itemView.setTag(accountInfo);
    }

    @Override protected RecyclerView.ViewHolder createHeaderView(ViewGroup parent, int viewType)
    {
        return createHeaderViewHolder(parent, viewType);
    }

    @Override protected RecyclerView.ViewHolder createItemView(ViewGroup parent, int viewType)
    {
        return createContentViewHolder(parent, viewType);
    }

    public void setOnItemClickListener(LeftNaviItemClickListener listener)
    {
        clickListener = listener;
    }

    public interface LeftNaviItemClickListener
    {
        public void onItemClick(View view);
    }

    /**
     * Only the header edit buttons register this listener; a click before setOnItemClickListener
     * throws NullPointerException, since clickListener is still null.
     */
    @Override
    public void onClick(View v)
    {
        clickListener.onItemClick(v);
    }
}
