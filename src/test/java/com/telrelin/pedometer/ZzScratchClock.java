package com.telrelin.pedometer;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ZzScratchClock {
	@Test
	public void clock() {
		Time t = new Time(); t.setToNow();
		System.out.println("CLOCK setToNow=" + t.toMillis(false) + " sys=" + System.currentTimeMillis()+ " el=" + SystemClock.elapsedRealtime() + " tz=" + java.util.TimeZone.getDefault().getID());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
		t.setToNow();
		System.out.println("CLOCK2 setToNow=" + t.toMillis(false) + " sys=" + System.currentTimeMillis() + " el=" + SystemClock.elapsedRealtime());
	}
}
