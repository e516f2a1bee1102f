/*
 * Contract for checking, per Android context, feature support and enablement.
 */
package com.galsario.remote.session.video;

import android.content.Context;

public interface FeatureChecker {
	boolean isSupported(Context context);
	boolean isEnabled(Context context);
}
