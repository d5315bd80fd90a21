/*
 * Callback run by the pincode dialog after the pincode is set or removed.
 */
package com.teltania.habitbull.dialogs;

public interface PincodeChangerListener {
	public void onPincodeChanged(String newPincode);
}
