/*
 * Chart view that draws a month as 31 vertical bars, one per day, for the selected data row. Above
 * the bars it shows medal counts taken from the step row and a title with the month's step and
 * distance totals, and below them it shows day labels and optional guide lines. setChartPoints
 * copies the data into a static 4x31 array shared by every instance and picks the vertical scale.
 * drawGraph, an override of SlideChartView, lets the parent draw first, then computes bar
 * geometry, draws the guide lines if enabled and then the bars. scale, view size, margins, units
 * and paints are inherited fields.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class MonthSlideView extends SlideChartView {
	private static final String TAG = "MonthSlideView"; 
	/**
	 * Static, so every MonthSlideView draws whatever the most recent setChartPoints call copied
	 * in; 31 columns fixes the maximum input row length.
	 */
	private static int[][] chartPoints = new int[4][31];
	private boolean showLines;
	/**
	 * Row of chartPoints used for bar heights; the medal counts always use row 0.
	 */
	private int metric;
	public MonthSlideView(Context context) {
		super(context);
	}
	
    public MonthSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonthSlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void drawGraph(Canvas canvas, Paint paint){
    	super.drawGraph(canvas, paint);
    	
    	// Baseline of the bars, for example 850 px high gives 850 - 100 = 750.
    	graphRoot = (float)((float)viewHeight-((float)viewHeight/8.5));
    	// Example: a width of 800 gives 20 px bars and a 10 px offset, so the first and last bar
    	// centres sit half a bar inside the margins.
    	float barThickness = viewWidth/40;
    	// Pixel height of a bar whose value equals scale.
    	float barHeight = graphRoot-diagramCeiling-(viewHeight/10);
    	float barOffs = barThickness/2;
    	float b0 = leftMargin + barOffs;
    	float b30 = rightMargin - barOffs;

    	// Lines are drawn before the bars so the bars paint over them.
    	if (showLines) drawLines(canvas, paint, barHeight);
    	
    	drawBarsAndMedals(canvas, paint, barHeight, barThickness, b0, b30);
    }

	private void drawLines(Canvas canvas, Paint paint, float barHeight) {
		
    	int savedColor = paint.getColor();
    	float lineThickness = viewHeight/160;
    	// X positions where a guide line ends and its label starts; wider labels use the earlier
    	// start so the text fits.
    	float markerLeftMarginSmall = viewWidth-(viewWidth/10);
    	float markerLeftMarginNormal = viewWidth-(viewWidth/8);
    	float markerLeftMarginLargeSmall = (float)((float)viewWidth-((float)viewWidth/6.0));
    	float markerLeftMarginLargeNormal = (float)((float)viewWidth-((float)viewWidth/5.25));
    	
    	if (metric == STEPS) {
    		//draw lines for gold, silver, bronze
	    	paint.setStrokeWidth(lineThickness);
    		if (scale >= GOLD_MEDAL_LIMIT) {
		    	paint.setColor(getResources().getColor(R.color.gold));
		    	// A value's height is graphRoot minus its fraction of scale times barHeight; each
		    	// medal line is drawn only when its limit lies within scale.
		    	canvas.drawLine(leftMargin, graphRoot - (GOLD_MEDAL_LIMIT/scale) * barHeight, 
		    			   	rightMargin, graphRoot - (GOLD_MEDAL_LIMIT/scale) * barHeight, paint);
    		}
	    	if (scale >= SILVER_MEDAL_LIMIT) {
		    	paint.setColor(getResources().getColor(R.color.silver));
		    	canvas.drawLine(leftMargin, graphRoot - (SILVER_MEDAL_LIMIT/scale) * barHeight, 
		    			rightMargin, graphRoot - (SILVER_MEDAL_LIMIT/scale) * barHeight, paint);
	    	}
	    	if (scale >= BRONZE_MEDAL_LIMIT) {
		    	paint.setColor(getResources().getColor(R.color.bronze));
		    	canvas.drawLine(leftMargin, graphRoot - (BRONZE_MEDAL_LIMIT/scale) * barHeight, 
		    			rightMargin, graphRoot - (BRONZE_MEDAL_LIMIT/scale) * barHeight, paint);
	    	}
    	}else if (metric == DISTANCE) {
    		//draw distance line
    		int length;
    		String label;
	    	if (units == METRIC) {
	    		// Half the scale rounded to whole kilometres and back to metres; for example scale
	    		// 12000 gives 6000 m, 6 km, length 6000, while a scale below 1000 rounds to 0 and
	    		// places the line on the baseline.
	    		length = metersToKilometers((scale / 2)) * 1000;
	    		label = metersToKilometers(scale / 2) + " " + "km";
	    	}else{
	    		// Uses 1601 metres per mile, the same factor as metersToMiles.
	    		length = metersToMiles((scale / 2)) * 1601;
	    		label = metersToMiles(scale / 2) + " " + "mi";
	    	}
	    	paint.setStrokeWidth(lineThickness);
	    	paint.setColor(getResources().getColor(R.color.dark_grey));
			textPaint.setTextSize(labelSize);
			textPaint.setColor(getResources().getColor(R.color.dark_grey));
	    	// Short labels such as "6 km" get the longer line ending at markerLeftMarginSmall.
	    	if (label.length() < 5) {
	    		canvas.drawLine(leftMargin, graphRoot - (length/scale) * barHeight, 
	    				markerLeftMarginSmall, graphRoot - (length/scale) * barHeight, paint);
	    		canvas.drawText(label, markerLeftMarginSmall, graphRoot - (length/scale) * barHeight + (labelSize/3.0f), textPaint);
	    	}else{
	    		canvas.drawLine(leftMargin, graphRoot - (length/scale) * barHeight, 
	    				markerLeftMarginNormal, graphRoot - (length/scale) * barHeight, paint);
	    		canvas.drawText(label, markerLeftMarginNormal, graphRoot - (length/scale) * barHeight + (labelSize/3.0f), textPaint); 
	    	}
		}else if (metric == NET_CALORIES || metric == GROSS_CALORIES) {
			//draw kcal line
			paint.setStrokeWidth(lineThickness);
			int length;
			// Half the scale rounded to the nearest hundred, for example scale 2450 gives 12.25,
			// then 12, then 1200.
			length = Math.round(scale / 200f) * 100;
		    paint.setColor(getResources().getColor(R.color.dark_grey));
		 	textPaint.setTextSize(labelSize);
		 	textPaint.setColor(getResources().getColor(R.color.dark_grey));
			// Values below 1000 have fewer digits, so the line can run further right.
			if (length < 1000) {
				canvas.drawLine(leftMargin, graphRoot - (length/scale) * barHeight, 
						markerLeftMarginLargeSmall, graphRoot - (length/scale) * barHeight, paint);
				canvas.drawText(length + " kcal", markerLeftMarginLargeSmall, graphRoot - (length/scale) * barHeight + (labelSize/3.0f), textPaint);
			}else{
				canvas.drawLine(leftMargin, graphRoot - (length/scale) * barHeight, 
						markerLeftMarginLargeNormal, graphRoot - (length/scale) * barHeight, paint);
				canvas.drawText(length + " kcal", markerLeftMarginLargeNormal, graphRoot - (length/scale) * barHeight + (labelSize/3.0f), textPaint);
		    }
		}
    	// Only the colour is restored; the stroke width set above stays on the paint.
    	paint.setColor(savedColor);
	}

	private void drawBarsAndMedals(Canvas canvas, Paint paint, float barHeight, float barThickness, float b0, float b30) {
		float metricWidth = viewWidth/100;
    	float metricHeight = viewHeight/100;
    	float medalsLeftMargin = leftMargin + viewHeight/45;
    	float medalsTopMargin = topMargin + viewHeight/18;
    	float iconRadius = viewWidth/45;
    	int goldMedals = 0;
    	int silverMedals = 0;
    	int bronzeMedals = 0;
    	float twodigitx = -(viewWidth/60);
    	float group2x = -(viewWidth/8);
    	float topy = this.bottomMargin - viewHeight/18;
		if (chartPoints != null) {
			paint.setStrokeWidth(barThickness);
			
	    	for(int i = 0; i <= chartPoints[0].length-1; i++) {
	    		// Bar i sits at b0 + i * (b30 - b0) / 30, so index 0 lands on b0 and index 30 on
	    		// b30, and it runs from the value's height down to graphRoot.
	    		canvas.drawLine(b0 + i * ((b30-b0) /30), 
	    						graphRoot - ((chartPoints[metric][i]/scale) * barHeight),
	    						b0 + i * ((b30-b0) /30), 
	    						graphRoot, paint);
	    	}
	    	//count gold, silver, bronze medal days from the steps
	    	for(int i = 0; i <= chartPoints[0].length-1; i++) {
	    		// Each day counts toward at most one medal, the highest threshold it reaches; the
	    		// literal caps 9999 and 7999 further bound silver and bronze.
	    		if (chartPoints[0][i] >= GOLD_MEDAL_LIMIT){
	    			goldMedals++;
	    		}else if (chartPoints[0][i] >= SILVER_MEDAL_LIMIT && chartPoints[0][i] <= 9999) {
	    			silverMedals++;
	    		}else if (chartPoints[0][i] >= BRONZE_MEDAL_LIMIT && chartPoints[0][i] <= 7999) {
	    			bronzeMedals++;
	    		}
	        }
	    	//save current color before setting medal colors
	    	int savedColor = paint.getColor();
	    	//gold circles
	    	paint.setColor(0xffffd86e);
	    	// FILL stays set on the paint after this method returns.
	    	paint.setStyle(Paint.Style.FILL);
	    	canvas.drawCircle(medalsLeftMargin, medalsTopMargin, iconRadius, paint);
	    	
	    	//silver circles
	    	paint.setColor(0xffd7d8da);
	    	canvas.drawCircle(metricWidth*20+medalsLeftMargin, medalsTopMargin, iconRadius, paint);
	    	
	    	//bronze circles
	    	paint.setColor(0xffb76945);
	    	canvas.drawCircle(metricWidth*40+medalsLeftMargin, medalsTopMargin, iconRadius, paint);
	    	
	    	//text 
	    	paint.setColor(0xff000000);
	    	paint.setTextSize(labelSize);
	    	// Each count is drawn just right of its circle; the x offsets of 4, 24 and 44 are
	    	// percentages of the view width.
	    	canvas.drawText("x" + goldMedals, metricWidth* 4 + medalsLeftMargin, metricHeight*2 + medalsTopMargin, paint);
	    	canvas.drawText("x" + silverMedals, metricWidth *24 + medalsLeftMargin, metricHeight*2 + medalsTopMargin, paint);
	    	canvas.drawText("x" + bronzeMedals, metricWidth *44 + medalsLeftMargin, metricHeight*2 + medalsTopMargin, paint);
	    	
	    	//return to the saved color
	    	paint.setColor(savedColor);
	    	
	    	//draw total data
	    	int stepTotal = 0;
	    	int distanceTotal = 0;
	    	float distance = 0;
	    	// The totals assume exactly 31 columns.
	    	for (int i = 0; i <= 30; i++) {
	    		stepTotal += chartPoints[0][i];
	    		distanceTotal += chartPoints[1][i];
	    	}
	    	textPaint.setColor(0xff000000);
	    	textPaint.setTextSize(titleSize);
	    	textPaint.setTypeface(typeface);
	    	// Row 1 is treated as metres; imperial divides kilometres by 1.61, for example 16100 m
	    	// gives 16.1 km, shown as 10 mi.
	    	distance = distanceTotal / 1000f;
	    	if (units == IMPERIAL) {
	    		canvas.drawText(context.getString(R.string.month_label) + stepTotal + context.getString(R.string.steps_label) + 
				    				String.format("%.0f", (distance/1.61f)) + " " + context.getString(R.string.miles_short), leftMargin,
				    				topMargin, textPaint);
	    	}else{
	    		canvas.drawText(context.getString(R.string.month_label) + stepTotal + context.getString(R.string.steps_label) + 
	    				String.format("%.0f", distance) + " " + context.getString(R.string.kilometers_short), leftMargin,
	    				topMargin, textPaint);
	    	}
	    	textPaint.setTextSize(labelSize);
	    	canvas.drawText(context.getString(R.string.month_day_label), viewWidth/2 + group2x, bottomMargin, textPaint);
	    	// Labels sit over columns 0, 4, 9 and so on, so "5" marks index 4, shifted left by
	    	// viewWidth/60 to centre the digits.
	    	canvas.drawText("1", b0 + twodigitx, topy, textPaint);
	    	canvas.drawText("5", b0 + 4*(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("10", b0 + 9*(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("15", b0 + 14*(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("20", b0 + 19*(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("25", b0 + 24*(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("30", b0 + 29*(b30-b0) /30 + twodigitx, topy, textPaint);
		}
	}
	
	/**
	 * With null input only metric changes, and the data and scale stay as they were.
	 */
	public void setChartPoints(int[][] infoArray, int metric) {
		int maxHere = 0;
		this.metric = metric;
		if (infoArray != null) {
			for (int i = 0; i <= infoArray[0].length-1; i++) {
				chartPoints[0][i] = infoArray[0][i];
				chartPoints[1][i] = infoArray[1][i];
				chartPoints[2][i] = infoArray[2][i];
				chartPoints[3][i] = infoArray[3][i];
			}
		
			if (metric == STEPS) {
				maxHere = 5000;
			}else if (metric == DISTANCE) {
				maxHere = 4000;
			}else if (metric == NET_CALORIES) {
				maxHere = 300;
			}else{
				// Covers GROSS_CALORIES and any other metric value.
				maxHere = 4000;
			}
			
			for (int i = 0; i <= chartPoints[0].length-1; i++) {
				if(chartPoints[metric][i] > maxHere) {
					// Each value above the running maximum raises it to 105% of that value, so the
					// scale ends at or above the largest day; for example 6000 then 12000 steps
					// give 6300 and then 12600.
					maxHere = (int) (chartPoints[metric][i] * 1.05);
				}
			}
			this.setScale(maxHere);
		}
	}
	
	public void drawLines(boolean drawLines) {
		// Does not invalidate, unlike toggleLines, so the change shows on the next draw.
		showLines = drawLines;
	}
	
	public void toggleLines() {
		showLines = !showLines;
        invalidate();
	}
	
	private int metersToKilometers (float meters) {
		// Math.round on a float returns an int, for example 1500 m gives 2.
		return Math.round(meters / 1000);
	}
	
	private int metersToMiles (float meters) {
		return Math.round(meters / 1601);
	}
}
