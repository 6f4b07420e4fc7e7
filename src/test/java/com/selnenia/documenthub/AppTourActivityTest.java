/*
 * Robolectric test of AppTourActivity: the pager has four pages, the start button shows only on
 * the last page while the skip text hides there, and skipping starts CSBLoginActivity for a result
 * and finishes the tour.
 */
package com.selnenia.documenthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.selnenia.documenthub.csb.CSBLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTourActivityTest {

	@Test
	public void fourPagesAndSkipOpensLogin() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppTourActivity.class);
		AppTourActivity tour = Robolectric.buildActivity(AppTourActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) tour.findViewById(R.id.act_tour_pager_tour);
		assertEquals(4, pager.getAdapter().getCount());
		View start = tour.findViewById(R.id.act_tour_btn_readytostart);
		View skip = tour.findViewById(R.id.act_tour_txt_skipstep);
		assertEquals(View.INVISIBLE, start.getVisibility());

		// Index 3 is the last of the four pages; idling the main looper lets the page-change
		// handling update visibility before the asserts.
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(View.INVISIBLE, skip.getVisibility());
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, skip.getVisibility());

		skip.performClick();
		// The login is started for a result, so it is read from the for-result queue.
		Intent login = shadowOf(tour).getNextStartedActivityForResult().intent;
		assertEquals(CSBLoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(tour.isFinishing());
	}
}
