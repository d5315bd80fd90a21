/*
 * Draws one calendar day onto a Canvas from bitmaps that a BitmapUtils supplies, and answers hit
 * tests for that day. The owner builds each Cell with fixed bounds, a day number and fade flags,
 * then calls draw with the day's current state. draw stores the grayed-out and mandatory flags, so
 * isGrayedOut and isMandatory report what the last draw was given and are false before the first
 * draw. Layers are painted in order: today marker, streak ring, inner circle, corner icon, note
 * triangle and day number, so each layer covers the ones before it.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.teltania.habitbull.helpers.Goal;
import com.teltania.habitbull.helpers.GoalXPerY;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.BitmapUtils;

/**
 * One day of the CalendarView: its bounds, its day number and how it draws the state of that day.
 */
public class Cell {

    /**
     * Alpha on the 0 to 255 Paint scale, used for every bitmap, the note triangle and the day
     * number of a faded cell.
     */
    private static final int FADED_ALPHA = 90;
    private static final int TEXT_COLOR_MANDATORY = 0xFF3A3A3A;
    private static final int TEXT_COLOR_NOT_MANDATORY = 0xFFBABABA;
    private static final float NOTE_MARKER_FACTOR = 0.22f;

    /**
     * Read by hitTest and by every drawing step; the cell keeps the caller's Rect itself, not a
     * copy.
     */
    public Rect boundedRect;

    private Context context;
    private int dayOfMonth;
    private Paint textPaint;
    private boolean isFaded;
    private boolean isDifferentMonth;
    private int habitIndex;

    // set when drawn
    private boolean isGrayedOut = false;
    private boolean isMandatory = false;

    public Cell(Context context, int dayOfMonth, Rect boundedRect, Paint textPaint, boolean isWeekEnd, boolean isFaded, boolean isDifferentMonth, int habitIndex) {
        this.context = context;
        this.dayOfMonth = dayOfMonth;
        this.boundedRect = boundedRect;
        this.textPaint = textPaint;
        this.isFaded = isFaded;
        this.isDifferentMonth = isDifferentMonth;
        this.habitIndex = habitIndex;
    }

    /*
     * Draws the day: today marker, streak ring (joined to the neighbouring days of the streak), the inner circle
     * by result and colour scheme, a note marker and the day number.
     */
    public void draw(Canvas canvas, boolean isSuccessful, double value, boolean needsToBeSuccessful, boolean hasNote,
                     int streakValue, BitmapUtils utils, Habit habit, Goal goal, boolean runFrom, boolean runTo,
                     boolean isToday, boolean isGrayedOut, String colorPref) {
        this.isGrayedOut = isGrayedOut;
        this.isMandatory = needsToBeSuccessful;

        boolean colorSchemeOne = colorPref.equals(context.getString(R.string.pref_color_scheme_0));
        boolean colorSchemeTwo = colorPref.equals(context.getString(R.string.pref_color_scheme_1));
        boolean darkMode = PersistentData.getInstance(context).isDarkMode();

        // One Paint per draw carries the fade alpha for all bitmaps; a cell that is not faded
        // keeps the default full alpha.
        Paint bitmapPaint = new Paint();
        if (isFaded) {
            bitmapPaint.setAlpha(FADED_ALPHA);
        }

        if (isToday) {
            drawCentered(canvas, utils.getCircleTodayMarker(), bitmapPaint);
        }

        // Streak ring; today has no following day yet
        if (streakValue != 0 && !isGrayedOut) {
            Bitmap ring;
            // Trace of the ring choice: when runFrom and runTo are both set the two-sided ring is
            // drawn, except on today, where the runFrom test then picks the left ring; runTo alone
            // on today falls through to the plain ring.
            if (runFrom && runTo && !isToday) {
                ring = utils.getCircleBoth(habit.getColor());
            } else if (runFrom) {
                ring = utils.getCircleLeft(habit.getColor());
            } else if (runTo && !isToday) {
                ring = utils.getCircleRight(habit.getColor());
            } else {
                ring = utils.getCircleNone(habit.getColor());
            }
            drawCentered(canvas, ring, bitmapPaint);
        }

        Bitmap icon = null;
        Bitmap inner;
        // A blank value means nothing was recorded, so the plain white circle is drawn without an
        // icon, whatever the success flags say.
        if (value != Habit.getBlankValue()) {
            if (isSuccessful) {
                if (colorSchemeOne) {
                    inner = utils.getCircleInnerGreen(habit.getColor());
                } else if (colorSchemeTwo) {
                    inner = utils.getCircleInnerBlue(habit.getColor());
                } else {
                    inner = utils.getCircleInnerWhite();
                    icon = utils.getCheck();
                }
            } else if (needsToBeSuccessful) {
                if (colorSchemeOne || colorSchemeTwo) {
                    inner = utils.getCircleInnerRed(habit.getColor());
                } else {
                    inner = utils.getCircleInnerWhite();
                    icon = utils.getCross();
                }
            } else {
                if (colorSchemeOne) {
                    inner = utils.getCircleInnerYellow(habit.getColor());
                } else if (colorSchemeTwo) {
                    inner = utils.getCircleInnerYellowLight(habit.getColor());
                } else {
                    inner = utils.getCircleInnerWhite();
                    icon = utils.getCrossYellow();
                }
            }
        } else {
            inner = utils.getCircleInnerWhite();
        }
        drawCentered(canvas, inner, bitmapPaint);

        if (icon != null) {
            // Icons sit in the top-right corner: a 20-pixel icon in a rect running from x 0 to x
            // 100 is drawn at x 80, at the top edge.
            canvas.drawBitmap(icon, boundedRect.right - icon.getWidth(), boundedRect.top, bitmapPaint);
        }

        if (hasNote) {
            // The triangle sits in the top-left corner with both legs this long; a 100 by 80 cell
            // gives legs of 17.6 pixels.
            float markerSize = Math.min(boundedRect.width(), boundedRect.height()) * NOTE_MARKER_FACTOR;
            Path path = new Path();
            path.moveTo(boundedRect.left, boundedRect.top);
            path.lineTo(boundedRect.left + markerSize, boundedRect.top);
            path.lineTo(boundedRect.left, boundedRect.top + markerSize);
            path.close();
            Paint notePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            notePaint.setColor(habit.getColor());
            // The bitmap alpha is copied so that a faded cell also fades its marker.
            notePaint.setAlpha(bitmapPaint.getAlpha());
            canvas.drawPath(path, notePaint);
        }

        // Day number: days that need not be successful are lighter
        int oldColor = textPaint.getColor();
        // For X-per-Y goals every day is drawn in the strong colour, not only the mandatory days.
        boolean strongText = needsToBeSuccessful || goal instanceof GoalXPerY;
        if (darkMode) {
            textPaint.setColor(context.getResources().getColor(strongText ? R.color.white : R.color.very_light_grey));
        } else {
            textPaint.setColor(strongText ? TEXT_COLOR_MANDATORY : TEXT_COLOR_NOT_MANDATORY);
        }
        if (isFaded) {
            textPaint.setAlpha(FADED_ALPHA);
        }
        // The baseline is shifted so the glyphs are centred vertically: with ascent -30 and
        // descent 8 it lands 11 pixels below centerY.
        canvas.drawText(String.valueOf(dayOfMonth), boundedRect.centerX(),
                boundedRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        textPaint.setColor(oldColor);
    }

    /**
     * Centres a bitmap on the cell and skips null bitmaps; a 40-pixel square on a centre of (50,
     * 50) is drawn from (30, 30).
     */
    private void drawCentered(Canvas canvas, Bitmap bitmap, Paint paint) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, boundedRect.centerX() - bitmap.getWidth() / 2f,
                    boundedRect.centerY() - bitmap.getHeight() / 2f, paint);
        }
    }

    /**
     * Rect.contains counts the left and top edges but not the right and bottom ones, so two
     * adjacent cells never both claim a point on their shared edge.
     */
    public boolean hitTest(int x, int y) {
        return boundedRect.contains(x, y);
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public boolean isDifferentMonth() {
        return isDifferentMonth;
    }

    public boolean isGrayedOut() {
        return isGrayedOut;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public int getHabitIndex() {
        return habitIndex;
    }
}
