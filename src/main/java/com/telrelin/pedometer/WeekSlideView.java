/*
 * Draws a week of daily values as seven vertical bars on top of the chart frame drawn by
 * SlideChartView, with medal icons, per-day value text, optional reference lines, a title and a
 * row of day names. setChartPoints must run first: it stores the day rows, picks which row is
 * shown, sums the weekly totals and sets scale, which every pixel height is then divided by.
 * drawGraph then draws the reference lines, loads the medal bitmaps, draws the bars and medals,
 * and draws the labels, in that order. All of these steps share the inherited geometry fields such
 * as graphRoot, the margins, viewWidth and viewHeight. Medal decisions read row 0 whatever row is
 * displayed.
 */
package com.telrelin.pedometer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class WeekSlideView extends SlideChartView {
	
	private static final String TAG = "WeekSlideView";

	/**
	 * Index of the chartPoints row that is displayed; it is also compared with STEPS, DISTANCE and
	 * the two calorie constants to choose the value format and the reference line.
	 */
	private int metric;
	/**
	 * Pixel edge of the current medal bitmaps, chosen by calculateMedalSize and used to center
	 * each icon above its bar.
	 */
	private int medalSize;
	private boolean showLines;
	/**
	 * Day values indexed [row][day]; setChartPoints sums rows 0, 1 and 2 as steps, distance and
	 * calories, and each of those rows needs at least seven days.
	 */
	private int[][] chartPoints = new int[4][7];
	private Bitmap goldBitmap;
	private Bitmap silverBitmap;
	private Bitmap bronzeBitmap;
	
	public WeekSlideView(Context context) {
		super(context);
	}

	public WeekSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeekSlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Picks the largest available icon size that does not exceed the bar width, falling back to 24
	 * below 36; for example a 50 px bar gives 48 and a 120 px bar gives 114.
	 */
	private int calculateMedalSize( float widthOfOneBar ) {
		int medalSize;
		if ( widthOfOneBar < 36f ) {
			medalSize = 24;
		} else if ( widthOfOneBar < 48f ) {
			medalSize = 36;
		} else if ( widthOfOneBar < 57f ) {
			medalSize = 48;
		} else if ( widthOfOneBar < 64f ) {
			medalSize = 57;
		} else if ( widthOfOneBar < 77f ) {
			medalSize = 64;
		} else if ( widthOfOneBar < 81f ) {
			medalSize = 77;
		} else if ( widthOfOneBar < 86f ) {
			medalSize = 81;
		} else if ( widthOfOneBar < 96f ) {
			medalSize = 86;
		} else if ( widthOfOneBar < 114f ) {
			medalSize = 96;
		} else if ( widthOfOneBar < 128f ) {
			medalSize = 114;
		} else {
			medalSize = 128;
		}
		return medalSize;
	}
	
	private void setMedalBitmaps( float widthOfOneBar) {
		medalSize = calculateMedalSize( widthOfOneBar );
		
		// Bitmaps are cached across draws and reloaded only when the chosen size changes; the gold
		// bitmap's width stands for all three, so the three are replaced together.
		if ( ( goldBitmap == null ) || ( goldBitmap.getWidth() != medalSize ) ) {
			InputStream inputStreamG;
			InputStream inputStreamS;
			InputStream inputStreamB;
			
			if (medalSize == 24) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_24);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_24);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_24);
			} else if (medalSize == 36) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_36);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_36);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_36);
			} else if (medalSize == 48) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_48);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_48);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_48);
			} else if (medalSize == 57) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_57);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_57);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_57);
			} else if (medalSize == 64) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_64);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_64);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_64);
			} else if (medalSize == 77) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_77);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_77);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_77);
			} else if (medalSize == 81) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_81);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_81);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_81);
			} else if (medalSize == 86) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_86);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_86);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_86);
			} else if (medalSize == 96) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_96);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_96);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_96);
			} else if (medalSize == 114) {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_114);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_114);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_114);
			} else {
				inputStreamG = context.getResources().openRawResource(R.drawable.gold_medal_128);
				inputStreamS = context.getResources().openRawResource(R.drawable.silver_medal_128);
				inputStreamB = context.getResources().openRawResource(R.drawable.bronze_medal_128);
			}
			goldBitmap = BitmapFactory.decodeStream(inputStreamG);
			silverBitmap = BitmapFactory.decodeStream(inputStreamS);
			bronzeBitmap = BitmapFactory.decodeStream(inputStreamB);
			try {
				inputStreamG.close();
				inputStreamS.close();
				inputStreamB.close();
			} catch (IOException e) {
				// Decoded already; nothing is lost
			}
		}
	}
	
	@Override
	protected void drawGraph( Canvas canvas, Paint paint ) {
		super.drawGraph( canvas, paint );
		
		// The bar baseline sits one fifteenth of the view height above the bottom edge; bar_scale
		// then subtracts the ceiling and a further tenth of the height, leaving headroom for
		// medals and text.
		graphRoot = viewHeight - viewHeight / 15;
		// Nine bar widths across the view leave room for seven bars with gaps between them; for a
		// 720 px view each bar is 80 px wide.
		float bar_width = (float)( viewWidth / 9.0 );
		// maximum bar height in pixels
		float bar_scale = graphRoot - diagramCeiling - viewHeight / 10;
		float bar_offset = bar_width / 2.0f;
		// The first and last bar centers are inset half a bar from the margins, and the other five
		// are spaced evenly between them in sixths of that span.
		float sunday_position = leftMargin + bar_offset;
		float saturday_position = rightMargin - bar_offset;
		// This negative offset shifts each day label left so that it sits roughly centered under
		// its bar.
		float x_offset = -viewWidth / 23;
		
		// Reference lines are drawn before the bars so that the bars paint over them.
		if ( this.showLines) {
			drawLines( canvas, paint, bar_scale );
		}
		
		// This must run before drawBarsAndMedals, which reads medalSize and the three bitmaps.
		setMedalBitmaps( bar_width );
		
		drawBarsAndMedals( canvas, paint, bar_scale, bar_width, sunday_position, saturday_position );
		
		drawTitleAndLabels( canvas, sunday_position, saturday_position, x_offset );
	}

	private void drawBarsAndMedals( Canvas canvas, Paint paint, float bar_scale, float bar_width, float sunday_position, 
			float saturday_position ) {
		if (chartPoints != null) {
			// Each bar is a line stroked as wide as bar_width, running from the baseline up by
			// value/scale times bar_scale, so a day equal to scale reaches the full height.
			paint.setStrokeWidth( bar_width );
			canvas.drawLine(	sunday_position, graphRoot - chartPoints[metric][0]/scale * bar_scale, 
					sunday_position, graphRoot, paint );
			canvas.drawLine(	sunday_position + (saturday_position - sunday_position)/6 , graphRoot - chartPoints[metric][1]/scale * bar_scale, 
					sunday_position + (saturday_position - sunday_position)/6, graphRoot, paint);
			canvas.drawLine(	sunday_position + 2 * (saturday_position - sunday_position)/6 , graphRoot - chartPoints[metric][2]/scale * bar_scale, 
					sunday_position + 2 * (saturday_position - sunday_position)/6, graphRoot, paint);
			canvas.drawLine(	sunday_position + 3 * (saturday_position - sunday_position)/6 , graphRoot - chartPoints[metric][3]/scale * bar_scale, 
					sunday_position + 3 * (saturday_position - sunday_position)/6, graphRoot, paint);
			canvas.drawLine(	sunday_position + 4 * (saturday_position - sunday_position)/6 , graphRoot - chartPoints[metric][4]/scale * bar_scale, 
					sunday_position + 4 * (saturday_position - sunday_position)/6, graphRoot, paint);
			canvas.drawLine(	sunday_position + 5 * (saturday_position - sunday_position)/6 , graphRoot - chartPoints[metric][5]/scale * bar_scale, 
					sunday_position + 5 * (saturday_position - sunday_position)/6, graphRoot, paint);
			canvas.drawLine(	saturday_position, graphRoot - chartPoints[metric][6]/scale * bar_scale,
					saturday_position, graphRoot, paint );
		}
		// Medals depend on row 0 even when another row is shown, but they are placed on top of the
		// shown bar: centered on the bar's x, with their bottom edge at the bar's top. The checks
		// run gold, then silver, then bronze, and only the first that passes is drawn.
		for ( int x = 0; x <= 6; x++ ) {
			// draw the icons over the top of the bars if they have passed a target (steps only)
			if ( chartPoints[0][x] >= GOLD_MEDAL_LIMIT ) {
					canvas.drawBitmap(	goldBitmap, sunday_position + x * (saturday_position - sunday_position)/6 - medalSize/2, 
							graphRoot - chartPoints[metric][x]/scale * bar_scale - medalSize, paint);
			}
			else if ( chartPoints[0][x] >= SILVER_MEDAL_LIMIT ) {
				canvas.drawBitmap(	silverBitmap, sunday_position + x * (saturday_position - sunday_position)/6 - medalSize/2, 
						graphRoot - chartPoints[metric][x]/scale * bar_scale - medalSize, paint);
			}
			else if ( chartPoints[0][x] >= BRONZE_MEDAL_LIMIT ) {
				canvas.drawBitmap(	bronzeBitmap, sunday_position + x * (saturday_position - sunday_position)/6 - medalSize/2, 
						graphRoot - chartPoints[metric][x]/scale * bar_scale - medalSize, paint);
			}
		}
		Path path = new Path();
		String value = new String();
		// Builds each day's value text and draws it along a vertical path through that bar's
		// center.
		for ( int x = 0; x <= 6; x++ ) {
			if ( metric == STEPS ) {
				value = "" + chartPoints[metric][x];
			}
			else if ( metric == DISTANCE ) {
				// Distance values are in meters; 3218 m shows as 3.22 km, or as 2.00 miles after
				// dividing by 1609.
				if ( units == IMPERIAL ) { 		//miles
					value = String.format("%.2f",(float)chartPoints[metric][x]/1609) + " "
						+ context.getString(R.string.miles_short);
				} else {							//km
					value = String.format("%.2f",(float)chartPoints[metric][x]/1000)  + " "
						+ context.getString(R.string.kilometers_short);
				}
			} else if (metric == NET_CALORIES){
				// Both calorie rows are formatted the same way: the number followed by the kcal
				// label.
				value = chartPoints[metric][x] + context.getString(R.string.kcal_label);
			} else {
				value = chartPoints[metric][x] + context.getString(R.string.kcal_label);
			}
			// The path runs from the baseline up to the ceiling, so text drawn on it reads bottom
			// to top, and its horizontal offset is a distance measured up from the baseline.
			path.moveTo(	sunday_position + x * (saturday_position - sunday_position)/6, 
							graphRoot );
			path.lineTo(	sunday_position + x * (saturday_position - sunday_position)/6, 
							diagramCeiling);
			textPaint.setTextSize(titleSize);
			Rect textBox = new Rect();
			textPaint.getTextBounds(value, 0, value.length(), textBox);
			int textWidth = textBox.width();
			int textHeight = textBox.height();
			float bar_height = (chartPoints[metric][x]/scale * bar_scale);
			// Days with a zero or negative value get no text.
			if ( chartPoints[metric][x]  > 0 ) {
				// If my bar_height is > 1.25 times the length of my text, it will fit on the bar. 
				// Steps gets special treatment - if a medal is drawn over a day's bar,
				// print the number inside the bar.
				if ( (bar_height > textWidth * 1.25f) || (chartPoints[0][x] >= BRONZE_MEDAL_LIMIT) ) {
					// Inside the bar, the offset bar_height/2 - textWidth/2 puts the middle of the
					// text at the middle of the bar, and textHeight/2 centers it across the bar;
					// 40 px of text needs a bar taller than 50 px to fit, and on a 200 px bar it
					// starts 80 px up.
					textPaint.setColor(getResources().getColor(R.color.white));
					canvas.drawTextOnPath(	value, path, 
							bar_height / 2 - (float)textWidth / 2, 1.0f * (textHeight / 2), 
							textPaint );
				}
				else {
					// Text that does not fit starts just above the bar top, a hundredth of the
					// view height up, and uses the bar color because it is drawn on the
					// background.
					textPaint.setColor(paint.getColor());
					canvas.drawTextOnPath( value, path,
							bar_height + viewHeight / 100, 1.0f * (textHeight / 2),
							textPaint );
				}
			}
			// Clears the path so that the next day's line is not added to this one.
			path.rewind();
		}
	}

	private void drawTitleAndLabels( Canvas canvas, float sunday_position, float saturday_position, float x_offset  ) {
		// The title shows the week's step total and its distance rounded to whole units; the miles
		// branch divides the meters by 1610.
		textPaint.setColor(getResources().getColor(R.color.black));
		textPaint.setTextSize(titleSize);

		if ( units == IMPERIAL ) { 		//miles
			canvas.drawText(	context.getString(R.string.week_label) + totalSteps + context.getString(R.string.steps_label) + 
					String.format("%.0f",(float)totalDistance/1610) + " " + context.getString(R.string.miles_short), 
					leftMargin,	topMargin, textPaint );
		} else {							//km
			canvas.drawText(	context.getString(R.string.week_label) + totalSteps + context.getString(R.string.steps_label) + 
					String.format("%.0f",(float)totalDistance/1000) + " " + context.getString(R.string.kilometers_short), 
					leftMargin,	topMargin, textPaint );
		}
		// The day-name order follows the first day of the week that Calendar reports for the
		// locale. Only Sunday, Monday and Saturday starts are handled, and any other first day
		// leaves the label row empty. Each label is placed at its bar center plus x_offset, at
		// bottomMargin.
		Calendar c = Calendar.getInstance();
	    int firstDay = c.getFirstDayOfWeek(); 
		textPaint.setTextSize(labelSize);
		
		// If Sunday is first, the array is
		//	sunday to saturday		(1 to 7)
		// If Monday is first,
		// 	monday to sunday		(2 to 1)
		// If Saturday is first,
		//	saturday to friday		(7 to 6)
		//	1,2,3,4,5,6,7
		//	2,3,4,5,6,7,1
		//	7,1,2,3,4,5,6
		
		if ( firstDay == Calendar.SUNDAY ) { 
			canvas.drawText( context.getString(R.string.sunday_label),    sunday_position  + x_offset,										bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.monday_label),    sunday_position  + x_offset + 1.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.tuesday_label),   sunday_position  + x_offset + 2.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.wednesday_label), sunday_position  + x_offset + 3.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.thursday_label),  sunday_position  + x_offset + 4.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.friday_label),    sunday_position  + x_offset + 5.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.saturday_label), sunday_position  + x_offset + 6.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
		}
		else if (firstDay == Calendar.MONDAY) {
			canvas.drawText( context.getString(R.string.monday_label), sunday_position  + x_offset, 											bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.tuesday_label), sunday_position  + x_offset + 1.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.wednesday_label), sunday_position  + x_offset + 2.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.thursday_label), sunday_position  + x_offset + 3.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.friday_label), sunday_position  + x_offset + 4.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.saturday_label), sunday_position  + x_offset + 5.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.sunday_label), sunday_position  + x_offset + 6.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
		}
		else if (firstDay == Calendar.SATURDAY) {
			canvas.drawText( context.getString(R.string.saturday_label), sunday_position  + x_offset, 										bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.sunday_label), sunday_position  + x_offset + 1.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.monday_label), sunday_position  + x_offset + 2.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.tuesday_label), sunday_position  + x_offset + 3.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.wednesday_label), sunday_position  + x_offset + 4.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.thursday_label), sunday_position  + x_offset + 5.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			canvas.drawText( context.getString(R.string.friday_label), sunday_position  + x_offset + 6.0f * ( saturday_position - sunday_position ) / 6, bottomMargin, textPaint );
			}
	}
	
	private void drawLines( Canvas canvas, Paint paint, float bar_scale ) {
		// The color is saved here and restored at the end, so the bars drawn afterwards keep the
		// caller's paint color.
		int currentColor = paint.getColor();
		
		
		float line_width = viewHeight / 160;
		// These are the x positions where a reference line stops and its label begins; the earlier
		// stops leave room for longer labels.
		float miles_marker = viewWidth - viewWidth / 10;
		float miles_marker_small = viewWidth - viewWidth / 8;
		float kcal_marker = (float)( viewWidth - viewWidth / 6.0 );
		float kcal_marker_wide = (float)( viewWidth - viewWidth / 5.25 );
		if ( metric == STEPS ) { //steps
			
			paint.setStrokeWidth(line_width);
			
			// Each medal line is drawn only when its limit does not exceed scale, so the line
			// falls within bar_scale of the baseline; its height uses the same value/scale mapping
			// as the bars.
			if ( scale >= GOLD_MEDAL_LIMIT ) { //Gold
				paint.setColor(getResources().getColor(R.color.gold));
				canvas.drawLine( leftMargin, graphRoot - GOLD_MEDAL_LIMIT/scale * bar_scale, rightMargin, graphRoot - GOLD_MEDAL_LIMIT/scale * bar_scale, paint );
			}
			if ( scale >= SILVER_MEDAL_LIMIT ) { //Silver 
				paint.setColor(getResources().getColor(R.color.silver));
				canvas.drawLine( leftMargin, graphRoot - SILVER_MEDAL_LIMIT/scale * bar_scale, rightMargin, graphRoot - SILVER_MEDAL_LIMIT/scale * bar_scale, paint );
			}
			if ( scale >= BRONZE_MEDAL_LIMIT ) { //Bronze 
				paint.setColor(getResources().getColor(R.color.bronze));
				canvas.drawLine( leftMargin, graphRoot - BRONZE_MEDAL_LIMIT/scale * bar_scale, rightMargin, graphRoot - BRONZE_MEDAL_LIMIT/scale * bar_scale, paint );
			}
		}
		else if ( metric == DISTANCE ) { //distance
			String distanceLabel;
			int unit_increment;
			if ( units == METRIC ) { //km
				// The distance line marks half of scale rounded to whole units. With scale 8000 m,
				// 4000 m rounds to 4 km, giving a line at 4000 m labelled "4 km"; in miles,
				// 4000/1601 rounds to 2, giving a line at 3202 m labelled "2 mi". Half a scale
				// under 500 m rounds to 0 and puts the line on the baseline.
				unit_increment = 1000 * metersToKilometers( scale/2 );
				distanceLabel = metersToKilometers( scale/2 ) + " km";
			}
			else { // miles
				unit_increment = 1601 * metersToMiles( scale/2 );
				distanceLabel = metersToMiles( scale/2 ) + " mi";
			}
			paint.setStrokeWidth(line_width);
			paint.setColor(getResources().getColor(R.color.dark_grey));
			textPaint.setTextSize(labelSize);
			textPaint.setColor(getResources().getColor(R.color.dark_grey));
			// Labels of five or more characters, such as "12 km", make the line stop earlier, at
			// miles_marker_small.
			if ( distanceLabel.length() < 5 ) {
				canvas.drawLine( leftMargin, graphRoot - unit_increment/scale * bar_scale, miles_marker, graphRoot - unit_increment/scale * bar_scale, paint );
				canvas.drawText(distanceLabel, miles_marker, graphRoot - unit_increment/scale * bar_scale + labelSize / 3.0f, textPaint);
			}
			else {
				canvas.drawLine( leftMargin, graphRoot - unit_increment/scale * bar_scale, miles_marker_small, graphRoot - unit_increment/scale * bar_scale, paint );
				canvas.drawText(distanceLabel, miles_marker_small, graphRoot - unit_increment/scale * bar_scale + labelSize / 3.0f, textPaint);
			}
		}
		else if ( metric == NET_CALORIES || metric == GROSS_CALORIES ) { //calories
			paint.setStrokeWidth(line_width);
			// Half of scale rounded to the nearest hundred; scale 4000 gives 20 times 100, a line
			// at 2000 kcal.
			int calories = Math.round( scale / 200 ) * 100;
			paint.setColor(getResources().getColor(R.color.dark_grey));
			textPaint.setTextSize(labelSize);
			textPaint.setColor(getResources().getColor(R.color.dark_grey));
			// Labels below 1000 kcal are shorter, so the line runs to kcal_marker; larger values
			// stop it at the wider kcal_marker_wide.
			if ( calories < 1000 ) {
				canvas.drawLine( leftMargin, graphRoot - calories/scale * bar_scale, kcal_marker, graphRoot - calories/scale * bar_scale, paint );
				canvas.drawText( calories + " kcal", kcal_marker, graphRoot - calories/scale * bar_scale + labelSize / 3.0f, textPaint);
			}
			else {
				canvas.drawLine( leftMargin, graphRoot - calories/scale * bar_scale, kcal_marker_wide, graphRoot - calories/scale * bar_scale, paint );
				canvas.drawText(calories + " kcal", kcal_marker_wide, graphRoot - calories/scale * bar_scale + labelSize / 3.0f, textPaint);
			}
		}
		
		paint.setColor(currentColor);
	}
	
	public void setChartPoints( int[][] days, int metric) {
		// metric is stored even when days is null, so the next draw shows that row of the previous
		// data.
		this.metric = metric;
		if (days != null) {
			chartPoints = days;
			// The totals sum only the first seven entries of rows 0, 1 and 2, whatever metric is
			// shown.
			totalSteps = chartPoints[0][0] + chartPoints[0][1] + chartPoints[0][2] + chartPoints[0][3] + chartPoints[0][4] + chartPoints[0][5] + chartPoints[0][6];
			totalDistance = chartPoints[1][0] + chartPoints[1][1] + chartPoints[1][2] + chartPoints[1][3] + chartPoints[1][4] + chartPoints[1][5] + chartPoints[1][6];
			totalCalories = chartPoints[2][0] + chartPoints[2][1] + chartPoints[2][2] + chartPoints[2][3] + chartPoints[2][4] + chartPoints[2][5] + chartPoints[2][6];
			
			// A minimum scale per row keeps a small week from filling the chart; an unrecognised
			// metric starts at 0.
			int dmax = 0;
			if ( metric == STEPS ) { //steps
				dmax = 5000;
			}
			else if ( metric == DISTANCE ) { //distance
				dmax = 4000;
			}
			else if ( metric == NET_CALORIES ) {	 //calories
				dmax = 300;
			} else if ( metric == GROSS_CALORIES ) {
				dmax = 4000;
			}
			// Any day above the current dmax raises it to 1.05 times that day, so dmax ends at or
			// above every day's value: steps peaking at 8000 give 8400, while a week that stays
			// under 5000 keeps 5000.
			for ( int x = 0; x <= (chartPoints[0].length - 1); x++ ) {
				if ( chartPoints[metric][x]  > dmax ) {
					dmax = (int)(chartPoints[metric][x] * 1.05); //makes the tallest bar about 95% of the available height of our chart space
				}
			}
			setScale(dmax);
		}
	}

	/**
	 * This sets the flag without invalidating, so the change appears on the next draw;
	 * toggleLines, by contrast, redraws at once.
	 */
	public void drawLines( boolean draw_lines ) {
		this.showLines = draw_lines;
	}

	public void toggleLines() {
		this.showLines = !showLines;
		invalidate();
	}
	
	/**
	 * Rounds to the nearest whole kilometer, so 2600 m gives 3.
	 */
	private int metersToKilometers(float meters)
	{
		return Math.round(meters / 1000);
	}
	/**
	 * Uses 1601 m per mile and rounds to the nearest whole mile, so 4000 m gives 2.
	 */
	private int metersToMiles(float meters)
	{
		return Math.round( meters / 1601 );
	}
}
