/*
 * Callbacks a host implements to hear about post changes; PostAdder calls only onPostAdded.
 */
package com.teltania.habitbull.dialogs;

import android.widget.ArrayAdapter;

public interface PostAdderListener {
	
	 public void refreshViewsAfterDataChange(ArrayAdapter arrayAdapter, boolean isSelectionPart, int position);
	 public void onPostDeleted();
	 public void onPostAdded();
	 
}
