package com.telrelin.pedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class MonthSlideView extends SlideChartView {
	private static final String TAG = "MonthSlideView"; 
	/**
	 * This is static, so every MonthSlideView draws the same 4x31 data and the last setChartPoints
	 * call wins.
	 */
	private static int[][] chartPoints = new int[4][31];
	private boolean showLines;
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
    	
    	// The bar baseline is viewHeight/8.5 above the bottom. Example: viewHeight 850 gives 750.
    	graphRoot = (float)((float)viewHeight-((float)viewHeight/8.5));
    	float barThickness = (float)(viewWidth/40);
    	float barHeight = (float)(((float)graphRoot-diagramCeiling)-(viewHeight/10));
    	float barOffs = barThickness/2;
    	// b0 and b30 are the centers of the first and last bars, inset by half a bar so bar edges
    	// stay inside the margins.
    	float b0 = leftMargin + barOffs;
    	float b30 = rightMargin - barOffs;

    	if (showLines) drawLines(canvas, paint, barHeight);
    	
    	drawBarsAndMedals(canvas, paint, barHeight, barThickness, b0, b30);
    }

	private void drawLines(Canvas canvas, Paint paint, float barHeight) {
		
    	int savedColor = paint.getColor();
    	float lineThickness = (float)(viewHeight/160);
    	float wd5 = (float)(viewWidth-(viewWidth/10));
    	float wd6 = (float)(viewWidth-(viewWidth/8));
    	float wd7 = (float)((float)viewWidth-((float)viewWidth/6.0));
    	float wd8 = (float)((float)viewWidth-((float)viewWidth/5.25));
    	
    	if (metric == 0) {
    		//draw lines for gold, silver, bronze
	    	paint.setStrokeWidth(lineThickness);
    		// Each medal line is drawn only when the scale reaches its step count, so it stays on
    		// the chart.
    		if (scale >= 10000) {
		    	paint.setColor(getResources().getColor(R.color.gold));
		    	canvas.drawLine(leftMargin, (float)graphRoot - (float)(10000f/(float)scale) * barHeight, 
		    			   	rightMargin, (float)graphRoot - (float)(10000f/(float)scale) * barHeight, paint);
    		}
	    	if (scale >= 8000) {
		    	paint.setColor(getResources().getColor(R.color.silver));
		    	canvas.drawLine(leftMargin, (float)graphRoot - (float)(8000f/(float)scale) * barHeight, 
		    			rightMargin, (float)graphRoot - (float)(8000f/(float)scale) * barHeight, paint);
	    	}
	    	if (scale >= 5000) {
		    	paint.setColor(getResources().getColor(R.color.bronze));
		    	canvas.drawLine(leftMargin, (float)graphRoot - (float)(5000f/(float)scale) * barHeight, 
		    			rightMargin, (float)graphRoot - (float)(5000f/(float)scale) * barHeight, paint);
	    	}
    	}else if (metric == 1) {
    		//draw distance line
    		int length;
    		String label;
	    	if (units == 0) {
	    		// The reference line sits at half the scale, rounded to whole km or mi. Example:
	    		// scale 9000 m gives 4.5, which rounds to 5 km, so the line is at 5000.
	    		length = metersToKilometers(((float)scale / 2)) * 1000;
	    		label = metersToKilometers((float)scale / 2) + " " + "km";
	    	}else{
	    		length = metersToMiles(((float)scale / 2)) * 1601;
	    		label = metersToMiles((float)scale / 2) + " " + "mi";
	    	}
	    	paint.setStrokeWidth(lineThickness);
	    	paint.setColor(getResources().getColor(R.color.dark_grey));
			textPaint.setTextSize(labelSize);
			textPaint.setColor(getResources().getColor(R.color.dark_grey));
	    	// A label of 5 or more characters gets more room by ending the line further left.
	    	if (label.length() < 5) {
	    		canvas.drawLine(leftMargin, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, 
	    				wd5, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, paint);
	    		canvas.drawText(label, wd5, (float)graphRoot - (float)((float)length/(float)scale) * barHeight + ((float)labelSize/3.0f), textPaint);
	    	}else{
	    		canvas.drawLine(leftMargin, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, 
	    				wd6, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, paint);
	    		canvas.drawText(label, wd6, (float)graphRoot - (float)((float)length/(float)scale) * barHeight + ((float)labelSize/3.0f), textPaint); 
	    	}
		}else if (metric == 2 || metric == 3) {
			//draw kcal line
			paint.setStrokeWidth(lineThickness);
			int length;
			// Half the scale, rounded to a multiple of 100. Example: scale 1250 gives 6.25, which
			// rounds to 6, so the line is at 600 kcal.
			length = Math.round((float)scale / 200f) * 100;
		    paint.setColor(getResources().getColor(R.color.dark_grey));
		 	textPaint.setTextSize(labelSize);
		 	textPaint.setColor(getResources().getColor(R.color.dark_grey));
			// A four-digit label needs the line to end further left.
			if (length < 1000) {
				canvas.drawLine(leftMargin, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, 
						wd7, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, paint);
				canvas.drawText(length + " kcal", wd7, (float)graphRoot - (float)((float)length/(float)scale) * barHeight + ((float)labelSize/3.0f), textPaint);
			}else{
				canvas.drawLine(leftMargin, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, 
						wd8, (float)graphRoot - (float)((float)length/(float)scale) * barHeight, paint);
				canvas.drawText(length + " kcal", wd8, (float)graphRoot - (float)((float)length/(float)scale) * barHeight + ((float)labelSize/3.0f), textPaint);
		    }
		}
    	// Only the color is restored; the stroke width stays at lineThickness.
    	paint.setColor(savedColor);
	}

	private void drawBarsAndMedals(Canvas canvas, Paint paint, float barHeight, float barThickness, float b0, float b30) {
		float x = (float)(viewWidth/100);
    	float y = (float)(viewHeight/100);
    	float m = leftMargin + (float)(viewHeight/45);
    	float n = topMargin + (float)(viewHeight/18);
    	float r = (float)(viewWidth/45);
    	int goldMedals = 0;
    	int silverMedals = 0;
    	int bronzeMedals = 0;
    	float twodigitx = -(float)(viewWidth/60);
    	float group2x = -(float)(viewWidth/8);
    	float topy = (float)this.bottomMargin - (float)(viewHeight/18);
		if (chartPoints != null) {
			paint.setStrokeWidth(barThickness);
			
	    	// Bar i is drawn at b0 + i*(b30-b0)/30, so index 0 lands on b0 and index 30 on b30.
	    	// Its height is value/scale of barHeight.
	    	for(int i = 0; i <= chartPoints[0].length-1; i++) {
	    		canvas.drawLine(b0 + i * ((float)(b30-b0) /30), 
	    						(float)graphRoot - ((float)(chartPoints[metric][i]/(float)scale) * barHeight),
	    						b0 + i * ((float)(b30-b0) /30), 
	    						(float)graphRoot, paint);
	    	}
	    	//count gold, silver, bronze medal days from the steps
	    	for(int i = 0; i <= chartPoints[0].length-1; i++) {
	    		// Medals always count from the steps row, whatever metric is shown. The thresholds
	    		// match the drawn lines: 10000 gold, 8000-9999 silver, 5000-7999 bronze.
	    		if (chartPoints[0][i] >= 10000){
	    			goldMedals++;
	    		}else if (chartPoints[0][i] >= 8000 && chartPoints[0][i] <= 9999) {
	    			silverMedals++;
	    		}else if (chartPoints[0][i] >= 5000 && chartPoints[0][i] <= 7999) {
	    			bronzeMedals++;
	    		}
	        }
	    	//save current color before setting medal colors
	    	int savedColor = paint.getColor();
	    	//gold circles
	    	paint.setColor(0xffffd86e);
	    	paint.setStyle(Paint.Style.FILL);
	    	canvas.drawCircle(m, n, (float)r, paint);
	    	
	    	//silver circles
	    	paint.setColor(0xffd7d8da);
	    	canvas.drawCircle(x*20+m, n, (float)r, paint);
	    	
	    	//bronze circles
	    	paint.setColor(0xffb76945);
	    	canvas.drawCircle(x*40+m, n, (float)r, paint);
	    	
	    	//text 
	    	paint.setColor(0xff000000);
	    	paint.setTextSize(labelSize);
	    	canvas.drawText("x" + goldMedals, x* 4 + m, y*2 + n, paint);
	    	canvas.drawText("x" + silverMedals, x *24 + m, y*2 + n, paint);
	    	canvas.drawText("x" + bronzeMedals, x *44 + m, y*2 + n, paint);
	    	
	    	//return to the saved color
	    	paint.setColor(savedColor);
	    	
	    	//draw total data
	    	int stepTotal = 0;
	    	int distanceTotal = 0;
	    	float distance = 0;
	    	// Fixed at 31 entries. The steps and distance rows must hold at least 31 values.
	    	for (int i = 0; i <= 30; i++) {
	    		stepTotal += chartPoints[0][i];
	    		distanceTotal += chartPoints[1][i];
	    	}
	    	textPaint.setColor(0xff000000);
	    	textPaint.setTextSize(titleSize);
	    	textPaint.setTypeface(typeface);
	    	// Distance is in meters. Example: 16100 m gives 16.1 km, and 16.1/1.61 gives 10 mi.
	    	distance = (float)distanceTotal / 1000f;
	    	if (units == 1) {
	    		canvas.drawText(context.getString(R.string.month_label) + stepTotal + context.getString(R.string.steps_label) + 
				    				String.format("%.0f", (distance/1.61f)) + " " + context.getString(R.string.miles_short), leftMargin,
				    				topMargin, textPaint);
	    	}else{
	    		canvas.drawText(context.getString(R.string.month_label) + stepTotal + context.getString(R.string.steps_label) + 
	    				String.format("%.0f", distance) + " " + context.getString(R.string.kilometers_short), leftMargin,
	    				topMargin, textPaint);
	    	}
	    	textPaint.setTextSize(labelSize);
	    	canvas.drawText(context.getString(R.string.month_day_label), (int)viewWidth/2 + group2x, bottomMargin, textPaint);
	    	// Day d is labelled at bar index d-1.
	    	canvas.drawText("1", b0 + twodigitx, topy, textPaint);
	    	canvas.drawText("5", b0 + 4*(float)(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("10", b0 + 9*(float)(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("15", b0 + 14*(float)(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("20", b0 + 19*(float)(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("25", b0 + 24*(float)(b30-b0) /30 + twodigitx, topy, textPaint);
	    	canvas.drawText("30", b0 + 29*(float)(b30-b0) /30 + twodigitx, topy, textPaint);
		}
	}
	
	public void setChartPoints(int[][] infoArray, int metric) {
		int maxHere = 0;
		this.metric = metric;
		if (infoArray != null) {
			// Copies infoArray[0].length entries into each 31-wide static row, so longer input
			// cannot fit.
			for (int i = 0; i <= infoArray[0].length-1; i++) {
				chartPoints[0][i] = infoArray[0][i];
				chartPoints[1][i] = infoArray[1][i];
				chartPoints[2][i] = infoArray[2][i];
				chartPoints[3][i] = infoArray[3][i];
			}
		
			// Minimum scale per metric: steps 5000, distance 4000, net kcal 300, anything else
			// 4000.
			if (metric == 0) {
				maxHere = 5000;
			}else if (metric == 1) {
				maxHere = 4000;
			}else if (metric == 2) {
				maxHere = 300;
			}else{
				maxHere = 4000;
			}
			
			for (int i = 0; i <= chartPoints[0].length-1; i++) {
				if(chartPoints[metric][i] > maxHere) {
					// Raise the scale to 5% above any value that passes it. Example: 12000 steps
					// gives 12600, so every bar stays at or below the top.
					maxHere = (int) (chartPoints[metric][i] * 1.05);
				}
			}
			this.setScale(maxHere);
		}
	}
	
	public void drawLines(boolean drawLines) {
		showLines = drawLines;
	}
	
	public void toggleLines() {
		// Redraw at once so the change shows without waiting for new data.
		showLines = !showLines;
        invalidate();
	}
	
	private int metersToKilometers (float meters) {
		int kilometers;
		// Math.round rounds halves up. Example: 2500 m gives 3.
		kilometers = Math.round(meters / 1000);
		return kilometers;
	}
	
	private int metersToMiles (float meters) {
		int miles;
		miles = Math.round(meters / 1601);
		return miles;
	}
}
