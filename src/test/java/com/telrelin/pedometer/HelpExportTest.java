/*
 * Checks data export. From the help screen, clicking export disables the button. The service's
 * queued work then runs, and the button is enabled again once a chooser carrying three content
 * URIs has started. The content provider serves those files with their rows and OpenableColumns
 * metadata. The second test calls DataExporter directly and writes the same three files twice.
 */
package com.telrelin.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpExportTest {

	private Application app;

	@Before
	public void setUp() {
		TestApp.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void exportAttachesThreeCsvFilesThatTheProviderReads() throws Exception {
		// The service is started first, because the export click's start commands are handed to it
		// below.
		PedometerService service = TestApp.startService();
		ArrayList<Day> days = new ArrayList<Day>();
		Day day = new Day(2026, 100);
		day.steps = 4321;
		days.add(day);
		DatabaseHelper.getInstance(app).storeDays(days);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		Button export = (Button) help.findViewById(R.id.ahExportDataButton);

		export.performClick();
		assertFalse(export.isEnabled());
		Intent started;
		// Robolectric only records started services, so each start the click queued is replayed
		// into the running service by hand, with flags 0 and startId 2.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			service.onStartCommand(started, 0, 2);
		// The export finishes off the test thread, so the loop polls up to 200 times, 10 ms apart,
		// idling the looper until the button is enabled again.
		for (int i = 0; i < 200 && !export.isEnabled(); i++) {
			Thread.sleep(10);
			TestApp.idle();
		}

		assertTrue(export.isEnabled());
		Intent chooser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.parse("content://com.telrelin.pedometer/days.csv"),
				Uri.parse("content://com.telrelin.pedometer/activities.csv"),
				Uri.parse("content://com.telrelin.pedometer/chart_points.csv")), uris);
		BufferedReader csv = new BufferedReader(new InputStreamReader(
				app.getContentResolver().openInputStream(uris.get(0))));
		// The header comes first. Year-day 100 of 2026 is April 11, so the stored day's row starts
		// 2026,4,11 followed by its 4321 steps.
		assertTrue(csv.readLine().startsWith("Year,Month,Day,Steps"));
		assertTrue(csv.readLine().startsWith("2026,4,11,4321,"));

		// What a mail app asks of each attachment: both columns, or the one named
		Cursor row = app.getContentResolver().query(uris.get(0), null, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertEquals("days.csv", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
		// SIZE must equal the length of days.csv in the app's files directory, so the provider
		// reports the file the exporter wrote there.
		assertEquals(new File(app.getFilesDir(), "days.csv").length(),
				row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		row = app.getContentResolver().query(uris.get(1), new String[] {OpenableColumns.SIZE}, null, null, null);
		// With a projection, the cursor has just the column asked for.
		assertEquals(Arrays.asList(OpenableColumns.SIZE), Arrays.asList(row.getColumnNames()));
	}

	/** An exporter used again writes each file afresh: its header and rows, not an empty file. */
	@Test
	public void exporterUsedTwiceWritesEachFileAgain() throws Exception {
		DataExporter exporter = new DataExporter(app);
		// Each list holds one record, so each file must end with exactly two lines: the header and
		// one row.
		ArrayList<Day> days = new ArrayList<Day>(Arrays.asList(new Day(2026, 100)));
		ArrayList<PhysicalActivity> trips = new ArrayList<PhysicalActivity>(
				Arrays.asList(new PhysicalActivity(TestApp.NOW - 600000, TestApp.NOW)));
		ArrayList<TrackPacket> points = new ArrayList<TrackPacket>(
				Arrays.asList(new TrackPacket(TestApp.NOW, 10, 8, 1, 2, 0, 0, new int[9], false)));
		// The same exporter writes all three files twice; the line count is checked only after the
		// second pass.
		for (int export = 0; export < 2; export++) {
			assertTrue(exporter.createDaysFile(days, "days.csv"));
			assertTrue(exporter.createActivitiesFile(trips, "activities.csv"));
			assertTrue(exporter.createChartPointsFile(points, "chart_points.csv"));
		}
		for (String name : new String[] {"days.csv", "activities.csv", "chart_points.csv"})
			assertEquals(name, 2, Files.readAllLines(new File(app.getFilesDir(), name).toPath()).size());
	}
}
