package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Whether the app's screen in front has been paused (screens call activityResumed /
 * activityPaused), and whether the dialer is initialised.
 */
public class ApplicationState {
    public static boolean hasActivityBeenPaused = false;

    public static void activityResumed() {
        hasActivityBeenPaused = false;
    }

    public static void activityPaused() {
        hasActivityBeenPaused = true;
    }

    /** True once DialerService has been created (it sets DIALER_VERSION in onCreate). */
    public static boolean getInitializationState() {
        return DialerService.DIALER_VERSION != null;
    }
}
