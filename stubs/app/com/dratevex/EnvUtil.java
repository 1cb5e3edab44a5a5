package com.dratevex;

import android.app.Activity;

/**
 * Stand-in for the app's ad banner hook. The ad service is not rebuilt here, so inflate adds
 * nothing to the screen.
 */
public class EnvUtil {

	public static void inflate(Activity activity) {
	}
}
