/*
 * Renders the history screen (AChartActivity), the timeline and year charts under legacy graphics,
 * and reads what they drew from ShadowCanvas's text and rectangle records. openHistory seeds four
 * days and opens the history screen. chartIn takes the single chart view from R.id.chart and lays
 * it out at 480 x 800. pinch builds raw two-finger MotionEvents, so zooming goes through the chart
 * view's own touch handling. AChartActivity holds chart state in statics, so setUp clears them
 * before each test, and one test calls setUp again midway to stand for a fresh process.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChartsTest {

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		// The history chart keeps its chart state in static fields; start each test afresh.
		for (Field f : AChartActivity.class.getDeclaredFields()) {
			int mod = f.getModifiers();
			// Only non-final statics are touched: int, double and boolean ones get a zero value,
			// and every other type is set to null.
			if (!Modifier.isStatic(mod) || Modifier.isFinal(mod))
				continue;
			f.setAccessible(true);
			Class<?> t = f.getType();
			f.set(null, t == int.class ? (Object) 0 : t == double.class ? (Object) 0d : t == boolean.class ? false : null);
		}
	}

	/** Stored days: April 11, May 11 and 12, June 10 of 2026; today (June 15) comes from the service. */
	private GraphicalView openHistory() {
		ArrayList<Day> days = new ArrayList<Day>();
		// Each pair is {year-day, steps}.
		int[][] stored = { { 100, 4000 }, { 130, 2000 }, { 131, 3000 }, { 160, 1500 } };
		for (int[] s : stored) {
			Day d = new Day(2026, s[0]);
			d.steps = s[1];
			days.add(d);
		}
		TestApp.startService();
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).storeDays(days);
		Activity chart = Robolectric.buildActivity(AChartActivity.class).setup().get();
		TestApp.idle();
		return chartIn(chart);
	}

	private static GraphicalView chartIn(Activity activity) {
		// The container must hold exactly one child, the GraphicalView; a second chart left in it
		// fails this count.
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.chart);
		assertEquals(1, layout.getChildCount());
		GraphicalView view = (GraphicalView) layout.getChildAt(0);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	/**
	 * Each call draws onto a new bitmap canvas, so the records read from it show only the chart's
	 * current state.
	 */
	private static Canvas draw(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		return canvas;
	}

	private static List<String> texts(View view) {
		ShadowCanvas canvas = shadowOf(draw(view));
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	/** A two-finger pinch from fingers `from` px apart to `to` px apart. */
	private static void pinch(View view, float from, float to) {
		// The fingers sit symmetrically about x = 240, the middle of the 480 px width, at y = 400.
		// pinch(chart, 400, 80) starts them at 40 and 440 and ends at 200 and 280, which zooms
		// out. Going from 200 to 300, or 40 to 400, widens them and zooms in.
		touch(view, MotionEvent.ACTION_DOWN, 240 - from / 2);
		// Pointer index 1 is packed into the action's index bits, so the second finger's down and
		// up are addressed to it.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				240 - from / 2, 240 + from / 2);
		touch(view, MotionEvent.ACTION_MOVE, 240 - to / 2, 240 + to / 2);
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				240 - to / 2, 240 + to / 2);
		touch(view, MotionEvent.ACTION_UP, 240 - to / 2);
	}

	private static void touch(View view, int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 400;
		}
		// Each pointer's id equals its index, and down time and event time are both 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void historyShowsStoredDaysAndMonthsAfterZoomingOut() {
		GraphicalView chart = openHistory();
		List<String> shown = texts(chart);
		assertTrue(shown.toString(), shown.contains("1500"));
		assertTrue(shown.contains("May 2026 - June 2026"));

		pinch(chart, 400, 80);

		// After zooming out, month totals replace days: April's 4000, and May's 2000 + 3000 =
		// 5000. May 11's own 2000 label is gone.
		shown = texts(chart);
		assertTrue(shown.toString(), shown.contains("5000"));
		assertTrue(shown.contains("4000"));
		assertFalse(shown.contains("2000"));
		assertTrue(shown.contains("2026"));
		// The window is kept in months now, and the values are sized for month bars
		Bundle saved = new Bundle();
		((AChartActivity) chart.getContext()).onSaveInstanceState(saved);
		assertTrue("span " + saved.getDouble("span"), saved.getDouble("span") < 12);
		XYSeriesRenderer bars = ReflectionHelpers.getStaticField(AChartActivity.class, "mCurrentRenderer");
		assertTrue("text " + bars.getChartValuesTextSize(), bars.getChartValuesTextSize() > 10);
	}

	/** Recreated in a new process, the history shows the stored days in its saved chart. */
	@Test
	public void historyRecreatedInANewProcessShowsTheDays() throws Exception {
		AChartActivity history = (AChartActivity) openHistory().getContext();
		Bundle saved = new Bundle();
		history.onSaveInstanceState(saved);
		// The Bundle is written to a Parcel and read back, so only what survives parceling reaches
		// the new activity. The class loader is set so the app's parcelables in it can be read.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		restored.setClassLoader(getClass().getClassLoader());
		// Clears the static chart state, as a new process would have it, before the activity is
		// rebuilt from the restored bundle.
		setUp();

		AChartActivity recreated = Robolectric.buildActivity(AChartActivity.class).setup(restored).get();
		TestApp.idle();
		List<String> shown = texts(chartIn(recreated));
		assertTrue(shown.toString(), shown.contains("1500"));
	}

	@Test
	public void zoomingInOnMonthsGoesBackToDays() {
		GraphicalView chart = openHistory();
		pinch(chart, 400, 80);

		// Widening from 200 to 300 px zooms back in, so the May 11 and 12 labels return and May's
		// 5000 total goes.
		pinch(chart, 200, 300);

		List<String> shown = texts(chart);
		assertTrue(shown.toString(), shown.contains("2000"));
		assertTrue(shown.contains("3000"));
		assertFalse(shown.contains("5000"));
	}

	@Test
	public void touchThatReachesTheHistoryScreenIsTaken() {
		AChartActivity history = (AChartActivity) openHistory().getContext();
		assertFalse(history.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void timelineDrawsItsWeekChartEachTimeItOpens() {
		// Opened twice: both openings must draw seven darker_blue bars, and the static renderer
		// must still hold a single series renderer after the second.
		for (int open = 0; open < 2; open++) {
			Activity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
			ShadowCanvas canvas = shadowOf(draw(chartIn(timeline)));
			int bars = 0;
			for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++)
				if (canvas.getDrawnRect(i).paint.getColor() == timeline.getResources().getColor(R.color.darker_blue))
					bars++;
			assertEquals(7, bars);
		}
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getStaticField(TimelineActivity.class, "mRenderer");
		assertEquals(1, renderer.getSeriesRendererCount());
	}

	/** Zoomed out and in again, the timeline shows the chart it rebuilds. */
	@Test
	public void timelineShowsTheChartItRebuildsAfterZoomingIn() throws Exception {
		Activity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		GraphicalView chart = chartIn(timeline);
		// Two widening pinches zoom in. The timeline swaps in a new chart view later, so the loop
		// polls up to 100 times, 20 ms apart, idling the looper until the child changes.
		pinch(chart, 40, 400);
		pinch(chart, 40, 400);
		ViewGroup layout = (ViewGroup) timeline.findViewById(R.id.chart);
		for (int i = 0; i < 100 && layout.getChildAt(0) == chart; i++) {
			Thread.sleep(20);
			TestApp.idle();
		}
		assertNotSame(chart, chartIn(timeline));
	}

	/** Each year chart keeps its own days; a shorter year leaves none of a longer one's. */
	@Test
	public void yearChartsKeepTheirOwnDays() {
		// The leap year's only value is at index 365, which a 365-day array lacks. second gets the
		// leap year and then a common year, so nothing of the leap year may remain after the later
		// call.
		int[][] leapYear = new int[4][366];
		leapYear[0][365] = 20000;
		int[][] commonYear = new int[4][365];
		commonYear[0][10] = 6000;
		YearSlideView first = new YearSlideView(RuntimeEnvironment.getApplication());
		YearSlideView second = new YearSlideView(RuntimeEnvironment.getApplication());
		first.setChartPoints(leapYear, 0);
		second.setChartPoints(leapYear, 0);
		second.setChartPoints(commonYear, 0);

		// A scale of 6300 (tolerance 1) follows from the 6000 peak alone, not from the leap year's
		// 20000. first must still hold 20000, so giving second new points leaves first's days
		// untouched.
		assertEquals(6300, second.scale, 1);
		int[][] firstDays = ReflectionHelpers.getField(first, "chartPoints");
		assertEquals(20000, firstDays[0][365]);
	}
}
