/*
 * Opens the benefits and FAQ screens from the About menu and checks the HTML each one loads: its
 * stylesheet with the two colors filled in, followed by its text.
 */
package com.ixnevia.ilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

   /**
    * Depth-first search of the view tree that returns the first HtmlTextView found, or null when
    * there is none.
    */
   private static HtmlTextView find(View view) {
      if (view instanceof HtmlTextView) return (HtmlTextView) view;
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         HtmlTextView found = find(((ViewGroup) view).getChildAt(i));
         if (found != null) return found;
      }
      return null;
   }

   /** Opens the info screen as the About menu's button does and returns the HTML it loaded. */
   private String openAndReadHtml(int aboutButton) {
      Activity about = Robolectric.buildActivity(AboutMainActivity.class).setup().get();
      about.findViewById(aboutButton).performClick();
      // Built from the intent that About started, so it carries the layout extra as it would on a
      // device.
      Activity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
      HtmlTextView view = find(info.getWindow().getDecorView());
      // Checked before reading the HTML: the About nav button finishes the info screen.
      info.findViewById(R.id.navbar_aboutBtn).performClick();
      assertTrue(info.isFinishing());
      // The last HTML passed to loadDataWithBaseURL, as recorded by Robolectric.
      return shadowOf(view).getLastLoadDataWithBaseURL().data;
   }

   @Test
   public void infoScreensLoadTheirTextBehindTheirStylesheet() {
      Context context = RuntimeEnvironment.getApplication();
      // The two colors the stylesheets are expected to receive, in the order %1$s then %2$s.
      String heading = "1A5276", em = "C0392B";
      // benefits_css is filled with a plain replace, while infoTextStylesheet goes through
      // getString's formatting. Either way the stylesheet comes before the text.
      assertEquals(context.getString(R.string.benefits_css).replace("%1$s", heading).replace("%2$s", em)
            + context.getString(R.string.benefits_text), openAndReadHtml(R.id.benefits_button));
      assertEquals(context.getString(R.string.infoTextStylesheet, heading, em)
            + context.getString(R.string.faqs_text), openAndReadHtml(R.id.faqs_button));
   }
}
