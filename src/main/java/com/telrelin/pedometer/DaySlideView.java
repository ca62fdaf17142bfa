/*
 * Draws one day's activity as a filled area chart over 288 five-minute slots, then adds a title
 * with the day's totals, hour labels and a medal chosen by step count. setChartPoints prepares the
 * data: it may write the live total into the current slot, makes the cumulative counts
 * non-decreasing, turns them into per-slot differences, replaces implausible values, smooths twice
 * and sets the vertical scale. drawGraph later reads the stored chartPoints on top of the base
 * chart drawn by the superclass. The three medal methods share one cached bitmap, decoded again
 * only when the medal type or size changes.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.AttributeSet;

import java.text.DateFormat;

public class DaySlideView extends SlideChartView {
	
	private static final String TAG = "DaySlideView";
	
	private static final int NONE = 0;
	private static final int GOLD = 1;
	private static final int SILVER = 2;
	private static final int BRONZE = 3;
	
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Null until setChartPoints gets data, and drawGraph skips the area chart while it is null;
	 * otherwise holds 288 smoothed per-slot values.
	 */
	private float[] chartPoints;
	
	private int medalType;
	private Bitmap medal;
	
	public DaySlideView(Context context) {
		
		super(context);
	}


	public DaySlideView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
	}


	public DaySlideView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
	}
	
	
	/*
	 * Draws the day chart, its labels and the medal on top of the base graph
	 */
	@Override
	protected void drawGraph(Canvas canvas, Paint paint) {
		
		// The superclass draws first, so the area, labels and medal are painted over its output.
		super.drawGraph(canvas, paint);
		
        float xLabelOffs00 = -viewWidth / 60;
        float xLabelOffsMid = -viewWidth / 20;
        float xLabelOffs24 = (float) (-viewWidth / 10.0);
        float xLabelOffs2 = -viewWidth / 23;
        float hourLabelMargin = bottomMargin - viewHeight / 22;
        
        float lineWidth = viewWidth / 75;
        // yfact maps a value to pixels so that a value equal to scale reaches diagramCeiling;
        // xfact splits the plot width into 288 slots, one per five minutes.
        float yfact = (graphRoot - diagramCeiling) / scale;
        float xfact = (rightMargin - leftMargin) / 288;
        
        //chart points
        if (chartPoints != null) {
        	
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineWidth);
            // The path starts on the baseline at the left edge, and close later joins the last
            // point straight back to that start, giving the shape filled with fillPaint.
            Path path = new Path();
            float x1 = leftMargin;
            path.moveTo(x1, graphRoot);
            
    	    //going forwards
            for (int i = 1; i <= 286; i++) {
            	
    	    	// Slot i sits i slot widths right of the left margin; slots 285 and 286 always
    	    	// come out of lowpassFilter as zero, so the outline drops to the baseline at its
    	    	// right end.
    	    	float x2 = x1 + i * xfact;
                float y2 = graphRoot - chartPoints[i] * yfact;
                path.lineTo(x2,  y2);
            }
            
            path.close();
            canvas.drawPath(path, fillPaint);
            path.rewind();
        }
        
        /*************************/
        /*
         *  Draw Labels
         */
        /*************************/
        
        //Title
        textPaint.setTextSize(titleSize);
        String topLine = new String();
        
        // Distance is divided by 1610 for miles and by 1000 for kilometres, so 8000 shows as "5.0"
        // or "8.0". With neither unit value the title stays empty.
        if (units == IMPERIAL) {
			
        	topLine = periodLabel + totalSteps + context.getString(R.string.steps_label) + 
        			  String.format("%.1f",(totalDistance / 1610f)) + context.getString(R.string.mi_label) + 
        			  Math.round(totalCalories) + " " + context.getString(R.string.calories_short);
		}
		
		else if (units == METRIC) {
			
			topLine = periodLabel + totalSteps + context.getString(R.string.steps_label) +
					  String.format("%.1f",(totalDistance / 1000f)) + context.getString(R.string.km_label) +
					  Math.round(totalCalories) + " " + context.getString(R.string.calories_short);
		}
      
        // Up to three passes measure the title and, whenever it is wider than 85% of the view, set
        // the size to titleSize times 1.0, 0.95 and then 0.90; the first pass changes nothing, so
        // the title shrinks by at most 10%.
        for (int i = 0; i <= 2; i++) {
      	
        	Rect bounds = new Rect();
        	textPaint.getTextBounds(topLine, 0, topLine.length(), bounds);
        	int textWidth = bounds.width();
        	if (textWidth > viewWidth * 0.85f)
        		textPaint.setTextSize(titleSize * (1f - (i * 0.05f)));
        }
      
        canvas.drawText(topLine, leftMargin, topMargin, textPaint);
        
        //Horizontal label
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        Time t = new Time();
        t.set(0, 0, 0, 10, 10, 2013);  //sample time to detect an AM/PM format
        String t00;
        String t06;
        String t12;
        String t18;
        String t24;
        
        // A formatted time ending in "M", as with AM or PM, selects the 12-hour labels, where both
        // ends of the axis show the 12 AM string; otherwise the 24-hour label strings are used.
        if (timeFormat.format(t.toMillis(false)).endsWith("M")) {
        	
        	t00 = context.getString(R.string.time_12_am);
        	t06 = context.getString(R.string.time_6_am);
        	t12 = context.getString(R.string.time_12_pm);
        	t18 = context.getString(R.string.time_6_pm);
        	t24 = context.getString(R.string.time_12_am);
        
        } else {
        	
        	t00 = context.getString(R.string.time_0000);
        	t06 = context.getString(R.string.time_0600);
        	t12 = context.getString(R.string.time_1200);
        	t18 = context.getString(R.string.time_1800);
        	t24 = context.getString(R.string.time_2400);
        }
        
        textPaint.setTextSize(labelSize);
       
        //draw the labels
        canvas.drawText(t00, leftMargin + xLabelOffs00, hourLabelMargin, textPaint);
        // Slots 72, 144, 216 and 288 mark 6, 12, 18 and 24 hours, since each slot spans five
        // minutes; the offsets shift each label left of that position.
        canvas.drawText(t06, leftMargin + 72 * xfact + xLabelOffsMid, hourLabelMargin, textPaint);
        canvas.drawText(t12, leftMargin + 144 * xfact + xLabelOffsMid, hourLabelMargin, textPaint);
        canvas.drawText(t18, leftMargin + 216 * xfact + xLabelOffsMid, hourLabelMargin, textPaint);
        canvas.drawText(t24, leftMargin + 288 * xfact + xLabelOffs24, hourLabelMargin, textPaint);
        canvas.drawText(context.getString(R.string.time_label), viewWidth / 2 + xLabelOffs2, bottomMargin, textPaint);
        
        // Limits are tested from highest down, so only the best medal reached is drawn, and none
        // below BRONZE_MEDAL_LIMIT.
        if (totalSteps >= GOLD_MEDAL_LIMIT)
        	drawGoldMedal(canvas);
        else if (totalSteps >= SILVER_MEDAL_LIMIT)
        	drawSilverMedal(canvas);
        else if (totalSteps >= BRONZE_MEDAL_LIMIT)
        	drawBronzeMedal(canvas);
	}
	
	
	public void drawGoldMedal(Canvas canvas) {
		
		float medalMarginY = viewHeight / 45;
		int medalSize = calculateMedalSize();
		
		// The cached bitmap is reused while it is the gold one at the current width; a size change
		// or a different medal type decodes a new one from the matching resource.
		if (medal == null || medalType != GOLD || medal.getWidth() != medalSize) {
			
    		if (medalSize == 24)
    			medal= BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.gold_medal_24));
    		else if (medalSize == 36)
    			medal= BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.gold_medal_36));
    		else if (medalSize == 48)
    			medal = BitmapFactory.decodeStream((context.getResources().openRawResource(R.drawable.gold_medal_48)));
    		else if (medalSize == 64)
    			medal = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.gold_medal_64));
    		else
    			medal = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.gold_medal_96));
    		
    		medalType = GOLD;
		}
		
		// Placed medalSize pixels left of rightMargin, a small fraction of the view height below
		// the top edge.
		canvas.drawBitmap(medal, rightMargin - medalSize, medalMarginY, paint);
	}


	public void drawSilverMedal(Canvas canvas) {
		
		float medalMarginY = viewHeight / 45;
		int medalSize = calculateMedalSize();
		
		if (medal == null || medalType != SILVER || medal.getWidth() != medalSize) {
			
    		if (medalSize == 24)
    			medal= BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.silver_medal_24));
    		else if (medalSize == 36)
    			medal= BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.silver_medal_36));
    		else if (medalSize == 48)
    			medal = BitmapFactory.decodeStream((context.getResources().openRawResource(R.drawable.silver_medal_48)));
    		else if (medalSize == 64)
    			medal = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.silver_medal_64));
    		else
    			medal = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.silver_medal_96));
    		
    		medalType = SILVER;
		}
		
		canvas.drawBitmap(medal, rightMargin - medalSize, medalMarginY, paint);
	}
	
	
	public void drawBronzeMedal(Canvas canvas) {
		
		float medalMarginY = viewHeight / 45;
		int medalSize = calculateMedalSize();
		
		if (medal == null || medalType != BRONZE || medal.getWidth() != medalSize) {
			
    		if (medalSize == 24)
    			medal= BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.bronze_medal_24));
    		else if (medalSize == 36)
    			medal= BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.bronze_medal_36));
    		else if (medalSize == 48)
    			medal = BitmapFactory.decodeStream((context.getResources().openRawResource(R.drawable.bronze_medal_48)));
    		else if (medalSize == 64)
    			medal = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.bronze_medal_64));
    		else
    			medal = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.bronze_medal_96));
    		
    		medalType = BRONZE;
		}
		
		canvas.drawBitmap(medal, rightMargin - medalSize, medalMarginY, paint);
	}
	
	
	/**
	 * Picks one of five bitmap sizes from the view width; a 300-pixel-wide view falls in the
	 * under-350 band and gets 36.
	 */
	private int calculateMedalSize() {
		
		if (viewWidth < 250)
			return 24;
		else if (viewWidth < 350)
			return 36;
		else if (viewWidth < 500)
			return 48;
		else if (viewWidth < 750)
			return 64;
		else
			return 96;
	}

	/**
	 * Works on the caller's array in place: the live total and the monotonic fix write into points
	 * itself. Expects at most 288 entries, the length of deltaPoints and chartPoints. With null
	 * points nothing changes, so the previous chart and scale remain.
	 */
	public void setChartPoints(int[] points, int metric, boolean live) {
		
		if (points != null) {
		
			int[] deltaPoints = null;
			float[] smoothedPoints = null;
			
			////////////////////////////////////////////////////////////////
			//Deal with Live Data being sampled
			////////////////////////////////////////////////////////////////
			
			//Be sure to get a new time == now...
			if (live) {
				
	    		Time time = new Time();
	    		time.setToNow();
				//add a little to account for the start of the interval
	    		if ((int)((time.hour * 60 + time.minute + 3) * 0.2f) <= 287) {
					if (metric == STEPS) {
						
	    				points[(int)((time.hour * 60 + time.minute + 3) * 0.2f)] = totalSteps;
					} 
					
					else if (metric == DISTANCE) {
						
	    				points[(int)((time.hour * 60 + time.minute + 3) * 0.2f)] = totalDistance;
					}
	    		}
			}
			
			///////////////////////////////////////////////////////////////////
			//Deal with Pedometer daily counter reset
			///////////////////////////////////////////////////////////////////
			
			/*
			 *  Check for day reset. For steps, distance, net_calories, gross_calories, the data should only ever increase.
			 */
			for (int i = 1; i <= points.length - 1; i++) {
				// A drop is flattened to the previous value, and this carries forward: [100, 0,
				// 50] becomes [100, 100, 100].
				if (points[i] < points[i-1]) {
					
					//fix pedometer data value based on end value
					points[i] = points[i-1];
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////
			//Normalize so quantities represent intervals rather than absolute values
			////////////////////////////////////////////////////////////////////////////
			
			deltaPoints = new int[288];
			deltaPoints[0] = 0;
            for (int i = 1; i <= points.length - 1; i++) {                     								
            	
            	// For metric 3 a slot whose previous value is 0 gets no delta, so the first jump
            	// from zero is dropped: [0, 0, 120, 150] yields [0, 0, 0, 30], where the other
            	// metrics give [0, 0, 120, 30].
            	if (metric == 3) {
            		
            		/*
            		 * Activities
            		 */
            		if (points[i-1] == 0 || (points[i] - points[i-1]) < 0) {
            	
            			deltaPoints[i] = 0;
                	
            		} 
            		
            		else {
            			
    					deltaPoints[i] = points[i] - points[i - 1];
            		}
					
    	        } 
	        
            	// all Pedometer charts
	            else {
	            		
	            	if (points[i] == 0) {
	            		
	    				deltaPoints[i] = 0;
	            		
	            	} else {
	            		
                        //cumulative quantity, convert to interval
	    				deltaPoints[i] = points[i] - points[i - 1];
	            	}
	            }
            }
            
			//////////////////////////////////////////////
        	//Filter out unreasonable quantities
			///////////////////////////////////////////////
            deltaPoints = filterChartPoints(deltaPoints, metric);
            
            // Slot 287 reaches the smoothing only through the window of slot 284, which now sees
            // zero there.
            deltaPoints[287] = 0;
            
    		//convert to floats for filtering
    		float[] data = new float[288];
    		for (int i=0; i<=deltaPoints.length-1; i++)
    			data[i] = deltaPoints[i];

    		//low-pass on either steps or distance to remove quantization regions
            smoothedPoints = lowpassFilter(data);
            // A second pass smooths the once-smoothed data further; each pass keeps a flat run at
            // its level.
            smoothedPoints = lowpassFilter(smoothedPoints);
            
            chartPoints = smoothedPoints;
            
			//////////////////////////////////////////////////////////////
			//Set the dynamic scale
			/////////////////////////////////////////////////////////////
			
	        int dmax = 0;
	        // A minimum scale per metric keeps small values low on the chart; metrics not listed
	        // start from 0.
	        if (metric == STEPS)
	        	dmax = 800;
			else if (metric == DISTANCE)
				dmax = 600;
			else if (metric == NET_CALORIES)
				dmax = 30;
			else if (metric == 3)
				dmax = 60;
			
			//find the max to know the scale
			for (int i = 0; i <= points.length - 1; i++) {
				
				// dmax rises to 5% above any point exceeding it, so every point ends at or below
				// the scale: a single peak of 1000 gives 1050.
				if (chartPoints[i] > dmax) {
					
					dmax = (int) (chartPoints[i] * 1.05);
				}
			}
	            
	        setScale(dmax);
		}
	}
	
	
	/*
	 * This method keeps the original data except for instances when
	 * a point is unreasonably high or negative. In that case, the point
	 * takes the value of the previous point.
	 */

	private int[] filterChartPoints(int[] points, int metric) {
		
		int maxAllowed = 1000;

		if (metric == STEPS) {
		
			//Steps: at most 1000 per 5-minute interval
			maxAllowed = 1000;
		
		} else if (metric == DISTANCE) {
			
			//Distance: at most 750 per 5-minute interval
			maxAllowed = 750;
		
		} else if (metric == NET_CALORIES) {
			
			maxAllowed = 50;
		
		} else if (metric == 3) {
			
			maxAllowed = 60;
		}
		
		// Slot 0 is never replaced, and since slots are checked left to right a replacement can
		// itself be a carried value: for steps, [40, 1500, 1200] becomes [40, 40, 40].
		for (int i=1; i<points.length; i++) {
		
			if (points[i] > maxAllowed || points[i] < 0)
				points[i] = points[i-1];
		}
		
		return points;
	}

	@Override
	public void setThemeColor(int color) {
		
		super.setThemeColor(color);
		// Copies paint's color as it stands after the superclass call, so the area is filled in
		// whatever color the superclass left on paint.
		fillPaint.setColor(paint.getColor());
	}
	
	/*
	 * Weighted 7-point moving average; the first three points use a one-sided window
	 */
	
	private float[] lowpassFilter(float[] points) {
		
	    float[] y = new float[288];
	    
	     // Weights 2, 3, 4, 4, 4, 3, 2 sum to 22, the divisor, so away from the edges a constant
	     // run of 10 stays 10. Entries 285 to 287 are never assigned and stay 0.
	     for (int i = 3; i <= points.length - 4; i++) {
	          y[i] = (2 * points[i-3] + 3 * points[i-2] + 4 * points[i-1] + 4 * points[i] + 4 * points[i+1] + 3 * points[i+2] + 2 * points[i+3]) / 22;
	      }
	      // The edge rows drop the weights that would fall before index 0 and divide by what
	      // remains: 13, 17 and 20.
	      y[0] = (4 * points[0] + 4 * points[1] + 3 * points[2] + 2 * points[3]) / 13;
	      y[1] = (4 * points[0] + 4 * points[1] + 4 * points[2] + 3 * points[3] + 2 * points[4]) / 17;
	      y[2] = (3 * points[0] + 4 * points[1] + 4 * points[2] + 4 * points[3] + 3 * points[4] + 2 * points[5]) / 20;
	      
	    return y;
	}
}
