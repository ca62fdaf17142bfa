/*
 * Draws a full-year bar chart on top of SlideChartView's base drawing. It shows one vertical bar
 * per day for the selected metric row, optional reference lines, medal counts taken from the steps
 * row, a title with yearly totals and month labels. setChartPoints copies the caller's rows and
 * sets the scale. drawGraph then sizes every bar and line as value / scale × barHeight above
 * graphRoot. drawLines(boolean) sets the line flag without redrawing, while toggleLines flips it
 * and redraws.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class YearSlideView extends SlideChartView {
	private static final String TAG = "YearSlideView";
	
	/**
	 * Each YearSlideView's own 4 x 366 values.
	 */
	private int[][] chartPoints = new int[4][366];
	/**
	 * Used directly as a row index into chartPoints, so the metric constants must fall in 0..3.
	 */
	private int metric;
	private boolean showLines;

	public YearSlideView(Context context) {
		super(context);
	}
	
	public YearSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public YearSlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override protected void drawGraph(Canvas canvas, Paint paint) { 
		super.drawGraph(canvas, paint);
		
		// Moves the baseline after the superclass has drawn; with viewHeight 850 the bars stand on
		// y = 750.
		graphRoot = (float) (viewHeight - viewHeight / 8.5);

		// With viewWidth 450 each bar is 2 px wide.
		float barThickness = viewWidth / 225;
		float barHeight = graphRoot - diagramCeiling - viewHeight / 10;
		
		// The stroke is centred on its x, so insetting by half a bar keeps the first and last days
		// inside the margins.
		float pointOffset = barThickness / 2;
		float leftX = leftMargin + pointOffset, 
				rightX = rightMargin - pointOffset;
		
		if(showLines)
			drawLines(canvas, paint, barHeight);
		drawBarsAndMedals(canvas, paint, barHeight, barThickness, leftX, rightX);
	}

	private void drawLines(Canvas canvas, Paint paint, float barHeight) {
		int currColor = paint.getColor();
		
		// Start positions for labels; the wider label variants start further left so the text
		// still fits.
		float lineThickness = viewHeight / 160,
				markerLeftMarginSmall = viewWidth - viewWidth / 10,
				markerLeftMarginNormal = viewWidth - viewWidth / 8,
				markerLeftMarginLargeSmall = (float) (viewWidth - viewWidth / 6.0),
				markerLeftMarginLargeNormal = (float) (viewWidth - viewWidth / 5.25);

		if(metric == STEPS) {
			paint.setStrokeWidth(lineThickness);
			// A medal line is drawn only when its limit lies within the current scale, so it never
			// lands above the chart top.
			if(scale >= GOLD_MEDAL_LIMIT) {
				paint.setColor(getResources().getColor(R.color.gold));
				canvas.drawLine(leftMargin, graphRoot - (GOLD_MEDAL_LIMIT / scale) * barHeight, rightMargin, graphRoot - (GOLD_MEDAL_LIMIT / scale) * barHeight, paint);
			}
			if(scale >= SILVER_MEDAL_LIMIT) {
				paint.setColor(getResources().getColor(R.color.silver));
				canvas.drawLine(leftMargin, graphRoot - (SILVER_MEDAL_LIMIT / scale) * barHeight, rightMargin, graphRoot - (SILVER_MEDAL_LIMIT / scale) * barHeight, paint);
			}
			if(scale >= BRONZE_MEDAL_LIMIT) {
				paint.setColor(getResources().getColor(R.color.bronze));
				canvas.drawLine(leftMargin, graphRoot - (BRONZE_MEDAL_LIMIT / scale) * barHeight, rightMargin, graphRoot - (BRONZE_MEDAL_LIMIT / scale) * barHeight, paint);
			}
		} else if(metric == DISTANCE) {
			int lineDrawn;
			String label;
			
			if(units == METRIC) {
				// The line sits at half the scale, rounded to whole units; a scale of 9000 m gives
				// 4.5 km, which rounds to 5, so the line is at 5000 m and labelled "5 km".
				lineDrawn = metersToKilometers(scale / 2f) * 1000;
				label = metersToKilometers(scale / 2f) + " km";
			} else {
				lineDrawn = metersToMiles(scale / 2f) * 1601;
				label = metersToMiles(scale / 2f) + " mi";
			}
			
			paint.setStrokeWidth(lineThickness);
			paint.setColor(getResources().getColor(R.color.dark_grey));
			textPaint.setTextSize(labelSize);
			textPaint.setColor(getResources().getColor(R.color.dark_grey));
					
			// A short label such as "5 km" (4 chars) uses the narrower margin, while "12 km" needs
			// the wider one.
			if(label.length() < 5) {
				canvas.drawLine(leftMargin, graphRoot - (lineDrawn / scale) * barHeight, markerLeftMarginSmall, graphRoot - (lineDrawn / scale) * barHeight, paint);
				canvas.drawText(label, markerLeftMarginSmall, graphRoot - (lineDrawn / scale) * barHeight + labelSize / 3f, textPaint);
			} else {
				canvas.drawLine(leftMargin, graphRoot - (lineDrawn / scale) * barHeight, markerLeftMarginNormal, graphRoot - (lineDrawn / scale) * barHeight, paint);
				canvas.drawText(label, markerLeftMarginNormal, graphRoot - (lineDrawn / scale) * barHeight + labelSize / 3f, textPaint);
			}
			
		} else if(metric == NET_CALORIES || metric == GROSS_CALORIES) {
			paint.setStrokeWidth(lineThickness);
			// Half the scale rounded to hundreds; a scale of 3000 gives round(15) × 100 = 1500
			// kcal.
			int lineDrawn = Math.round(scale / 200f) * 100;
			paint.setColor(getResources().getColor(R.color.dark_grey));
			textPaint.setTextSize(labelSize);
			textPaint.setColor(getResources().getColor(R.color.dark_grey));			
			
			// Labels below 1000 have three digits and fit the narrower margin.
			if(lineDrawn < 1000) {
				canvas.drawLine(leftMargin, graphRoot - (lineDrawn / scale) * barHeight, markerLeftMarginLargeSmall, graphRoot - (lineDrawn / scale) * barHeight, paint);
				canvas.drawText(lineDrawn + " kcal", markerLeftMarginLargeSmall, graphRoot - (lineDrawn / scale) * barHeight + labelSize / 3f, textPaint);
			} else {
				canvas.drawLine(leftMargin, graphRoot - (lineDrawn / scale) * barHeight, markerLeftMarginLargeNormal, graphRoot - (lineDrawn / scale) * barHeight, paint);
				canvas.drawText(lineDrawn + " kcal", markerLeftMarginLargeNormal, graphRoot - (lineDrawn / scale) * barHeight + labelSize / 3f, textPaint);
			}
		}
		
		paint.setColor(currColor);
	}

	private void drawBarsAndMedals(Canvas canvas, Paint paint, float barHeight,
			float barThickness, float leftX, float rightX) {
		float metricWidth = viewWidth / 100, 	// 1% of width
				metricHeight = viewHeight / 100, 	// 1% of height
				// Medal icon margins
				medalsLeftMargin = leftMargin + viewHeight / 45,
				medalsTopMargin = topMargin + viewHeight / 18,
				// Medal variables
				iconRadius = viewWidth / 45, 
				xLabelOffset = viewWidth / 50, 
				xPlusOffset = -viewWidth / 15, 
				xAxisKeyMargin = bottomMargin - viewHeight / 22;
		
		if(chartPoints != null) {			
			paint.setStrokeWidth(barThickness);
			// Each bar runs from its value height down to graphRoot, spaced (rightX - leftX) / 366
			// apart, so day 365 lands just short of rightX.
			for(int i = 0; i <= chartPoints[0].length - 1; i++)
				canvas.drawLine(leftX + i * (rightX - leftX) / 366, graphRoot - (chartPoints[metric][i] / scale) * barHeight, leftX + i * (rightX - leftX) / 366, graphRoot, paint);
			
			int gold = 0, silver = 0, bronze = 0;
			// Medals always come from the steps row, whatever metric is charted, and the else-if
			// chain lets each day count toward one medal at most.
			for(int i = 0; i <= chartPoints[0].length - 1; i++) 
				if(chartPoints[0][i] >= GOLD_MEDAL_LIMIT) 
					gold++;
				else if(chartPoints[0][i] >= SILVER_MEDAL_LIMIT && chartPoints[0][i] <= 9999) 
					silver++;
				else if(chartPoints[0][i] >= BRONZE_MEDAL_LIMIT && chartPoints[0][i] <= 7999) 
					bronze++;

			int currColor = paint.getColor();
			// The three medal icons sit 20% of the width apart, and each count is drawn 4% to the
			// right of its icon.
			paint.setColor(0xFFFFD86E);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(medalsLeftMargin, medalsTopMargin, iconRadius, paint);
			paint.setColor(0xFFD7D8DA);
			canvas.drawCircle(medalsLeftMargin + 20 * metricWidth, medalsTopMargin, iconRadius, paint);
			paint.setColor(0xFFB76945);
			canvas.drawCircle(medalsLeftMargin + 40 * metricWidth, medalsTopMargin, iconRadius, paint);
			paint.setColor(0xFF000000);
			paint.setTextSize(labelSize);
			canvas.drawText("x" + gold, medalsLeftMargin + 4 * metricWidth, medalsTopMargin + 2 * metricHeight, paint);
			canvas.drawText("x" + silver, medalsLeftMargin + 24 * metricWidth, medalsTopMargin + 2 * metricHeight, paint);
			canvas.drawText("x" + bronze, medalsLeftMargin + 44 * metricWidth, medalsTopMargin + 2 * metricHeight, paint);
			paint.setColor(currColor);
			
			// Totals cover all 366 slots, so days past the supplied data add nothing, because
			// setChartPoints leaves them at zero.
			int totalSteps = 0, totalDistance = 0;
			for(int i = 0; i < chartPoints[0].length; i++) {
				totalSteps += chartPoints[0][i];
				totalDistance += chartPoints[1][i];
			}
			textPaint.setColor(0xFF000000);
			textPaint.setTextSize(titleSize);
			textPaint.setTypeface(typeface);
			
			// The distance total is divided by 1000 for the kilometre figure and by 1610 for the
			// mile figure.
			float totalDistanceKm = totalDistance / 1000f;
			
			if(units != IMPERIAL)
				canvas.drawText(context.getString(R.string.year_label) + totalSteps + 
						context.getString(R.string.steps_label) + String.format("%.0f", totalDistanceKm) + 
						" " + context.getString(R.string.kilometers_short), 
						leftMargin, topMargin, textPaint);
			else
				canvas.drawText(context.getString(R.string.year_label) + totalSteps + 
						context.getString(R.string.steps_label) + String.format("%.0f", (totalDistance / 1610f)) + 
						" " + context.getString(R.string.miles_short), 
						leftMargin, topMargin, textPaint);
			textPaint.setTextSize(labelSize);
			canvas.drawText(context.getString(R.string.month_number_label), viewWidth / 2 + xPlusOffset, bottomMargin, textPaint);
			canvas.drawText("1", leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			// Each month label sits at a day index near the start of that month, using the same
			// 366-slot spacing as the bars.
			canvas.drawText("2", 31 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("3", 59 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("4", 90 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("5", 120 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("6", 151 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("7", 181 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("8", 211 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("9", 242 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("10", 272 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("11", 303 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
			canvas.drawText("12", 333 * (rightX - leftX) / 366 + leftX + xLabelOffset, xAxisKeyMargin, textPaint);
		}
	}

	/**
	 * Copies the values into the view's arrays and sets the scale. Rows must have at most 366
	 * entries. With null input only the metric changes.
	 */
	public void setChartPoints(int[][] arrays, int metric) {
		// The metric is stored even when arrays is null, so a null call only changes which row is
		// drawn.
		this.metric = metric;
		if(arrays != null) {	        	
			// Days past the given rows are left empty, not kept from an earlier year.
			chartPoints = new int[4][366];
			// Rows 1–3 must be at least as long as row 0; a longer row 0, or more than 366
			// entries, throws ArrayIndexOutOfBoundsException.
			for(int i = 0; i <= arrays[0].length - 1; i++) {
				chartPoints[0][i] = arrays[0][i];
				chartPoints[1][i] = arrays[1][i];
				chartPoints[2][i] = arrays[2][i];
				chartPoints[3][i] = arrays[3][i];
			}
				
			// Each metric has a minimum scale so that low values still get a sensible height; a
			// larger value raises the scale to 5% above it, so steps peaking at 12000 give a scale
			// of 12600.
			int maxValue;
			if(metric == STEPS)
				maxValue = 5000; 		// Steps scale
			else if(metric == DISTANCE)
				maxValue = 4000; 		// Distance scale
			else if(metric == NET_CALORIES)
				maxValue = 300; 		// Calories scale
			else
				maxValue = 4000;		// Calories scale
			for(int i = 0; i <= chartPoints[0].length - 1; i++)	
				if(chartPoints[metric][i] > maxValue)
					maxValue = (int)(chartPoints[metric][i] * 1.05);
			setScale(maxValue);
		}
	}
	
	public void drawLines(boolean show) {
		showLines = show;
	}
	
	public void toggleLines() {
		showLines = !showLines;
		// invalidate schedules a redraw, so the new flag shows right away.
		invalidate();
	}
	
	private int metersToKilometers(float meters) {
		// Math.round on a float rounds halves up and returns an int.
		return Math.round(meters / 1000);
	}
	
	private int metersToMiles(float meters) {
		// Uses 1601 metres per mile, the same divisor drawLines multiplies back by.
		return Math.round(meters / 1601);
	}
}
