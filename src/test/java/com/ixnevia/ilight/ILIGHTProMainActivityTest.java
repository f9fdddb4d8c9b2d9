/*
 * Checks the home screen's buttons and the nav bar shared by the screens. Each button must start
 * its screen, and only the current screen's button may be selected. AboutMainActivityTest reuses
 * assertStarts.
 */
package com.ixnevia.ilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ILIGHTProMainActivityTest {

   static void assertStarts(Activity activity, int viewId, Class<?> expected) {
      activity.findViewById(viewId).performClick();
      // getNextStartedActivity returns null when the click started nothing, so the check then
      // fails with a NullPointerException rather than an assertion.
      assertEquals(expected.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void buttonsOpenTheirScreens() {
      Activity main = Robolectric.buildActivity(ILIGHTProMainActivity.class).setup().get();
      assertStarts(main, R.id.navbar_myIlightBtn, MyILightMainActivity.class);
      assertStarts(main, R.id.navbar_purchaseBtn, PurchaseMenuActivity.class);
      assertStarts(main, R.id.navbar_aboutBtn, AboutMainActivity.class);
      assertStarts(main, R.id.navbar_skinMatchBtn, TonePickerActivity.class);
      // The buy-cartridge button leads to the same purchase menu as the nav bar.
      assertStarts(main, R.id.buy_cart_btn, PurchaseMenuActivity.class);
   }

   @Test
   public void navBarSelectsOnlyTheScreensOwnButton() {
      Activity purchase = Robolectric.buildActivity(PurchaseMenuActivity.class).setup().get();
      // Each screen marks its own nav button selected; the purchase screen's home button is not
      // selected.
      assertTrue(purchase.findViewById(R.id.navbar_purchaseBtn).isSelected());
      assertFalse(purchase.findViewById(R.id.navbar_homeBtn).isSelected());
      Activity main = Robolectric.buildActivity(ILIGHTProMainActivity.class).setup().get();
      assertTrue(main.findViewById(R.id.navbar_homeBtn).isSelected());
      for (int id : new int[] { R.id.navbar_myIlightBtn, R.id.navbar_purchaseBtn, R.id.navbar_aboutBtn, R.id.navbar_skinMatchBtn }) {
         assertFalse(main.findViewById(id).isSelected());
      }
      // Home is hooked on the other screens, so from the purchase menu it starts the home screen.
      assertStarts(purchase, R.id.navbar_homeBtn, ILIGHTProMainActivity.class);
   }
}
