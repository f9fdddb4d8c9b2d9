/*
 * Covers calendar reminders for planned treatments end to end. The journal's action menu starts
 * AddReminderActivity for a result, and the form writes an event and a reminder to a
 * CalendarProvider registered under the com.android.calendar authority. The journal then records
 * or drops the link in BodyPartUsageReminder. Robolectric does not join the two activities, so
 * each test builds the form from the journal's started intent and feeds the form's result back by
 * hand. setUp guarantees one future row, and FrameworkShowDialogShadow makes the managed action
 * menu behave as it does on a device.
 */
package com.ixnevia.ilight;

import static com.ixnevia.ilight.JournalSelectActivityTest.answer;
import static com.ixnevia.ilight.JournalSelectActivityTest.count;
import static com.ixnevia.ilight.JournalSelectActivityTest.midnight;
import static com.ixnevia.ilight.JournalSelectActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import calendar.CalendarProvider;
import java.text.DateFormat;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrameworkShowDialogShadow.class)
public class AddReminderActivityTest {

   /**
    * Content URIs of the provider's calendars, events and reminders tables, queried directly to
    * check what the form wrote.
    */
   static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
   static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
   static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");

   private JournalSelectActivity journal;

   @Before
   public void setUp() {
      // Must run before any calendar query, so that com.android.calendar resolves to the test
      // provider.
      Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
      // Arms treated ten days ago: the journal suggests them four days from today.
      JournalSelectActivityTest.seed(midnight(-10), 1);
   }

   private static void addCalendar(String name) {
      ContentValues values = new ContentValues();
      values.put("displayName", name);
      values.put("selected", 1);
      values.put("access_level", 700);
      // The tests rely on the first calendar added getting calendar_id 1 and the second getting
      // calendar_id 2.
      RuntimeEnvironment.getApplication().getContentResolver().insert(CALENDARS, values);
   }

   /** The first column of the calendar rows that match, or -1 when none does. */
   private static long calendarRows(Uri uri, String column, String selection) {
      try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, selection, null, null)) {
         // Returns -1 when nothing matches. Every value read here is an id, a minute count or a
         // time, so -1 always means no row. The cursor closes with the try block.
         return c.moveToFirst() ? c.getLong(0) : -1;
      }
   }

   /** Taps the future treatment row and returns its action menu. */
   private AlertDialog actions(int row) {
      ((ViewGroup) journal.findViewById(R.id.future_treatments)).getChildAt(row).performClick();
      // The shadow's real showDialog builds the menu's views and prepares the menu for the tapped
      // row before it is fetched here.
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   /** Taps the first future treatment's calendar action; returns what it started, if anything. */
   private IntentForResult openForm() {
      actions(0).findViewById(R.id.calendar_button).performClick();
      // Null when the tap started nothing, as when no calendar exists and an alert shows instead.
      return shadowOf(journal).getNextStartedActivityForResult();
   }

   /** Opens the form with its own copy of the intent, as Android hands it. */
   private static Activity form(IntentForResult started) {
      return Robolectric.buildActivity(AddReminderActivity.class, new Intent(started.intent)).setup().get();
   }

   /** Presses the form's button and hands its result back to the journal. */
   private void submit(IntentForResult started, Activity form, int button) {
      form.findViewById(button).performClick();
      // The delete button first asks for confirmation, so its positive answer is pressed and the
      // posted work is run.
      if (button == android.R.id.button3) {
         answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
      }
      assertTrue(form.isFinishing());
      // receiveResult matches started.intent to the journal's request, so the original intent is
      // passed here, not the form's copy.
      shadowOf(journal).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
   }

   /** Sets a reminder, in the second calendar and 30 minutes ahead, for the first future treatment. */
   private void setReminder() {
      // Two calendars are added so that spinner position 1 picks the second, which later checks
      // expect as calendar_id 2. Reminder position 1 is the 30-minute choice.
      addCalendar("Home");
      addCalendar("Work");
      journal = JournalSelectActivityTest.open();
      IntentForResult started = openForm();
      Activity form = form(started);
      ((Spinner) form.findViewById(R.id.calendars)).setSelection(1);
      ((Spinner) form.findViewById(R.id.reminder)).setSelection(1);
      submit(started, form, android.R.id.button1);
   }

   private String firstRowButton() {
      // The row's calendar button text shows whether the treatment is linked to an event.
      return text(((ViewGroup) journal.findViewById(R.id.future_treatments)).getChildAt(0), R.id.calendar_button);
   }

   @Test
   public void settingAReminderWritesEventAndReminderAndLinksTheTreatment() {
      addCalendar("Home");
      journal = JournalSelectActivityTest.open();
      IntentForResult started = openForm();
      // Expected start: four days ahead, which is 14 days after the seeded Arms session, at the
      // current hour on the hour. At 15:42 today that is 15:00:00.000 four days on.
      Calendar begin = Calendar.getInstance();
      int hour = begin.get(Calendar.HOUR_OF_DAY);
      begin.setTimeInMillis(midnight(4));
      begin.set(Calendar.HOUR_OF_DAY, hour);
      assertEquals(begin.getTimeInMillis(), started.intent.getLongExtra("beginTime", 0));
      assertEquals(begin.getTimeInMillis() + 3600000, started.intent.getLongExtra("endTime", 0));
      assertEquals(journal.getString(R.string.reminder_title_tmplt, "Arms"), started.intent.getStringExtra("title"));

      Activity form = form(started);
      // A new reminder has no event yet, so the delete button is hidden.
      assertEquals(View.GONE, form.findViewById(android.R.id.button3).getVisibility());
      EditText start = form.findViewById(R.id.startDate);
      String startText = start.getText().toString();
      // The start text cannot be parsed, so saving must keep the form open and write no event.
      start.setText("next week");
      form.findViewById(android.R.id.button1).performClick();
      assertFalse(form.isFinishing());
      assertEquals(-1, calendarRows(EVENTS, "_id", null));

      // The original text parses again, and with the 30-minute reminder chosen the save goes
      // through.
      start.setText(startText);
      ((Spinner) form.findViewById(R.id.reminder)).setSelection(1);
      submit(started, form, android.R.id.button1);
      // The event is matched on calendar, title and exact times; its id then finds the reminder
      // row and the journal's link row.
      long event = calendarRows(EVENTS, "_id", "calendar_id = 1 AND title = 'Light treatment: Arms' AND dtstart = "
            + begin.getTimeInMillis() + " AND dtend = " + (begin.getTimeInMillis() + 3600000));
      assertEquals(30, calendarRows(REMINDERS, "minutes", "event_id = " + event));
      assertEquals(1, count("SELECT COUNT(*) FROM BodyPartUsageReminder WHERE BodyPartID = 1 AND EventID = " + event));
      assertEquals(journal.getString(R.string.edit_calendar_event), firstRowButton());
   }

   @Test
   public void aFormWithoutAnEndTimeSavesAnEventEndingAtItsStart() {
      addCalendar("Home");
      // Started directly with only beginTime, not from the journal, to check what happens when
      // endTime is missing.
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddReminderActivity.class).putExtra("beginTime", midnight(4));
      Robolectric.buildActivity(AddReminderActivity.class, intent).setup().get().findViewById(android.R.id.button1).performClick();
      assertEquals(midnight(4), calendarRows(EVENTS, "dtend", null));
   }

   @Test
   public void theActionMenuOutlivesRecreatingTheJournal() {
      addCalendar("Home");
      ActivityController<JournalSelectActivity> controller = Robolectric.buildActivity(JournalSelectActivity.class).setup();
      journal = controller.get();
      // Opens the menu for the first row, then recreates the journal while the menu is showing.
      actions(0);
      journal = controller.recreate().get();
      // After recreation the managed dialog is shown again and, through the shadow, prepared again
      // for the same row.
      AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(menu.isShowing());
      assertEquals(View.VISIBLE, menu.findViewById(R.id.convert_to_past_treatment).getVisibility());
      menu.findViewById(R.id.calendar_button).performClick();
      assertEquals(AddReminderActivity.class.getName(), shadowOf(journal).getNextStartedActivityForResult().intent.getComponent().getClassName());
      // Choosing an action dismissed the menu, so this recreation must not bring it back.
      controller.recreate();
      assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
   }

   @Test
   public void editingAReminderReplacesTheEvent() {
      setReminder();
      long oldEvent = calendarRows(EVENTS, "_id", null);
      IntentForResult started = openForm();
      // An existing link makes the journal pass the event's id, so the form opens in edit mode.
      assertEquals(oldEvent, started.intent.getLongExtra("event_id", 0));
      Activity form = form(started);
      // The form reads the event back and preselects its calendar and reminder; the delete button
      // is now shown.
      assertEquals(1, ((Spinner) form.findViewById(R.id.calendars)).getSelectedItemPosition());
      assertEquals(1, ((Spinner) form.findViewById(R.id.reminder)).getSelectedItemPosition());
      assertEquals(View.VISIBLE, form.findViewById(android.R.id.button3).getVisibility());

      // One day later is 86,400,000 ms. The start is on the hour with zero seconds, so formatting
      // it as text and parsing it back loses nothing.
      long newStart = started.intent.getLongExtra("beginTime", 0) + 24 * 3600000L;
      ((EditText) form.findViewById(R.id.startDate)).setText(DateFormat.getDateTimeInstance().format(newStart));
      submit(started, form, android.R.id.button1);
      // Editing deletes the old event and its reminders and writes a new one in calendar 2,
      // leaving exactly one link row.
      assertEquals(-1, calendarRows(EVENTS, "_id", "_id = " + oldEvent));
      assertEquals(-1, calendarRows(REMINDERS, "_id", "event_id = " + oldEvent));
      long newEvent = calendarRows(EVENTS, "_id", "calendar_id = 2 AND dtstart = " + newStart);
      assertEquals(30, calendarRows(REMINDERS, "minutes", "event_id = " + newEvent));
      assertEquals(1, count("SELECT COUNT(*) FROM BodyPartUsageReminder WHERE EventID = " + newEvent));
      assertEquals(1, count("SELECT COUNT(*) FROM BodyPartUsageReminder"));
      assertEquals(journal.getString(R.string.edit_calendar_event), firstRowButton());
   }

   @Test
   public void deletingAReminderInTheFormOrTheCalendarUnlinksTheTreatment() {
      setReminder();
      IntentForResult started = openForm();
      Activity form = form(started);
      submit(started, form, android.R.id.button3);
      // RESULT_FIRST_USER is the result that tells the journal the event was deleted, so the
      // journal unlinks the row.
      assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
      assertEquals(-1, calendarRows(EVENTS, "_id", null));
      assertEquals(-1, calendarRows(REMINDERS, "_id", null));
      assertEquals(0, count("SELECT COUNT(*) FROM BodyPartUsageReminder"));
      assertEquals(journal.getString(R.string.add_to_calendar), firstRowButton());

      // Links the treatment again, then deletes the event straight from the provider, outside the
      // app.
      started = openForm();
      form = form(started);
      submit(started, form, android.R.id.button1);
      assertEquals(1, count("SELECT COUNT(*) FROM BodyPartUsageReminder"));
      journal.getContentResolver().delete(EVENTS, null, null);
      // Reopening the journal notices the missing event and drops the stale link.
      journal = JournalSelectActivityTest.open();
      assertEquals(0, count("SELECT COUNT(*) FROM BodyPartUsageReminder"));
      assertEquals(journal.getString(R.string.add_to_calendar), firstRowButton());
   }

   @Test
   public void withoutACalendarTheAlertShowsAndFarTreatmentsOfferNoConversion() {
      // Lower Legs sessions at days -30, -20 and -10 make a third session, which pushes its next
      // date four months out. With Arms from setUp, row 0 is Arms in four days and row 1 is Lower
      // Legs.
      for (int day = -30; day <= -10; day += 10) {
         JournalSelectActivityTest.seed(midnight(day), 2);
      }
      journal = JournalSelectActivityTest.open();
      AlertDialog menu = actions(1);
      // The conversion is offered for row 0, four days away, but not for row 1, months away.
      assertEquals(View.GONE, menu.findViewById(R.id.convert_to_past_treatment).getVisibility());
      assertEquals(journal.getString(R.string.set_reminder_in_calendar), text(menu.getWindow().getDecorView(), R.id.calendar_button));
      assertEquals(View.VISIBLE, actions(0).findViewById(R.id.convert_to_past_treatment).getVisibility());

      // No calendar has been added in this test, so the form is never started and an alert
      // explains why.
      assertNull(openForm());
      AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(alert.isShowing());
      assertEquals(journal.getString(R.string.no_calendars_alert), shadowOf(alert).getMessage());
   }

   @Test
   public void convertingAPlannedTreatmentLogsItAndDeletesItsEvent() {
      setReminder();
      AlertDialog menu = actions(0);
      assertEquals(journal.getString(R.string.edit_reminder), text(menu.getWindow().getDecorView(), R.id.calendar_button));
      // No positions are tapped, yet the converted row's Arms is logged for today.
      JournalSelectActivityTest.log(journal, menu.findViewById(R.id.convert_to_past_treatment));
      assertEquals(1, count("SELECT COUNT(*) FROM Usage WHERE BodyPartID = 1 AND UsedOn = " + midnight(0)));
      // Converting also removes the planned event, its reminder and the link.
      assertEquals(-1, calendarRows(EVENTS, "_id", null));
      assertEquals(-1, calendarRows(REMINDERS, "_id", null));
      assertEquals(0, count("SELECT COUNT(*) FROM BodyPartUsageReminder"));
   }
}
