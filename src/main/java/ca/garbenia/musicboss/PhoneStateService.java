/*
 * Static helpers that read the current screen orientation from the context's resource
 * configuration.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.res.Configuration;

public class PhoneStateService {

	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * Returns true only for ORIENTATION_LANDSCAPE; portrait, undefined and any other value give
	 * false.
	 */
	public static boolean orientationIsLanscape(Context context) {
		boolean rResult = false;
		int orientation = context.getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			rResult = true;
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			rResult = false;
			break;

		case Configuration.ORIENTATION_UNDEFINED:
			return false;

		}
		return rResult;
	}
}
