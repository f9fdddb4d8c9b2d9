/*
 * Checks that the purchase screen's buttons each send a view intent whose data is the address held
 * in a string resource. It also shares assertViews with other screen tests.
 */
package com.ixnevia.ilight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseMenuActivityTest {

   /** Clicks the view and checks that it asked to view the address of the string resource. */
   static void assertViews(Activity activity, int viewId, int uriString) {
      activity.findViewById(viewId).performClick();
      // Each call takes the next queued started intent, so repeated clicks are checked one at a
      // time and in order. If the click started nothing, this is null and the next line fails.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, intent.getAction());
      // The data string must equal the resource text exactly.
      assertEquals(activity.getString(uriString), intent.getDataString());
   }

   @Test
   public void buttonsOpenTheShopAddresses() {
      Activity activity = Robolectric.buildActivity(PurchaseMenuActivity.class).setup().get();
      assertViews(activity, R.id.purch_cart_button, R.string.purchase_cartridge_uri);
      assertViews(activity, R.id.purch_ilight_button, R.string.purchase_ilight_uri);
   }
}
