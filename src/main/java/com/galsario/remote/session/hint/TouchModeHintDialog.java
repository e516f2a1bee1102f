/*
 * Same dialog as HintDialog, but it uses a TouchModeHintPager, whose single page depends on the
 * touch mode found in the restored state.
 */
package com.galsario.remote.session.hint;

import android.content.Context;

public class TouchModeHintDialog extends HintDialog {

	public TouchModeHintDialog(Context ctxt, boolean ssh, final int mode) {
		super(ctxt, ssh, mode);
	}	

	@Override
	protected void createPager(boolean ssh, int mode) {
		pager = new TouchModeHintPager(getContext(), ssh, mode) {
			@Override
			protected void onOrientationChanged() {
				super.onOrientationChanged();
				setContentView(pager.createView());
			}			
		};
		pager.setDialog(this);
	}
}
