/*
 * Headless fragment that runs a permission request for the PermissionType in its arguments, then
 * finishes its host activity with a result. onCreate builds a PermissionRequester and checks it
 * once. Each permission or activity result is forwarded to the requester and checked again by
 * finishIfDone. Missing arguments or a missing type finish the activity at once.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * request permission must on Activity or Fragment, so create a helper one
 */

public class PermissionRequestFragment extends Fragment {
	private final static Logger LOGGER = LoggerFactory.getLogger("ST-Main");
	private PermissionRequester permissionHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOGGER.trace("");

		final Bundle args = getArguments();
		if (args != null) {
			// The type is stored under the enum's simple class name, so the caller must use the
			// same key when building the arguments.
			final PermissionType type = (PermissionType) args.getSerializable(PermissionType.class.getSimpleName());
			if (type != null) {
				permissionHandler = new PermissionRequester(this, type);
				finishIfDone();
				return;
			}

		}
		finishActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LOGGER.trace("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LOGGER.trace("requestCode:{} resultCode:{}", requestCode, resultCode);

		permissionHandler.onActivityResult(requestCode, resultCode, data);
		finishIfDone();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LOGGER.trace("requestCode:{} permissions:{}, grantResults:{}", requestCode, permissions, grantResults);
		permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
		finishIfDone();
	}

	private void finishIfDone() {
		LOGGER.trace("");

		// A denial ends the flow with RESULT_CANCELED. Otherwise the flow finishes only when
		// requestPermission(100) returns true, and the activity stays open waiting for more
		// results.
		if (permissionHandler.isDenied()) {
			getActivity().setResult(Activity.RESULT_CANCELED);
			finishActivity();
		} else if (permissionHandler.requestPermission(100)) {
			permissionHandler.onStop();

			// result only care accept or not, one of them denied is fail
			int result = permissionHandler.isDenied() ? Activity.RESULT_CANCELED : Activity.RESULT_FIRST_USER;
			getActivity().setResult(result);
			finishActivity();
		}

	}

	private void finishActivity() {
		try {
			// finishAndRemoveTask exists from API 21; any exception, such as one from a fragment
			// no longer attached to an activity, is swallowed.
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				getActivity().finishAndRemoveTask();
			} else {
				getActivity().finish();
			}
		} catch (Exception ignored) {
		}
	}
}
