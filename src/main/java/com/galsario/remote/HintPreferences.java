package com.galsario.remote;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide preferences that the session and service code read: the client UUID that identifies
 * this device, hint and compact-mode switches, and the fixed feature flags of this build.
 */
public interface HintPreferences {

    SharedPreferences getSharedPreferences();

    String getClientUuid();

    boolean isCompactMode();

    boolean isHintsEnabled();

    boolean isReportEnabled();

    boolean isBetaEnabled();

    boolean isSosEnabled();

    boolean isFileTransferEnabled();

    boolean isCloudEnabled();

    boolean isAccessEnabled();

    boolean isPurchaseEnabled();

    boolean isQuitOnBackgroundTimeout();

    boolean isQuitOnIdleTimeout();

    boolean isFeatureEnabled();

    void setHintsEnabled(boolean b);

    void setCompactMode(boolean b);

    SharedPreferences createPreferences(Context context, AccountItem account);
}
