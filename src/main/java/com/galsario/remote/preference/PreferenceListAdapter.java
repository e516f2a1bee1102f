/*
 * Binds a list of PayloadBean rows to boolean SharedPreferences entries. Each row shows an icon, a
 * title, an optional summary, and either a check box or, for the two input-mode rows, a radio
 * button. getView reads the stored value to set the button. onItemClick flips the value by
 * attaching the adapter as check listener only for the duration of the click. onCheckedChanged
 * then writes the new value, tells the optional OnPreferenceChangeListener and redraws every row.
 * The key-mode row reads its key inverted and the text-mode row reads it directly.
 */
package com.galsario.remote.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galsario.remote.bean.PayloadBean;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.utils.DeviceUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceListAdapter extends ArrayAdapter<PayloadBean> implements
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

	/**
	 * Caches a row's child views so findViewById runs only when getView inflates a new row.
	 * radioButton is null when the row layout has no prefRadiobutton, which is why every use of it
	 * is guarded.
	 */
	private static class ViewHolder {
		TextView titleView;
		TextView summaryView;
		CheckBox checkBox;
		RadioButton radioButton;
	}
	
	private SharedPreferences prefs;
	private int layoutRes;
	
    public interface OnPreferenceChangeListener {
        void onPreferenceChanged(String key, Object value);
    }
	
	/**
	 * Receives each written change; while null, changes are only stored.
	 */
	private OnPreferenceChangeListener listener = null;
	
	private LayoutInflater inflater;

	public PreferenceListAdapter(Context context, int resource,
			List<PayloadBean> objects) {
		super(context, resource, objects);

		layoutRes = resource;
		// The same preference store is read by getView and written by onCheckedChanged.
		prefs = DeviceUtils.getSharedPreferences(getContext());
		
		inflater = LayoutInflater.from(context);
	}

	public void setOnPreferenceChangeListener(
			OnPreferenceChangeListener listener) {
		this.listener = listener;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		PayloadBean item = getItem(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(layoutRes, null);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.prefTitle);
			holder.summaryView = (TextView) convertView
					.findViewById(R.id.prefSummary);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.prefCheckbox);
			holder.radioButton = (RadioButton) convertView
					.findViewById(R.id.prefRadiobutton);

			convertView.setTag(holder);
		}

		holder = (ViewHolder) convertView.getTag();
		
		// Tagging both buttons with the bean lets onCheckedChanged find the preference behind
		// whichever button fired.
		holder.checkBox.setTag(item);
		if (holder.radioButton != null) {
			holder.radioButton.setTag(item);
		}

		// item.extra is used as a drawable resource id. setCompoundDrawables draws nothing for a
		// drawable without bounds, so the bounds are set to its intrinsic size first.
		Drawable imgicon = this.getContext().getResources()
				.getDrawable(item.extra);
		imgicon.setBounds(0, 0, imgicon.getIntrinsicWidth(),
				imgicon.getIntrinsicHeight());

		holder.titleView.setCompoundDrawables(imgicon, null, null, null);

		try {
			holder.titleView.setText(item.priority);
			if (holder.summaryView != null) {
				holder.summaryView.setText(item.count);
			}

			// The key-mode radio shows the inverse of the stored value. When the key is unset,
			// getBoolean returns !payload, so the button shows payload. When false is stored, the
			// button shows checked. The text-mode branch shows the stored value directly, so if
			// both rows read one key, exactly one of them is checked.
			if (R.string.settings_ime_key_mode == item.priority && holder.radioButton != null) {
				holder.checkBox.setVisibility(View.GONE);
				holder.radioButton.setVisibility(View.VISIBLE);
				holder.radioButton.setChecked(!prefs.getBoolean(
						item.label, !((Boolean) (item.payload))));
			} else if(R.string.settings_ime_text_mode == item.priority && holder.radioButton != null){
				holder.checkBox.setVisibility(View.GONE);
				holder.radioButton.setVisibility(View.VISIBLE);
				holder.radioButton.setChecked(prefs.getBoolean(
						item.label, (Boolean) (item.payload)));
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
				if (holder.radioButton != null) {
					holder.radioButton.setVisibility(View.GONE);
				}
				holder.checkBox.setChecked(prefs.getBoolean(
						item.label, (Boolean) (item.payload)));
			}
			// Because the box is not clickable, a tap reaches the list row and goes through
			// onItemClick instead of toggling the box on its own.
			holder.checkBox.setClickable(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		int pos = (int) id;
		try {

			PayloadBean item = getItem(pos);

			if (item != null) {

				ViewHolder holder = (ViewHolder) view.getTag();

				// The adapter listens only between here and the detach below, so the setChecked
				// calls that getView makes while binding rows never write preferences.
				holder.checkBox.setOnCheckedChangeListener(this);
				if (holder.radioButton != null) {
					holder.radioButton.setOnCheckedChangeListener(this);
				}

				// Each branch sets the button to the opposite of what getView shows, so setChecked
				// changes state and fires onCheckedChanged. Example for key mode with false
				// stored: the radio shows checked, setChecked(false) fires with isChecked false,
				// and onCheckedChanged stores true.
				if (R.string.settings_ime_key_mode == item.priority && holder.radioButton != null) {
					holder.checkBox.setVisibility(View.GONE);
					holder.radioButton.setVisibility(View.VISIBLE);
					holder.radioButton
							.setChecked(prefs.getBoolean(item.label,
									!((Boolean) (item.payload))));
				} else if(R.string.settings_ime_text_mode == item.priority && holder.radioButton != null){
					holder.checkBox.setVisibility(View.GONE);
					holder.radioButton.setVisibility(View.VISIBLE);
					holder.radioButton
							.setChecked(!prefs.getBoolean(item.label,
									(Boolean) (item.payload)));
				} else {
					holder.checkBox.setChecked(!prefs.getBoolean(item.label,
							(Boolean) (item.payload)));
				}
				

				holder.checkBox.setOnCheckedChangeListener(null);
				if (holder.radioButton != null) {
					holder.radioButton.setOnCheckedChangeListener(null);
				}

			}

		} catch (Exception ex) {
			
			LOG.error("PreferenceListAdapter:" + ex.toString());
		}
	}



	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		PayloadBean pref = (PayloadBean) buttonView.getTag();
		
		if (pref == null) {
			return;
		}

		// Key-mode rows store the inverse of the button state, matching the inverted read in
		// getView. The listener still receives the raw isChecked.
		if (R.string.settings_ime_key_mode == pref.priority) {
			// commit writes synchronously, so the redraw requested below already reads the new
			// value.
			prefs.edit().putBoolean(pref.label, !isChecked).commit();
		} else {
			prefs.edit().putBoolean(pref.label, isChecked).commit();

		}

		if (listener != null) {
			listener.onPreferenceChanged(pref.label, isChecked);
		}

		// Redrawing every row lets a second row that reads the same key pick up the change.
		notifyDataSetChanged();
	}
}
