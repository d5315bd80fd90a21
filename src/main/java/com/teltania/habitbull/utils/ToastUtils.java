/*
 * Shows toasts: a random greeting on only some calls, a fixed syncing message, and a delayed
 * cancel that cuts a given toast short.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.teltania.habitbull.R;

import java.util.Random;

public class ToastUtils {
	
	private static final double PROBABILITY_OF_DISPLAYING_TOAST = 0.4;
	
	public static void displayRandomToast(Context ctxtFinal) {
		// Randomness for picking one of the randomhello strings
		Random rand = new Random();
		double d = rand.nextDouble();

		// nextDouble is in [0, 1), so about 40% of calls show a greeting; nextInt(30) + 1 then
		// picks one of the string resources randomhello1 to randomhello30.
		if (d < PROBABILITY_OF_DISPLAYING_TOAST) {
			Toast.makeText(
					ctxtFinal,
					ctxtFinal.getString(ctxtFinal.getResources().getIdentifier(
							"randomhello" + String.valueOf(rand.nextInt(30) + 1), "string", ctxtFinal.getPackageName())),
					Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the caller needs one; the delay is in
	 * milliseconds.
	 */
	public static void shortenToastLength(final Toast finalToast, int toastShortenLength) {
		// Cancel the toast after the given delay
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finalToast.cancel();
			}
		}, toastShortenLength);
	}
	
	public static void showSyncingToast (Context ctxt) {
		Toast.makeText(ctxt, R.string.justasecond, Toast.LENGTH_LONG).show();
	}

}
