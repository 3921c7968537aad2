/*
 * Robolectric tests for two helpers. The first test checks that an AnimatorBatch reports one start
 * and one end to its listener for a whole batch of animations with different durations, and that
 * cancelling a started batch leaves its view unchanged. The second test checks that ScreenHelper's
 * values match the application's display metrics and a config integer resource.
 */
package widget;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import res.IntegerResources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetHelpersTest {

	@Test
	public void batchReportsOneStartAndOneEndAndCancelStopsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View first = new View(activity);
		View second = new View(activity);
		// calls[0] counts starts and calls[1] counts ends; an array is used so the anonymous
		// listener can change the counts.
		final int[] calls = new int[2];
		AnimatorBatch batch = new AnimatorBatch().setListener(new ViewPropertyAnimatorListener() {
			public void onAnimationStart(View view) { calls[0]++; }
			public void onAnimationEnd(View view) { calls[1]++; }
			public void onAnimationCancel(View view) { }
		});
		batch.add(ViewCompat.animate(first).alpha(0f).setDuration(100))
				.add(ViewCompat.animate(second).translationX(50f).setDuration(300));
		batch.start();
		// One second on the main looper is longer than the 300 ms animation, so both animations
		// have finished before the counts are read.
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// Two views are animated, yet one start and one end are expected: the listener hears about
		// the batch, not about each animator.
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
		assertEquals(0f, first.getAlpha(), 0.01f);
		assertEquals(50f, second.getTranslationX(), 0.01f);

		View third = new View(activity);
		activity.setContentView(third);
		AnimatorBatch cancelled = new AnimatorBatch().add(ViewCompat.animate(third).alpha(0f).setDuration(1000));
		cancelled.start();
		// The cancel comes before the looper runs, so the animation never advances. After idling
		// for 2 s, longer than its 1000 ms duration, alpha must still be the default 1.
		cancelled.cancel();
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(1f, third.getAlpha(), 0.01f);
	}

	@Test
	public void screenHelperReadsTheDisplayAndTheConfigInteger() {
		ScreenHelper helper = ScreenHelper.create(RuntimeEnvironment.getApplication());
		int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
		// This uses integer division, so a width of 321 gives 160.
		assertEquals(width / 2, helper.getHalfScreenWidth());
		assertEquals(RuntimeEnvironment.getApplication().getResources().getInteger(IntegerResources.configValue), helper.getConfigInteger());
		assertTrue(helper.getConfigInteger() > 0);
		assertTrue(helper.needsOverflowButton());
	}
}
