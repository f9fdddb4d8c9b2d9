/*
 * Checks that each of the seven feature buttons opens InfoActivity with the matching layout. It
 * also checks that the nav bar's About button closes the screen instead of starting one.
 */
package com.ixnevia.ilight;

import static com.ixnevia.ilight.AboutMainActivityTest.assertInfo;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeaturesMainActivityTest {

   @Test
   public void featureButtonsOpenTheirInfoScreensAndAboutGoesBack() {
      Activity features = Robolectric.buildActivity(FeaturesMainActivity.class).setup().get();
      // Parallel arrays: button i must open layout i.
      int[] buttons = { R.id.features1, R.id.features2, R.id.features3, R.id.features4, R.id.features5, R.id.features6, R.id.features7 };
      int[] layouts = { R.layout.features1, R.layout.features2, R.layout.features3, R.layout.features4, R.layout.features5, R.layout.features6, R.layout.features7 };
      for (int i = 0; i < buttons.length; i++) {
         assertInfo(features, buttons[i], layouts[i]);
      }
      features.findViewById(R.id.navbar_aboutBtn).performClick();
      // The About button finishes this screen rather than starting a new About menu.
      assertTrue(features.isFinishing());
   }
}
