/*
 * Shows a HintPager inside a dialog. The pager is built in the constructor, and its view becomes
 * the dialog content in onCreate. Each orientation change sets a fresh content view, and each
 * content change runs the pager's init again.
 */
package com.galsario.remote.session.hint;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class HintDialog extends Dialog {
	protected HintPager pager;

	public HintDialog(Context ctxt, boolean ssh, final int mode) {
		super(ctxt);
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		setOwnerActivity((Activity) ctxt);
		createPager(ssh, mode);
	}

	protected void createPager(boolean ssh, int mode) {
		pager = new HintPager(getContext(), ssh, mode) {
			@Override
			protected void onOrientationChanged() {
				super.onOrientationChanged();
				setContentView(pager.createView());
			}
		};
		pager.setDialog(this);
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setCanceledOnTouchOutside(true);
		setContentView(pager.createView());
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// Runs after every setContentView, including the ones done on orientation change, so init
		// follows each rebuilt view.
		pager.init();
	}
	
	public void restoreState(Bundle bundle) {
		pager.restoreState(bundle);
	}

	@Override
	public void dismiss() {
		pager.resetCurrentPage();
		super.dismiss();
	}

	public void resumePager() {
		pager.checkOrientationChanged();		
	}
}
