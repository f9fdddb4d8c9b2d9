/*
 * Tests the treatment journal against its real SQLite database, reached through
 * DatabaseOpenHelper. Static helpers seed Usage rows, run counts, format dates, read list lines,
 * answer dialogs and drive LogTreatmentActivity, and AddReminderActivityTest reuses them. The
 * tests cover logging, session numbering and its restart after a gap, and the next suggested date.
 * They also cover the worn-bulb prompt after a log and on Back, and the empty journal.
 */
package com.ixnevia.ilight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameworkShowDialogShadow.class)
public class JournalSelectActivityTest {

   static SQLiteDatabase db() {
      // Each call opens a fresh helper; callers close the database with try-with-resources.
      return new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
   }

   /** Local midnight, days from today. */
   static long midnight(int days) {
      Calendar cal = Calendar.getInstance();
      // Zeroing the clock fields before adding days keeps the result at local midnight, and add
      // rolls over month ends. For example, midnight(4) on 29 January is midnight on 2 February.
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      cal.add(Calendar.DAY_OF_MONTH, days);
      return cal.getTimeInMillis();
   }

   /**
    * Inserts one Usage row per id, all on usedOn. values is reused, so each put overwrites the
    * previous row's fields. With no ids nothing is inserted.
    */
   static void seed(long usedOn, int... bodyPartIds) {
      ContentValues values = new ContentValues();
      try (SQLiteDatabase db = db()) {
         for (int id : bodyPartIds) {
            values.put("BodyPartID", id);
            values.put("UsedOn", usedOn);
            db.insert("Usage", null, values);
         }
      }
   }

   static long count(String sql) {
      try (SQLiteDatabase db = db()) {
         // longForQuery reads the first column of the first row, which here is the COUNT.
         return DatabaseUtils.longForQuery(db, sql, null);
      }
   }

   static String date(long millis) {
      // The long date format that the journal's lists display, so expected and shown dates compare
      // as equal.
      return android.text.format.DateFormat.getLongDateFormat(RuntimeEnvironment.getApplication()).format(millis);
   }

   static String text(View view, int id) {
      return ((TextView) view.findViewById(id)).getText().toString();
   }

   /** Line i of the list row: line 0 is the date, then one line a body part. */
   static String line(JournalSelectActivity journal, int list, int row, int i) {
      ViewGroup item = (ViewGroup) ((ViewGroup) journal.findViewById(list)).getChildAt(row);
      // Past rows hold their lines as direct children. Future rows hold the date first and the
      // body parts in a body_parts group, hence i - 1 there.
      if (list == R.id.past_treatments || i == 0) {
         return ((TextView) item.getChildAt(i)).getText().toString();
      }
      return ((TextView) ((ViewGroup) item.findViewById(R.id.body_parts)).getChildAt(i - 1)).getText().toString();
   }

   /** Presses a button of the dialog and runs what its answer posts. */
   static void answer(AlertDialog dialog, int button) {
      dialog.getButton(button).performClick();
      // Button clicks post the dialog's handling to the main looper; idling runs it before the
      // caller checks results.
      shadowOf(Looper.getMainLooper()).idle();
   }

   static JournalSelectActivity open() {
      return Robolectric.buildActivity(JournalSelectActivity.class).setup().get();
   }

   /**
    * Runs the LogTreatmentActivity that clicking the view started: taps the body parts at the
    * positions, saves and hands the result back to the journal.
    */
   static LogTreatmentActivity log(JournalSelectActivity journal, View clicked, int... positions) {
      clicked.performClick();
      // The journal's request, kept so its result can be returned through receiveResult.
      IntentForResult started = shadowOf(journal).getNextStartedActivityForResult();
      assertEquals(LogTreatmentActivity.class.getName(), started.intent.getComponent().getClassName());
      // A copy of the intent, as in AddReminderActivityTest, so the log screen cannot alter the
      // intent used to match the result.
      LogTreatmentActivity log = Robolectric.buildActivity(LogTreatmentActivity.class, new Intent(started.intent)).setup().get();
      ViewGroup parts = log.findViewById(R.id.body_parts);
      for (int position : positions) {
         // Positions count from 0 in list order: 0 and 2 select body parts 1 and 3, as the first
         // test checks.
         parts.getChildAt(position).performClick();
      }
      log.findViewById(android.R.id.button2).performClick();
      assertTrue(log.isFinishing());
      shadowOf(journal).receiveResult(started.intent, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
      return log;
   }

   @Test
   public void loggingATreatmentListsItAndSuggestsTheNextDate() {
      JournalSelectActivity journal = open();
      // Logs Arms and Upper Legs, positions 0 and 2, for today in an empty journal.
      log(journal, journal.findViewById(R.id.log_treatment), 0, 2);

      assertEquals(2, count("SELECT COUNT(*) FROM Usage WHERE UsedOn = " + midnight(0) + " AND BodyPartID IN (1, 3)"));
      assertEquals(1, ((ViewGroup) journal.findViewById(R.id.past_treatments)).getChildCount());
      assertEquals(date(midnight(0)), line(journal, R.id.past_treatments, 0, 0));
      assertEquals("Arms: session 1", line(journal, R.id.past_treatments, 0, 1));
      assertEquals("Upper Legs: session 1", line(journal, R.id.past_treatments, 0, 2));
      assertEquals(date(midnight(14)), line(journal, R.id.future_treatments, 0, 0));
      assertEquals("Upper Legs", line(journal, R.id.future_treatments, 0, 2));
      // New future rows are unlinked, and the log button's label changes once any treatment
      // exists.
      assertEquals(journal.getString(R.string.set_reminder), text(((ViewGroup) journal.findViewById(R.id.future_treatments)).getChildAt(0), R.id.calendar_button));
      assertEquals(journal.getString(R.string.log_another_treatment), text(journal.getWindow().getDecorView(), R.id.log_treatment));
      // A plain first log raises no dialog.
      assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
   }

   @Test
   public void countsRestartAfterAGapAndTheThirdSessionMovesTheNextDateFourMonths() {
      // Arms is seeded at days -50 and -40, Lower Legs at -30, -20 and -10, and Arms is then
      // logged today. Past rows run oldest first, so row 5 is today's Arms. Its 40-day gap since
      // day -40 restarts the count at 1 and shows the restart alert, while the 10-day gaps of
      // Lower Legs carry on to session 3.
      seed(midnight(-50), 1);
      seed(midnight(-40), 1);
      seed(midnight(-30), 2);
      seed(midnight(-20), 2);
      seed(midnight(-10), 2);
      JournalSelectActivity journal = open();
      log(journal, journal.findViewById(R.id.log_treatment), 0);

      assertEquals("Arms: session 1", line(journal, R.id.past_treatments, 0, 1));
      assertEquals("Arms: session 2", line(journal, R.id.past_treatments, 1, 1));
      assertEquals("Lower Legs: session 3", line(journal, R.id.past_treatments, 4, 1));
      assertEquals("Arms: session 1 (restarted)", line(journal, R.id.past_treatments, 5, 1));
      AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(alert.isShowing());
      assertEquals(journal.getString(R.string.past_treatment_restart_alert), shadowOf(alert).getMessage());

      // After a third session the next date is four calendar months on, added with Calendar so
      // that month lengths count. The restarted Arms stays 14 days out.
      Calendar fourMonths = Calendar.getInstance();
      fourMonths.setTimeInMillis(midnight(-10));
      fourMonths.add(Calendar.MONTH, 4);
      assertEquals(date(midnight(14)), line(journal, R.id.future_treatments, 0, 0));
      assertEquals(date(fourMonths.getTimeInMillis()), line(journal, R.id.future_treatments, 1, 0));
      assertEquals("Lower Legs", line(journal, R.id.future_treatments, 1, 1));
   }

   @Test
   public void wornBulbAfterALogAsksForAReplacementAndOpensPurchase() {
      // Six Arms sessions every 15 days back to day -90; today's log makes the seventh, which
      // brings up the bulb-replacement question.
      for (int day = 1; day <= 6; day++) {
         seed(midnight(-15 * day), 1);
      }
      JournalSelectActivity journal = open();
      log(journal, journal.findViewById(R.id.log_treatment), 0);

      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(journal.getString(R.string.suggest_replace_bulb), shadowOf(dialog).getMessage());
      // Agreeing resets BulbCounter on every Usage row and starts the purchase menu, while the
      // journal stays open.
      answer(dialog, DialogInterface.BUTTON_POSITIVE);
      assertEquals(0, count("SELECT COUNT(*) FROM Usage WHERE BulbCounter != 0"));
      assertEquals(PurchaseMenuActivity.class.getName(), shadowOf(journal).getNextStartedActivity().getComponent().getClassName());
      assertFalse(journal.isFinishing());
   }

   @Test
   public void wornBulbOnBackAsksAndEitherAnswerFinishesTheJournalOnlyReplacingOpensPurchase() {
      // Seven sessions and no new log, so the bulb question comes when leaving with Back instead.
      for (int day = 1; day <= 7; day++) {
         seed(midnight(-15 * day), 1);
      }
      for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
         // Each pass opens the journal for a result from a fresh menu, to see what the menu does
         // with the journal's answer.
         Activity menu = Robolectric.buildActivity(MyILightMainActivity.class).setup().get();
         menu.findViewById(R.id.journal_button).performClick();
         IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
         // Clears the journal launch so that the later getNextStartedActivity sees only what
         // onActivityResult starts.
         shadowOf(menu).clearNextStartedActivities();
         JournalSelectActivity journal = Robolectric.buildActivity(JournalSelectActivity.class, started.intent).setup().get();
         journal.onBackPressed();
         // Back waits for the answer rather than finishing at once.
         assertFalse(journal.isFinishing());
         answer(ShadowAlertDialog.getLatestAlertDialog(), button);
         assertTrue(journal.isFinishing());
         shadowOf(menu).receiveResult(started.intent, shadowOf(journal).getResultCode(), shadowOf(journal).getResultIntent());
         Intent next = shadowOf(menu).getNextStartedActivity();
         // Declining starts nothing from the menu; agreeing makes the menu start
         // PurchaseMenuActivity from the intent the journal returned.
         assertEquals(button == DialogInterface.BUTTON_NEGATIVE, next == null);
         assertTrue(next == null || PurchaseMenuActivity.class.getName().equals(next.getComponent().getClassName()));
      }
      assertEquals(0, count("SELECT COUNT(*) FROM Usage WHERE BulbCounter != 0"));
   }

   @Test
   public void emptyJournalShowsFirstUseText() {
      // With no Usage rows the journal shows first-use instructions, hides the past list and its
      // header, and offers to log a first treatment.
      JournalSelectActivity journal = open();
      assertEquals(View.VISIBLE, journal.findViewById(R.id.first_use_instructions).getVisibility());
      assertEquals(View.GONE, journal.findViewById(R.id.past_treatments_header).getVisibility());
      assertEquals(View.GONE, journal.findViewById(R.id.past_treatments).getVisibility());
      assertEquals(journal.getString(R.string.log_first_treatment), text(journal.getWindow().getDecorView(), R.id.log_treatment));
   }
}
