/*
 * Maps a dialog id to an indeterminate, cancelable progress dialog with a fixed message; ids 1, 3,
 * 4 and 5 have messages.
 */
package com.solrovia.vine;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class DialogFactory {

	public static Dialog getDialog(Activity activity, int id) {
		String message = null;
		switch (id) {
		case 1:
			message = "Loading vines...";
			break;
		case 3:
			message = "Searching vines...";
			break;
		case 4:
			message = "Sending follow request...";
			break;
		case 5:
			message = "Loading...";
			break;
		default:
			// Any other id, including 2, gives null, so no dialog is created for it.
			return null;
		}
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

}
