/*
 * Checks the buttons of the My iLight screen with helpers from two other tests. One asserts that a
 * click starts a given activity; the other asserts that a click views a string resource's address.
 */
package com.ixnevia.ilight;

import static com.ixnevia.ilight.ILIGHTProMainActivityTest.assertStarts;
import static com.ixnevia.ilight.PurchaseMenuActivityTest.assertViews;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyILightMainActivityTest {

   @Test
   public void buttonsOpenJournalAndAddresses() {
      Activity activity = Robolectric.buildActivity(MyILightMainActivity.class).setup().get();
      assertStarts(activity, R.id.journal_button, JournalSelectActivity.class);
      // The cartridge button uses the same id and address resource as the purchase screen.
      assertViews(activity, R.id.purch_cart_button, R.string.purchase_cartridge_uri);
      assertViews(activity, R.id.join_fulfill_club_button, R.string.join_fulfillment_club_uri);
   }
}
