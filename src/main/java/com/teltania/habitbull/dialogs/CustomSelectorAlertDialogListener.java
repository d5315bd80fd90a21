package com.teltania.habitbull.dialogs;

/**
 * Callback with the raw item string, its index and the fullscreen flag.
 */
public interface CustomSelectorAlertDialogListener {
    public void onListItemSelected(String itemString, int position, boolean fullScreen);
}
