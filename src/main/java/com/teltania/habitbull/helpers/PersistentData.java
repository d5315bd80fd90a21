/*
 * Lazily creates and caches a single object holding the app's three UI typefaces, loaded from
 * assets, along with a debuggable flag and two dark-theme flags read from shared preferences.
 * getInstance builds the object on its first call, and each later call returns that same object
 * whatever context it is given. The setters change only the cached values in memory and do not
 * write anything back to preferences.
 */
package com.teltania.habitbull.helpers;

import android.content.Context;
import android.graphics.Typeface;

import com.teltania.habitbull.R;
import com.teltania.habitbull.utils.ReleaseUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.io.File;

public class PersistentData {
	private static PersistentData mInstance = null;
	//Typefaces
	private Typeface typeFace;
	private Typeface typeFaceItalic;
	private Typeface typeFaceBold;
	//App mode
	private boolean isDebuggable;
	private boolean isDarkMode;
	private boolean isDarkWidgetMode;
	//Font paths
	private final static String FONT_DIR = "fonts"; 
	private final static String TYPEFACE_DIR = "weblysleek_ui";
	private final static String TYPEFACE_FILE = "weblysleekuisl.ttf";
	private final static String TYPEFACE_FILE_ITALIC = "weblysleekuisli.ttf";
	private final static String TYPEFACE_FILE_BOLD = "weblysleekuisb.ttf";
	/**
	 * Asset-relative paths such as fonts/weblysleek_ui/weblysleekuisl.ttf, joined with
	 * File.separator, which is / on Android.
	 */
	public final static String TYPEFACE_COMPLETE_PATH = FONT_DIR + File.separator + TYPEFACE_DIR + File.separator + TYPEFACE_FILE;
	public final static String TYPEFACE_COMPLETE_PATH_ITALIC = FONT_DIR + File.separator + TYPEFACE_DIR + File.separator + TYPEFACE_FILE_ITALIC;
	public final static String TYPEFACE_COMPLETE_PATH_BOLD = FONT_DIR + File.separator + TYPEFACE_DIR + File.separator + TYPEFACE_FILE_BOLD;
		
	/**
	 * Only the first call's context is used to load the fonts and read the preferences; the
	 * contexts passed on later calls are ignored.
	 */
	public static PersistentData getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PersistentData(context);
		}
		
		return mInstance;
	}
	
	private PersistentData(Context context) {
		this.typeFace = Typeface.createFromAsset(context.getAssets(), TYPEFACE_COMPLETE_PATH);
		this.typeFaceItalic = Typeface.createFromAsset(context.getAssets(), TYPEFACE_COMPLETE_PATH_ITALIC);
		this.typeFaceBold = Typeface.createFromAsset(context.getAssets(), TYPEFACE_COMPLETE_PATH_BOLD);
		
		//determine debuggable state only once and store it
		if (!SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_debuggable_check_performed", false)) {
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_is_debuggable", ReleaseUtils.isDebuggable(context));
			SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_debuggable_check_performed", true);
		}
		
		// Read back from preferences each time the object is constructed, defaulting to false if
		// nothing was stored.
		isDebuggable = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_is_debuggable", false);
		
		// The theme preference is stored as a string, and only "1" selects dark; the default "0"
		// and any other value give the light theme.
		this.isDarkMode = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_theme, "0").equals("1");
		this.isDarkWidgetMode = SharedPrefsUtils.getStringSharedPrefsDefault(context, R.string.pref_theme_widget, "0").equals("1");
	}

	public Typeface getTypeFace() {
		return typeFace;
	}

	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
	}

	public Typeface getTypeFaceItalic() {
		return typeFaceItalic;
	}

	public void setTypeFaceItalic(Typeface typeFaceItalic) {
		this.typeFaceItalic = typeFaceItalic;
	}
	
	public Typeface getTypeFaceBold() {
		return typeFaceBold;
	}

	public void setTypeFaceBold(Typeface typeFaceBold) {
		this.typeFaceBold = typeFaceBold;
	}
	
	public boolean isDebuggable() {
		return isDebuggable;
	}

	public void setDebuggable(boolean isDebuggable) {
		this.isDebuggable = isDebuggable;
	}

	public boolean isDarkMode() {
		return isDarkMode;
	}

	public void setIsDarkMode(boolean newValue) {
		this.isDarkMode = newValue;
	}

	
	public boolean isDarkWidgetMode() {
		return isDarkWidgetMode;
	}

	public void setIsDarkWidgetMode(boolean newValue) {
		this.isDarkWidgetMode = newValue;
	}

}
