/*
 * Builds the paged hint view shown by HintDialog, with a header, the hint pages and a footer
 * holding a checkbox and a button. getPages fills the page list once, createPage inflates each
 * page from it, and onViewCreated wires the footer. The checkbox only updates dontShowAgain; the
 * button writes the opposite of that value to HintPreferences and dismisses the dialog.
 * onRestoreState reads the bundle to pick the current page and show or hide the checkbox, then
 * reloads the checkbox state from the preferences.
 */
package com.galsario.remote.session.hint;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galsario.remote.AppInfoProvider;
import com.galsario.remote.HintPreferences;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.utils.ViewUtils;
import com.galsario.remote.viewpager.PagedViewController;

import java.util.ArrayList;
import java.util.List;

public class HintPager extends PagedViewController {
	protected List<Object> hintPages = null;
	private boolean enabled = false;
	private final boolean autoShow;
	private final int mode;
	private HintPreferences preferences;
	/**
	 * Mirrors the checkbox; it is reloaded from the preferences on every restore.
	 */
	private boolean dontShowAgain = true;
	private boolean showCheckbox = true;
	private Dialog dialog;
	/**
	 * Never reassigned, so a restored MULTITOUCH_MODE always selects page 0.
	 */
	private int multitouchPage = 0;
	private int trackpadPage = 0;
	private int gesturePage = 0;

	public HintPager(final Context ctxt, final boolean ssh, final int mode) {
		super(ctxt);

		this.autoShow = ssh;
		this.mode = mode;		
		
		// The application context must implement AppInfoProvider, or this cast throws.
		preferences = ((AppInfoProvider) ctxt.getApplicationContext()).registerPreferenceListener(null);
	}
	
	@Override
	protected int getIndicatorIconOverrideResId() {
		return R.drawable.indicator_white_selector;
	}

	public void setDialog(Dialog dlg) {
		dialog = dlg;
	}

	@Override
	protected List<Object> getPages() {
		//return HintPageItem list
		if (hintPages == null) {
			hintPages = new ArrayList<Object>();
			// For mode 0 or 1 the list stays empty. For any other mode it gets two pages: the
			// gesture page, with a tablet or handset layout, at index 0, then the trackpad page at
			// index 1.
			if (mode != 0 && mode != 1) {
				if (ViewUtils.isTablet(context)) {
					hintPages.add(new HintPageItem(R.layout.session_hints_frame_item,
							R.layout.session_hints_desktop_gesture_tablet_pager,
							R.string.gesture_mode));
				}
				else {
					hintPages.add(new HintPageItem(R.layout.session_hints_frame_item,
							 R.layout.session_hints_desktop_gesture_handset_pager,
							 R.string.gesture_mode));
				}
				gesturePage = 0;
				hintPages.add(
						new HintPageItem(R.layout.session_hints_frame_item,
								 R.layout.session_hints_trackpad_gesture_pager,
								 R.string.gesture_mode_trackpad));
				trackpadPage = 1;
			}
		}

		return hintPages;
	}

	@Override
	protected void onViewCreated(View view, Context ctx) {
		super.onViewCreated(view, ctx);
		
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup header = (ViewGroup) view.findViewById(R.id.viewpagerHeader);
		
		View headerView = inflater.inflate(R.layout.session_hints_frame_header, null);
		header.addView(headerView);
		ViewGroup footer = (ViewGroup)view.findViewById(R.id.viewpagerFooter);
		View footerView = inflater.inflate(R.layout.session_hints_frame_footer, null);
		footer.addView(footerView);
		
		//footer init code
		footerView.findViewById(R.id.hint_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)	{
				preferences.setHintsEnabled(!dontShowAgain);
				// The dialog must have been set with setDialog before the button is clicked.
				dialog.dismiss();
			}
		});		
		
		// A value above zero means a "btn_check" drawable exists, and it replaces the checkbox's
		// default button image.
		int resuid = ViewUtils.getResourceId("btn_check");
		if (resuid > 0) {
			CheckBox chkbox = (CheckBox)footerView.findViewById(R.id.hint_checkbox);
			chkbox.setButtonDrawable(resuid);
		}
		
		CheckBox chkbox = (CheckBox)footerView.findViewById(R.id.hint_checkbox);
		chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dontShowAgain = isChecked;
			}
		});		
	}

	@Override
	public View createPage(int pageIndex) {
		// Reads hintPages directly, so getPages must already have built the list and pageIndex
		// must be in its range.
		HintPageItem item = (HintPageItem) hintPages.get(pageIndex);
		return item != null ? HintPageItem.inflate(inflater, item) : null;
	}

	@Override
	public void destroyPage(View view, int pageIndex) {
		((ViewGroup)view).removeAllViews();
	}

	@Override
	protected void onRestoreState(Bundle bundle) {
		super.onRestoreState(bundle);
		if (bundle != null) {
			// A bundle without this key gives false, which hides the checkbox and labels the
			// button "close".
			this.showCheckbox = bundle.getBoolean("CHKBOX_SHOW");
			SessionEventHandler.TouchMode touchMode = (SessionEventHandler.TouchMode) bundle.getSerializable("GESTURE_PAGE_INDEX");
			
			if (touchMode != null) {				
				// The restored touch mode is mapped to the index recorded in getPages. For
				// example, TRACKPAD_MODE with a mode other than 0 or 1 gives page 1.
				int pgIdx = 0;
				switch(touchMode) {
				case GESTURE_MODE:
					pgIdx = gesturePage;
					break;
				case TRACKPAD_MODE:
					pgIdx = trackpadPage;
					break;
				case MULTITOUCH_MODE:
					pgIdx = multitouchPage;
				}				
				setCurrentPage(pgIdx);
			}
		}
		// Taken from the stored preference rather than from the bundle, so an unsaved checkbox
		// change does not survive a restore.
		dontShowAgain = !preferences.isHintsEnabled();
		// rootView must already exist, so this runs only after the view has been created.
		CheckBox chkbox = (CheckBox)this.rootView.findViewById(R.id.hint_checkbox);
		chkbox.setVisibility(showCheckbox == true? View.VISIBLE : View.GONE );
		chkbox.setChecked(dontShowAgain);
		
		Button button = (Button) this.rootView.findViewById(R.id.hint_button);
		button.setText(showCheckbox == true? R.string.continue_button:  R.string.close_button );
	}

	/**
	 * Describes one hint page: an outer frame layout, the inner layout placed into its container,
	 * and a string resource used as the title.
	 */
	protected static class HintPageItem {
		public int layoutId, pagerLayoutId, titleText;

		public HintPageItem(int layoutId, int pagerLayoutId, int titleText) {
			this.layoutId = layoutId;
			this.pagerLayoutId = pagerLayoutId;
			this.titleText = titleText;
		}

		public static int containerId() {
			return R.id.frame_item_container;
		}

		public static int titleId() {
			return R.id.frame_item_title;
		}

		/**
		 * Returns null when the inflater or the item is null. The title is set only if the frame
		 * has a title view, but the frame layout must contain the container view.
		 */
		public static View inflate(LayoutInflater inflater, HintPageItem item) {
			View result = null;
			if (inflater != null && item != null) {
				if ( (result = inflater.inflate(item.layoutId, null)) != null ) {
					TextView title = (TextView) result.findViewById(HintPageItem.titleId());
					if (title != null) {
						title.setText(item.titleText);
					}
					ViewGroup container = (ViewGroup) result.findViewById(HintPageItem.containerId());
					View pagerFrame = null; 
					if ((pagerFrame = inflater.inflate(item.pagerLayoutId, null)) != null) {
						container.addView(pagerFrame);
					}
				}
			}
			return result;
		} 
	}
}
