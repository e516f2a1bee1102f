/*
 * Reports support when the app provider's flag is on or the SDK is below Jelly Bean MR2;
 * enablement is always true.
 */
package com.galsario.remote.session.video;

import android.content.Context;
import android.os.Build;

import com.galsario.remote.AppInfoProvider;

public class SdkFeatureChecker implements FeatureChecker {
	@Override
	public boolean isSupported(Context context) {
		// Throws ClassCastException unless the Application object implements AppInfoProvider.
		AppInfoProvider appInfoProvider = (AppInfoProvider) context.getApplicationContext();
        return appInfoProvider
				.registerPreferenceListener(null).isFeatureEnabled()
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	@Override
	public boolean isEnabled(Context context) {
		return true;
	}
}
