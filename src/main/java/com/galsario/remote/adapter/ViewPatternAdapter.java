/*
 * Lists ViewConfig display options as rows that each show a radio button, a checkbox or neither,
 * depending on the option's pattern. applyPattern updates the selection: COMPUTER and GROUP behave
 * as a radio pair, while COMPACT and the three SHOW options toggle on their own.
 * setPatternsEnabled changes the visible flag of the radio and collapse/expand entries, and
 * binding turns that flag into enabled or disabled widgets. Both methods change the caller's
 * ViewConfig objects in place and then redraw every row.
 */
package com.galsario.remote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.view.ViewConfig;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 選擇顯示設定的 RecyclerView Adapter
 * 
 * 
 */
public class ViewPatternAdapter extends RecyclerView.Adapter<ViewPatternHolder> {
	private final Logger logger = LoggerFactory.getLogger("ST-Remote");
	
    final private Context context;
    private ArrayList<ViewConfig> patterns;

    private final LayoutInflater inflater;
    /**
     * Last value passed to setPatternsEnabled; it starts false, so a first call with false returns
     * without changing any entry.
     */
    private boolean enabled;

    public ViewPatternAdapter(Context context, ArrayList<ViewConfig> patterns) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The list is kept by reference, so applyPattern and setPatternsEnabled change the
        // caller's ViewConfig objects.
        this.patterns = patterns;
    }


    public ViewPatternHolder createPatternHolder(ViewGroup parent, int i) {
        View itemView = inflater.inflate(R.layout.view_pattern_selector_item_layout, parent, false);
        return new ViewPatternHolder(itemView);
    }

    // 绑定要显示的内容
    public void bindPatternHolder(ViewPatternHolder holder, int i) {
        ViewConfig pattern = patterns.get(i);
        // getIndex supplies the title's string resource; isVisible decides whether the row's
        // widgets are drawn enabled, not whether the row is shown.
        holder.title.setText(context.getResources().getString(pattern.getIndex()));
        holder.setItemEnabled(pattern.isVisible());
        // Hidden on every bind so a recycled holder does not keep a divider; only GROUP and
        // EXPAND_ALL turn it back on.
        holder.divider.setVisibility(View.GONE);

        switch (pattern.getPattern()) {
        case VIEW_PATTERN_COMPUTER:
            holder.checkBox.setVisibility(View.GONE);
            holder.radioButton.setVisibility(View.VISIBLE);
            holder.radioButton.setChecked(pattern.isSelected());
            break;
        case VIEW_PATTERN_GROUP:
            holder.checkBox.setVisibility(View.GONE);
            holder.radioButton.setVisibility(View.VISIBLE);
            holder.radioButton.setChecked(pattern.isSelected());
            holder.divider.setVisibility(View.VISIBLE);
            break;
        case VIEW_PATTERN_SHOW_LOGON_USER:
        case VIEW_PATTERN_SHOW_DEVICE_NAME:
        case VIEW_PATTERN_SHOW_OFFLINE:
        case VIEW_PATTERN_COMPACT:
            holder.radioButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(pattern.isSelected());
            break;
        // Collapse and expand entries are plain actions with no checked state, so both widgets are
        // hidden.
        case VIEW_PATTERN_COLLPASE_ALL:
            holder.radioButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            break;
        case VIEW_PATTERN_EXPAND_ALL:
            holder.radioButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }

        // Stores the entry on the row view so code holding that view can recover its ViewConfig.
        holder.itemView.setTag(pattern);
    }

    @Override
    public int getItemCount() {
        return patterns.size();
    }

    /**
     * Selecting GROUP sets GROUP true and COMPUTER false, so one of the pair is checked. Selecting
     * SHOW_OFFLINE flips only that entry's flag and leaves the other checkbox options as they
     * were. COLLPASE_ALL and EXPAND_ALL change no flag, but the list is still redrawn.
     */
    public void applyPattern(ViewConfig.ViewPattern selected) {
        switch (selected) {
        case VIEW_PATTERN_COMPUTER:
        case VIEW_PATTERN_GROUP:
            for (ViewConfig pattern : patterns) {
                if (pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_COMPUTER) || pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_GROUP)) {
                    pattern.setSelected(selected.equals(pattern.getPattern()));
                }
            }
            break;
        case VIEW_PATTERN_COMPACT:
        case VIEW_PATTERN_SHOW_OFFLINE:
        case VIEW_PATTERN_SHOW_DEVICE_NAME:
        case VIEW_PATTERN_SHOW_LOGON_USER:
            for (ViewConfig pattern : patterns) {
                if (pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_COMPACT) || pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_SHOW_OFFLINE) || pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_SHOW_DEVICE_NAME) || pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_SHOW_LOGON_USER)) {
                	if (selected.equals(pattern.getPattern())) {
                		pattern.setSelected(!pattern.isSelected());
                	}
                }
            }
            break;
        case VIEW_PATTERN_COLLPASE_ALL:
        case VIEW_PATTERN_EXPAND_ALL:
            break;
        default:
            break;
        }

        notifyDataSetChanged();
    }

    public void setPatternsEnabled(boolean enable) {
    	logger.trace("{}", enable);
        if (this.enabled == enable) {
            return;
        }
        
        logger.trace("enable:{}", enable);

        this.enabled = enable;

        // Example: enable true sets visible false on COMPUTER, GROUP, COLLPASE_ALL and EXPAND_ALL,
        // so binding draws those rows disabled; the checkbox options keep their flags.
        for (ViewConfig pattern : patterns) {
            if (pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_COMPUTER) || pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_GROUP) || pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_COLLPASE_ALL) || pattern.getPattern().equals(ViewConfig.ViewPattern.VIEW_PATTERN_EXPAND_ALL)) {
                pattern.setVisible(!enable);
            }
        }

        notifyDataSetChanged();
    }

	@Override
	public void onBindViewHolder(ViewPatternHolder holder, int position) {
		bindPatternHolder(holder, position);		
	}

	@Override
	public ViewPatternHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is not used; every row comes from the same layout.
		return createPatternHolder(parent, viewType);
	}
}
