package com.obvetro.afwkawaii;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AFWKawaiiTest {

	@Test
	public void opensWithFivePagesAndStartsTheService() {
		AFWKawaii activity = Robolectric.setupActivity(AFWKawaii.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Weather", pager.getAdapter().getPageTitle(1));
		assertEquals(CuteWidgetService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.llEx)).getChildCount());
	}
}
