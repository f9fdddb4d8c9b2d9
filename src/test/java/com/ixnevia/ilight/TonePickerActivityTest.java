/*
 * Checks the tone picker screen. Its six swatches must paint fixed colours, and its hint message
 * stays hidden until a swatch is tapped. The navigation bar must mark this screen selected, and
 * each other tab must start its own activity.
 */
package com.ixnevia.ilight;

import static com.ixnevia.ilight.ILIGHTProMainActivityTest.assertStarts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TonePickerActivityTest {

   @Test
   public void swatchesShowTonesAndAPickShowsTheMessage() {
      Activity picker = Robolectric.buildActivity(TonePickerActivity.class).setup().get();
      View message = picker.findViewById(R.id.tone_picker_message);
      // The message starts hidden and should only appear after a pick.
      assertEquals(View.GONE, message.getVisibility());
      int[] buttons = { R.id.colorIndex1, R.id.colorIndex2, R.id.colorIndex3, R.id.colorIndex4, R.id.colorIndex5, R.id.colorIndex6 };
      // Opaque ARGB colours listed in the same order as the swatch ids.
      int[] tones = { 0xFFF6F4E6, 0xFFF7DCC7, 0xFFF3BD91, 0xFFDA804C, 0xFF824E26, 0xFF482D1C };
      for (int i = 0; i < buttons.length; i++) {
         // getCurrent() gives the drawable in use for the view's present state. The cast fails if
         // that drawable is not a ShapeDrawable.
         ShapeDrawable swatch = (ShapeDrawable) picker.findViewById(buttons[i]).getBackground().getCurrent();
         assertEquals(tones[i], swatch.getPaint().getColor());
      }
      // Any swatch should reveal the message; the fourth is the one tested.
      picker.findViewById(R.id.colorIndex4).performClick();
      assertEquals(View.VISIBLE, message.getVisibility());

      // The skin-match tab is selected because this screen belongs to it.
      assertTrue(picker.findViewById(R.id.navbar_skinMatchBtn).isSelected());
      assertStarts(picker, R.id.navbar_homeBtn, ILIGHTProMainActivity.class);
      assertStarts(picker, R.id.navbar_purchaseBtn, PurchaseMenuActivity.class);
      assertStarts(picker, R.id.navbar_myIlightBtn, MyILightMainActivity.class);
      assertStarts(picker, R.id.navbar_aboutBtn, AboutMainActivity.class);
   }
}
