/*
 * Tells whether the running platform is at API level FROYO or newer.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
