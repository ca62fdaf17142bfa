/*
 * Abstract chart view holding the sizes, paints, theme colour, label and totals that chart
 * subclasses draw from. onMeasure records the exact width and height, and onDraw hands the canvas
 * and fill paint to drawGraph, which as written only derives title and label sizes, margins and
 * the graph baseline from those two numbers. Setters only store values and refresh only
 * invalidates, so changes show on the next draw after refresh; textPaint gets its colour and
 * typeface only in setThemeColor.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/*
 * Abstract base class for the chart views
 */

public abstract class SlideChartView extends View {
    /**
     * Metric codes; with NET_CALORIES = 2 and ELEVATION_GAIN = 4 declared further down, the values
     * 0 to 4 are all distinct.
     */
    public static final int STEPS = 0;
    public static final int DISTANCE = 1;
    public static final int GROSS_CALORIES = 3;

    /**
     * Theme codes matched in setThemeColor; any other value falls back to blue.
     */
    public static final int BLUE = 0;
    public static final int PURPLE = 1;
    public static final int RED = 2;
    public static final int GREEN = 3;

    /**
     * These sizes are written by drawGraph (scale by setScale), so they read zero before the first
     * draw.
     */
    protected float scale, diagramCeiling, titleSize, labelSize;
    /**
     * rightMargin, bottomMargin and graphRoot are absolute coordinates, not distances from the
     * edge.
     */
    protected float leftMargin, topMargin, rightMargin, bottomMargin, graphRoot;
    protected int units;
    protected Paint paint, textPaint;
    protected String periodLabel;
    protected int totalSteps, totalDistance;
    protected float totalCalories;
    protected int themeColor;
    protected Typeface typeface;
    protected Context context;
    protected int viewHeight, viewWidth;

    public SlideChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        periodLabel = "";
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public SlideChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        periodLabel = "";
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public SlideChartView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        periodLabel = "";
        this.context = context;
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken regardless of the spec mode, so wrap_content gets the full space the
        // parent offers.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGraph(canvas, paint);
    }

    public void refresh() {
        invalidate();
    }

    // Computes the layout sizes used when drawing the graph
    protected void drawGraph(Canvas canvas, Paint paint) {
        // Determine sizes of different visual components
        if (viewHeight * 1.2 <= viewWidth) {  // Landscape.
            // Example: a 1080 × 600 view passes the test because 600 × 1.2 = 720 ≤ 1080, giving
            // titleSize 600/17 = 35 and labelSize 30; the int division drops the fraction before
            // the value is stored as a float.
            titleSize = viewHeight / 17;
            labelSize = viewHeight / 20;
        } else {  // Portrait.
            // Example: a 1080 × 1920 view is portrait, so titleSize = 1080/20 = 54 and labelSize =
            // 1080/23 = 46.
            titleSize = viewWidth / 20;
            labelSize = viewWidth / 23;
        }

        leftMargin = viewWidth / 45;
        rightMargin = viewWidth - viewWidth / 45;
        topMargin = viewHeight / 15;
        bottomMargin = viewHeight - viewHeight / 45;
        // Dividing by the double 9.5 keeps the fraction: a 1920-high view gives 1920 − 202.1 =
        // 1717.9, just above bottomMargin at 1920 − 42 = 1878.
        graphRoot = (float) (viewHeight - viewHeight / 9.5);
        diagramCeiling = viewHeight / 12; // top of chart (not counting title)
    }

    public void setUnits(int units) {
        this.units = units;
    }

    // Saves the maximum value used for scaling the chart
    protected void setScale(int maxValue) {
        scale = maxValue;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
        switch (themeColor) {
            case BLUE:
                paint.setColor(getResources().getColor(R.color.darker_blue));
                break;
            case PURPLE:
                paint.setColor(getResources().getColor(R.color.darker_violet));
                break;
            case RED:
                paint.setColor(getResources().getColor(R.color.darker_red));
                break;
            case GREEN:
                paint.setColor(getResources().getColor(R.color.darker_green));
                break;
            default:
                paint.setColor(getResources().getColor(R.color.darker_blue));
                break;
        }

        // Text is drawn in black
        textPaint.setColor(getResources().getColor(R.color.black));
        textPaint.setTypeface(typeface);
    }

    public void setPeriodLabel(String periodLabel) {
        this.periodLabel = periodLabel;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setCalories(float totalCalories) {
        this.totalCalories = totalCalories;
    }

    // Constants
    public static final int CONTINUOUS = 0;
    public static final int DAYS = 1;

    private static final String SCV_TAG = "SlideChartView";

    // Medal objectives
    public static final int BRONZE_MEDAL_LIMIT = 5000;
    /**
     * The limits ascend, so a step total at or above GOLD_MEDAL_LIMIT also clears the other two.
     */
    public static final int SILVER_MEDAL_LIMIT = 8000;
    public static final int GOLD_MEDAL_LIMIT = 10000;

    public static final int METRIC = 0;
    public static final int IMPERIAL = 1;

    public static final int ELEVATION_GAIN = 4;

    public static final int NET_CALORIES = 2;
}
