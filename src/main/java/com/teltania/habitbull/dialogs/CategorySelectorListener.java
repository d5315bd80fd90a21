/*
 * Callback receiving the chosen category key and the full-screen flag.
 */
package com.teltania.habitbull.dialogs;

public interface CategorySelectorListener {
    public void onCategorySelected(String itemString, boolean fullScreen);
}
