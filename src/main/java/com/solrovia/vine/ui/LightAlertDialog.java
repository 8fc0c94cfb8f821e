/*
 * Creates alert dialogs and dialog builders that use the Holo light theme on API level 14 and
 * later and the platform default theme on older versions. Every constructor is private, so the
 * static create methods are the only way to get instances. Each create method checks the running
 * SDK version and picks the matching constructor.
 */
package com.solrovia.vine.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class LightAlertDialog extends AlertDialog {

	public static AlertDialog create(Context context) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return new LightAlertDialog(context,
					AlertDialog.THEME_HOLO_LIGHT);
		}
		else {
			return new LightAlertDialog(context);
		}
	}

	private LightAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	private LightAlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends AlertDialog.Builder {

		public static Builder create(Context context) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				return new Builder(context,
						AlertDialog.THEME_HOLO_LIGHT);
			}
			else {
				return new Builder(context);
			}
		}

		/**
		 * The two-argument AlertDialog.Builder constructor arrived in API 11, and create only
		 * calls it on API 14 and up, which is why the lint warning is suppressed.
		 */
		@SuppressLint("NewApi")
		private Builder(Context context, int theme) {

			super(context, theme);
		}

		private Builder(Context context) {

			super(context);
		}

	}

}
