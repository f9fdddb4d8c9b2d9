/*
 * Robolectric checks that each About menu button opens its screen: a plain activity, an
 * InfoActivity given a layout, or an outside address. FeaturesMainActivityTest also uses
 * assertInfo.
 */
package com.ixnevia.ilight;

import static com.ixnevia.ilight.ILIGHTProMainActivityTest.assertStarts;
import static com.ixnevia.ilight.PurchaseMenuActivityTest.assertViews;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutMainActivityTest {

   /** Clicks the view and checks that it started InfoActivity with the layout. */
   static void assertInfo(Activity activity, int viewId, int layout) {
      activity.findViewById(viewId).performClick();
      // getNextStartedActivity removes the intent it returns, so consecutive checks on one
      // activity each see only their own click.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
      // A missing layout extra reads as 0, which no R.layout value equals, so the check then
      // fails.
      assertEquals(layout, intent.getIntExtra("layout", 0));
   }

   @Test
   public void buttonsOpenTheirScreensAndAddresses() {
      Activity about = Robolectric.buildActivity(AboutMainActivity.class).setup().get();
      assertStarts(about, R.id.features_button, FeaturesMainActivity.class);
      assertInfo(about, R.id.how_it_works_button, R.layout.how_it_works);
      assertInfo(about, R.id.benefits_button, R.layout.benefits);
      assertInfo(about, R.id.faqs_button, R.layout.faqs);
      assertViews(about, R.id.testimonials_button, R.string.testimonials_uri);
      assertViews(about, R.id.videos_button, R.string.videos_uri);
   }
}
