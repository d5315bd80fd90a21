/*
 * Keeps one process-wide instance on the application context. initializeBitmaps must run before
 * the getters: it sets the cell size, line thickness and inner radius that every later drawing
 * uses, and it builds the fixed bitmaps. Ring and inner circle bitmaps are drawn lazily and kept
 * per habit colour in SparseArrays. clear drops every cached bitmap and both flags, and
 * initializeBitmaps calls it first, so a size change never mixes old and new bitmaps. The static
 * helpers draw circles, scale drawables, blend colours and decode sampled resources without
 * touching the instance.
 */
package com.teltania.habitbull.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.PersistentData;

/*
 * Draws and caches the circles of the calendar: the streak ring (with its connecting lines), the inner circle
 * showing the state of a day, the today marker and the check/cross icons. One instance, sized to one cell.
 */
public class BitmapUtils {

    public static final int COLOR_GREEN = 0xFF8CC152;
    public static final int COLOR_RED = 0xFFE9573F;
    public static final int COLOR_RED_DARK = 0xFF9E3B2B;
    public static final int COLOR_YELLOW = 0xFFF6BB42;
    public static final int COLOR_YELLOW_LIGHT = 0xFFFCE2A4;
    public static final int COLOR_BLUE = 0xFF4A89DC;
    public static final int COLOR_GRAY = 0xFFE6E9ED;
    public static final int COLOR_TODAYMARKER = 0xFFCCD1D9;

    // line (and ring) thickness = cell size / LINE_THICKNESS_FACTOR
    public static final int LINE_THICKNESS_FACTOR = 15;

    /**
     * Radii and icon sizes are fractions of the smaller cell side. With a 105 px side the inner
     * radius is 42 px and the today marker 50.4 px, so the marker's 100.8 px diameter still fits
     * the cell.
     */
    private static final float INNER_RADIUS_FACTOR = 0.4f;
    private static final float TODAYMARKER_RADIUS_FACTOR = 0.48f;
    private static final float ICON_LARGE_FACTOR = 0.45f;
    private static final float ICON_SMALL_FACTOR = 0.3f;
    /**
     * The share of the habit colour when it is blended with the dark background in dark mode; the
     * rest is background.
     */
    private static final float BLEND_RATIO_GREEN_DARK = 0.6f;
    private static final float BLEND_RATIO_YELLOW_DARK = 0.2f;

    /**
     * Set by the first getInstance call or by setInstance.
     */
    private static BitmapUtils instance = null;

    private Context context;
    /**
     * initialized says the bitmaps exist. initializedWithCorrectSizes says they were built for the
     * real calendar cell size rather than a fixed one.
     */
    private boolean initialized = false;
    private boolean initializedWithCorrectSizes = false;

    private int width;
    private int height;
    private int lineThickness;
    private float innerRadius;

    /**
     * Caches keyed by habit colour. The four ring caches differ only in which connecting lines are
     * drawn.
     */
    private SparseArray<Bitmap> circleBoth = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleLeft = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleRight = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleNone = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleInnerGreen = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleInnerRed = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleInnerYellow = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleInnerYellowLight = new SparseArray<Bitmap>();
    private SparseArray<Bitmap> circleInnerBlue = new SparseArray<Bitmap>();
    private Bitmap circleInnerWhite;
    private Bitmap circleTodayMarker;
    private Bitmap crossLarge;
    private Bitmap crossYellowLarge;
    private Bitmap checkLarge;
    private Bitmap cross;
    private Bitmap crossYellow;
    private Bitmap check;

    private BitmapUtils(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is used, reduced to its application context so the instance
     * holds no activity.
     */
    public static BitmapUtils getInstance(Context context) {
        if (instance == null) {
            instance = new BitmapUtils(context.getApplicationContext());
        }
        return instance;
    }

    public static void setInstance(BitmapUtils bitmapUtils) {
        instance = bitmapUtils;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * True only after an initializeBitmaps call with correctSizes set and no clear since.
     */
    public boolean isIntializedWithCorrectSizes() {
        return initialized && initializedWithCorrectSizes;
    }

    /*
     * Sizes all bitmaps to width x height. correctSizes: the sizes are those of the calendar cells
     * (otherwise a fixed size, e.g. for the tutorial, which the calendar replaces with its own).
     */
    public void initializeBitmaps(int width, int height, boolean correctSizes) {
        clear();
        // Sizes are clamped to at least 1 because Bitmap.createBitmap rejects a zero width or
        // height.
        this.width = Math.max(width, 1);
        this.height = Math.max(height, 1);
        int size = Math.min(this.width, this.height);
        // Rounded up so the line is at least 1 px: a 105 px side gives ceil(7.0) = 7, and a 20 px
        // side gives ceil(1.33) = 2.
        this.lineThickness = (int) Math.ceil((double) size / LINE_THICKNESS_FACTOR);
        this.innerRadius = size * INNER_RADIUS_FACTOR;

        // Dark mode is read once here for the empty-day circle, which then keeps its background
        // colour until the next initialization.
        boolean darkMode = PersistentData.getInstance(context).isDarkMode();
        int background = darkMode ? context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker) : Color.WHITE;
        circleInnerWhite = returnCircleBitmap(this.width, this.height, false, false, 0, innerRadius, background);
        circleTodayMarker = returnCircleBitmap(this.width, this.height, false, false, 0, size * TODAYMARKER_RADIUS_FACTOR, COLOR_TODAYMARKER);

        // Large icons are drawn centred in a cell-sized bitmap, while small icons keep their own
        // size. With a 105 px side they are round(47.25) = 47 px and round(31.5) = 32 px.
        int largeIcon = Math.max(Math.round(size * ICON_LARGE_FACTOR), 1);
        crossLarge = centerBitmap(returnScaledBitmap(context, R.drawable.cross, largeIcon, largeIcon));
        crossYellowLarge = centerBitmap(returnScaledBitmap(context, R.drawable.crossyellow, largeIcon, largeIcon));
        checkLarge = centerBitmap(returnScaledBitmap(context, R.drawable.check, largeIcon, largeIcon));

        int smallIcon = Math.max(Math.round(size * ICON_SMALL_FACTOR), 1);
        cross = returnScaledBitmap(context, R.drawable.cross, smallIcon, smallIcon);
        crossYellow = returnScaledBitmap(context, R.drawable.crossyellow, smallIcon, smallIcon);
        check = returnScaledBitmap(context, R.drawable.check, smallIcon, smallIcon);

        // The flags are set last, so they stay false if a drawing step throws.
        initialized = true;
        initializedWithCorrectSizes = correctSizes;
    }

    public void clear() {
        circleBoth.clear();
        circleLeft.clear();
        circleRight.clear();
        circleNone.clear();
        circleInnerGreen.clear();
        circleInnerRed.clear();
        circleInnerYellow.clear();
        circleInnerYellowLight.clear();
        circleInnerBlue.clear();
        circleInnerWhite = null;
        circleTodayMarker = null;
        crossLarge = null;
        crossYellowLarge = null;
        checkLarge = null;
        cross = null;
        crossYellow = null;
        check = null;
        initialized = false;
        initializedWithCorrectSizes = false;
    }

    // Streak ring in the habit colour, with lines to both neighbours
    public Bitmap getCircleBoth(int habitColour) {
        return getRing(circleBoth, habitColour, true, true);
    }

    public Bitmap getCircleLeft(int habitColour) {
        return getRing(circleLeft, habitColour, true, false);
    }

    public Bitmap getCircleRight(int habitColour) {
        return getRing(circleRight, habitColour, false, true);
    }

    public Bitmap getCircleNone(int habitColour) {
        return getRing(circleNone, habitColour, false, false);
    }

    // Successful day (first colour scheme)
    public Bitmap getCircleInnerGreen(int habitColour) {
        // Each inner getter caches by habit colour, not by the colour drawn. The dark-mode choice
        // made on first use therefore stays in the cache until clear or initializeBitmaps runs.
        return getInner(circleInnerGreen, habitColour, isDarkMode() ? blendWithBackground(habitColour, BLEND_RATIO_GREEN_DARK) : COLOR_GREEN);
    }

    // Failed day that needed to be successful
    public Bitmap getCircleInnerRed(int habitColour) {
        return getInner(circleInnerRed, habitColour, isDarkMode() ? COLOR_RED_DARK : COLOR_RED);
    }

    // Failed day that did not need to be successful (first colour scheme)
    public Bitmap getCircleInnerYellow(int habitColour) {
        return getInner(circleInnerYellow, habitColour, isDarkMode() ? blendWithBackground(habitColour, BLEND_RATIO_YELLOW_DARK) : COLOR_YELLOW);
    }

    // Failed day that did not need to be successful (second colour scheme)
    public Bitmap getCircleInnerYellowLight(int habitColour) {
        return getInner(circleInnerYellowLight, habitColour, isDarkMode() ? blendWithBackground(habitColour, BLEND_RATIO_YELLOW_DARK) : COLOR_YELLOW_LIGHT);
    }

    // Successful day (second colour scheme)
    public Bitmap getCircleInnerBlue(int habitColour) {
        return getInner(circleInnerBlue, habitColour, isDarkMode() ? blendWithBackground(habitColour, BLEND_RATIO_GREEN_DARK) : COLOR_BLUE);
    }

    // Empty day: a circle in the background colour
    public Bitmap getCircleInnerWhite() {
        return circleInnerWhite;
    }

    /**
     * Like the other fixed bitmaps below, this is null until initializeBitmaps runs and again
     * after clear.
     */
    public Bitmap getCircleTodayMarker() {
        return circleTodayMarker;
    }

    public Bitmap getCrossLarge() {
        return crossLarge;
    }

    public Bitmap getCrossYellowLarge() {
        return crossYellowLarge;
    }

    public Bitmap getCheckLarge() {
        return checkLarge;
    }

    public Bitmap getCross() {
        return cross;
    }

    public Bitmap getCrossYellow() {
        return crossYellow;
    }

    public Bitmap getCheck() {
        return check;
    }

    /**
     * The ring radius is innerRadius plus lineThickness, so an inner circle drawn over it leaves a
     * band of lineThickness visible: 7 px around a 42 px inner radius in a 105 px cell.
     */
    private Bitmap getRing(SparseArray<Bitmap> cache, int habitColour, boolean lineLeft, boolean lineRight) {
        Bitmap bitmap = cache.get(habitColour);
        if (bitmap == null) {
            bitmap = returnCircleBitmap(width, height, lineLeft, lineRight, lineThickness, innerRadius + lineThickness, habitColour);
            cache.put(habitColour, bitmap);
        }
        return bitmap;
    }

    private Bitmap getInner(SparseArray<Bitmap> cache, int habitColour, int colour) {
        Bitmap bitmap = cache.get(habitColour);
        if (bitmap == null) {
            bitmap = returnCircleBitmap(width, height, false, false, 0, innerRadius, colour);
            cache.put(habitColour, bitmap);
        }
        return bitmap;
    }

    private boolean isDarkMode() {
        return PersistentData.getInstance(context).isDarkMode();
    }

    /**
     * Mixes the colour with the dark background at the given ratio; ratio 0.6 keeps 60 percent of
     * the habit colour.
     */
    private int blendWithBackground(int colour, float ratio) {
        return blendColors(colour, context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker), ratio);
    }

    // Places a bitmap in the middle of a cell-sized bitmap
    private Bitmap centerBitmap(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The offsets are float halves of the free space, so a 47 px icon in a 105 px cell starts
        // at 29 px.
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, null);
        return result;
    }

    /*
     * A filled circle of the given radius in the middle of a width x height bitmap, with a horizontal line
     * of lineThickness from the centre to the left and/or right edge.
     */
    public static Bitmap returnCircleBitmap(int width, int height, boolean lineLeft, boolean lineRight, int lineThickness, float radius, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return returnCircleBitmapChained(bitmap, width, height, lineLeft, lineRight, lineThickness, radius, color);
    }

    // Draws the circle (and lines) over the given bitmap, e.g. an inner circle on a ring
    public static Bitmap returnCircleBitmapChained(Bitmap bitmap, int width, int height, boolean lineLeft, boolean lineRight, int lineThickness, float radius, int color) {
        // Canvas needs a mutable bitmap, so an immutable input is copied and the copy is returned.
        // A mutable input is drawn on in place and returned itself.
        Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        float centerX = width / 2f;
        float centerY = height / 2f;
        // The line is centred on the middle row: with height 105 and thickness 7 it covers y 49 to
        // 56. A right line in one cell meets the left line of the next cell at their shared edge.
        float halfLine = lineThickness / 2f;
        if (lineLeft) {
            canvas.drawRect(0, centerY - halfLine, centerX, centerY + halfLine, paint);
        }
        if (lineRight) {
            canvas.drawRect(centerX, centerY - halfLine, width, centerY + halfLine, paint);
        }
        // The lines and the circle share one paint and colour, so drawing the circle after them
        // only covers the lines' inner ends.
        canvas.drawCircle(centerX, centerY, radius, paint);
        return result;
    }

    // The drawable drawn into a width x height bitmap
    public static Bitmap returnScaledBitmap(Context context, int resId, int width, int height) {
        // The bounds stretch the drawable to exactly width x height, so its aspect ratio is not
        // kept.
        Drawable drawable = context.getResources().getDrawable(resId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // ratio: the share of color1 in the result
    public static int blendColors(int color1, int color2, float ratio) {
        // Each channel, alpha included, is the weighted mean rounded to the nearest integer. Ratio
        // 0.6 of 200 and 50 gives 120 + 20 = 140.
        float inverseRatio = 1f - ratio;
        int a = Math.round(Color.alpha(color1) * ratio + Color.alpha(color2) * inverseRatio);
        int r = Math.round(Color.red(color1) * ratio + Color.red(color2) * inverseRatio);
        int g = Math.round(Color.green(color1) * ratio + Color.green(color2) * inverseRatio);
        int b = Math.round(Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio);
        return Color.argb(a, r, g, b);
    }

    /*
     * Decodes a large image resource at the smallest power-of-two reduction that still covers reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // Doubles the factor while half the image divided by it still covers the request. For
            // a 2000 x 1000 image and a 400 x 200 request the loop stops at 4, decoding 500 x 250.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        // The second pass decodes the pixels at the chosen reduction.
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
