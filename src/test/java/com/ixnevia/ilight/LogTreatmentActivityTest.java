/*
 * Robolectric tests for the treatment log screen. Each test seeds past treatments with helpers
 * shared with JournalSelectActivityTest, opens the journal, and clicks its first past treatment to
 * capture the intent it sends. It then builds LogTreatmentActivity from that intent. The test
 * clicks body-part toggles, the date field and dialog buttons, and checks the outcome by counting
 * rows in the Usage table.
 */
package com.ixnevia.ilight;

import static com.ixnevia.ilight.JournalSelectActivityTest.answer;
import static com.ixnevia.ilight.JournalSelectActivityTest.count;
import static com.ixnevia.ilight.JournalSelectActivityTest.date;
import static com.ixnevia.ilight.JournalSelectActivityTest.midnight;
import static com.ixnevia.ilight.JournalSelectActivityTest.seed;
import static com.ixnevia.ilight.JournalSelectActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.DatePicker;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameworkShowDialogShadow.class)
public class LogTreatmentActivityTest {

   /** The intent with which tapping the journal's first past treatment opens it. */
   private static Intent tapPastTreatment() {
      JournalSelectActivity journal = JournalSelectActivityTest.open();
      ((ViewGroup) journal.findViewById(R.id.past_treatments)).getChildAt(0).performClick();
      // The journal must start the log for a result, or this returns null and the test fails here.
      return shadowOf(journal).getNextStartedActivityForResult().intent;
   }

   @Test
   public void pastTreatmentReopensCheckedThenEditsAndDeletes() {
      // Three days back: below, midnight(1) stands for a future day and negative offsets for past
      // ones.
      long day = midnight(-3);
      seed(day, 1, 3);
      Intent edit = tapPastTreatment();
      assertEquals(day, edit.getLongExtra("treatment_date", 0));
      assertTrue(edit.getBooleanExtra("already_exists", false));

      // The activity gets a copy, so the captured intent stays unchanged for the second launch
      // below.
      Activity log = Robolectric.buildActivity(LogTreatmentActivity.class, new Intent(edit)).setup().get();
      ViewGroup parts = log.findViewById(R.id.body_parts);
      for (int i = 0; i < parts.getChildCount(); i++) {
         // The test expects toggle index i to stand for BodyPartID i+1, so seeding parts 1 and 3
         // checks exactly children 0 and 2.
         assertEquals(i == 0 || i == 2, ((Checkable) parts.getChildAt(i)).isChecked());
      }
      parts.getChildAt(2).performClick();
      // The activity's button2 saves the edit: unchecking index 2 drops part 3, leaving one row
      // for part 1 on the same day.
      log.findViewById(android.R.id.button2).performClick();
      assertEquals(1, count("SELECT COUNT(*) FROM Usage WHERE UsedOn = " + day + " AND BodyPartID = 1"));
      assertEquals(1, count("SELECT COUNT(*) FROM Usage"));

      // The same intent is launched again, and the record still exists with one part, so the
      // delete control must show.
      log = Robolectric.buildActivity(LogTreatmentActivity.class, new Intent(edit)).setup().get();
      View delete = log.findViewById(R.id.delete_treatment);
      assertEquals(View.VISIBLE, delete.getVisibility());
      delete.performClick();
      // Deleting only takes effect after the positive answer in the confirmation dialog.
      answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
      assertEquals(0, count("SELECT COUNT(*) FROM Usage"));
      assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
      assertTrue(log.isFinishing());
   }

   @Test
   public void dateDialogRefusesFutureDatesAndTakesPastOnes() {
      seed(midnight(-1), 5);
      Activity log = Robolectric.buildActivity(LogTreatmentActivity.class, tapPastTreatment()).setup().get();
      log.findViewById(R.id.treatment_date).performClick();
      Dialog dialog = ShadowDialog.getLatestDialog();
      DatePicker picker = dialog.findViewById(R.id.datePicker);
      Calendar cal = Calendar.getInstance();
      // Tomorrow must be refused.
      cal.setTimeInMillis(midnight(1));
      picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      dialog.findViewById(android.R.id.button1).performClick();
      // The dialog stays open after OK, and the picker snaps back to today.
      assertTrue(dialog.isShowing());
      // Only the day of month is compared, not the full date.
      assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
      // The date field still shows the seeded day.
      assertEquals(date(midnight(-1)), text(log.getWindow().getDecorView(), R.id.treatment_date));

      cal.setTimeInMillis(midnight(-2));
      picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
      // Two days ago is accepted, so the dialog closes and the field takes the new date.
      dialog.findViewById(android.R.id.button1).performClick();
      assertFalse(dialog.isShowing());
      assertEquals(date(midnight(-2)), text(log.getWindow().getDecorView(), R.id.treatment_date));
      log.findViewById(android.R.id.button2).performClick();
      // Exactly one row exists, now dated two days ago, so saving moves the treatment rather than
      // adding a second one.
      assertEquals(1, count("SELECT COUNT(*) FROM Usage WHERE BodyPartID = 5 AND UsedOn = " + midnight(-2)));
      assertEquals(1, count("SELECT COUNT(*) FROM Usage"));
   }
}
