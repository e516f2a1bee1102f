/*
 * Replaces the fixed hint pages with a single page chosen by the touch mode stored under
 * "ToastTouchMode". Until a mode is restored, getPages returns the current list, which may be
 * null. Once a mode is set, each call rebuilds that list in place.
 */
package com.galsario.remote.session.hint;

import android.content.Context;
import android.os.Bundle;

import com.galsario.remote.player.SessionEventHandler;
import com.galsario.enterprise.CACHATTO2.R;
import com.galsario.remote.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TouchModeHintPager extends HintPager {
	private SessionEventHandler.TouchMode touchMode = null;

	public TouchModeHintPager(final Context ctxt, final boolean ssh, final int mode) {
		super(ctxt, ssh, mode);
	}	

	@Override
	protected List<Object> getPages() {
		//return HintPageItem list
		if (touchMode == null) {
			return hintPages;
		}
		
		if (hintPages == null) {
			hintPages = new ArrayList<Object>();
		} else {
			// The list is reused, so anything already holding it sees the new contents.
			hintPages.clear();
		}
		switch(touchMode) {
		case GESTURE_MODE:
			if (ViewUtils.isTablet(context)) {
				hintPages.add(new HintPageItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_tablet_pager, R.string.gesture_mode));
			} else {
				hintPages.add(new HintPageItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_handset_pager, R.string.gesture_mode));
			} 
			break;
		case TRACKPAD_MODE:
			hintPages.add(new HintPageItem(R.layout.session_hints_frame_item, R.layout.session_hints_trackpad_gesture_pager, R.string.gesture_mode_trackpad));
			break;
		case MULTITOUCH_MODE:
			hintPages.add(new HintPageItem(R.layout.session_hints_frame_item, R.layout.session_hints_multitouch_gesture_pager, R.string.gesture_mode_multitouch));
			break;
		// Any other mode leaves the list empty.
		default:
			break;
		}
		return hintPages;
	}

	@Override
	protected void onRestoreState(Bundle bundle) {
		if (bundle != null) {
			// The mode must be read and the pager rebound before super runs, so the parent
			// restores the page index and checkbox against the new pages. The parent's page
			// indices are never set here, so its setCurrentPage always gets 0.
			touchMode = (SessionEventHandler.TouchMode) bundle.getSerializable("ToastTouchMode");
			if (touchMode != null) {
				bindViewPager();
			}
		}
		super.onRestoreState(bundle);
	}
}
