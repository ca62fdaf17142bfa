package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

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
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.chart);
		assertEquals(1, layout.getChildCount());
		GraphicalView view = (GraphicalView) layout.getChildAt(0);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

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
		touch(view, MotionEvent.ACTION_DOWN, 240 - from / 2);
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
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void historyShowsStoredDaysAndMonthsAfterZoomingOut() {
		GraphicalView chart = openHistory();
		List<String> shown = texts(chart);
		assertTrue(shown.toString(), shown.contains("1500"));
		assertTrue(shown.contains("May 2026 - June 2026"));

		pinch(chart, 400, 80);

		shown = texts(chart);
		assertTrue(shown.toString(), shown.contains("5000"));
		assertTrue(shown.contains("4000"));
		assertFalse(shown.contains("2000"));
		assertTrue(shown.contains("2026"));
	}

	@Test
	public void zoomingInOnMonthsGoesBackToDays() {
		GraphicalView chart = openHistory();
		pinch(chart, 400, 80);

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
		for (int open = 0; open < 2; open++) {
			Activity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
			ShadowCanvas canvas = shadowOf(draw(chartIn(timeline)));
			int bars = 0;
			for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++)
				if (canvas.getDrawnRect(i).paint.getColor() == timeline.getResources().getColor(R.color.darker_blue))
					bars++;
			assertEquals(7, bars);
		}
	}
}
