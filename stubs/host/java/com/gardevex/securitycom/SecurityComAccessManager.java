/*
 * Stand-in for the ROM class com.gardevex.securitycom.SecurityComAccessManager, which the SDK
 * reaches by reflection (SecurityComImpl.enableSecurity). setScEnabled() enables the security
 * component's package in the PackageManager, here Robolectric's.
 */
package com.gardevex.securitycom;

import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

public class SecurityComAccessManager {

    public void setScEnabled() {
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting(
                SecurityServiceStandIn.PACKAGE, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
    }
}
