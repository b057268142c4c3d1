/*
 * Checks, under Robolectric, how ColumnGridLayoutManager picks its span count after a RecyclerView
 * of known width has been laid out. With the large qualifier the count follows the width; with the
 * default configuration it stays at the count given to the constructor.
 */
package com.garlaRel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	/** Lays out a grid of the given width in pixels, starting from three columns. */
	private static ColumnGridLayoutManager layOut(int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView, new FrameLayout.LayoutParams(
				width, ViewGroup.LayoutParams.MATCH_PARENT));
		// Layout is posted to the main looper, so idling it runs the measure and layout passes;
		// the width check below proves the span count is read after a real layout at that width.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(width, recyclerView.getWidth());
		return layoutManager;
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenPicksColumnsForTheLaidOutWidth() {
		// Screen 480 px: tiles of 160 px are preferred, and 960 px hold six of them.
		assertEquals(6, layOut(960).getSpanCount());
	}

	@Test
	public void normalScreenKeepsTheGivenCount() {
		// The same 960 px here gives the constructor's 3, so the width does not change the count
		// on a normal screen.
		assertEquals(3, layOut(960).getSpanCount());
	}
}
