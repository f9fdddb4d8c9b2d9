/*
 * Lets the user create, replace or delete a calendar event with one alert reminder by writing to
 * the platform calendar content provider. onCreate fills the form from the incoming intent's
 * extras and loads the matching calendars into a spinner. When an event_id extra is present, it
 * also preselects that event's calendar and reminder time and shows a delete button. The OK
 * handler parses the start date, deletes any old event, inserts the new event and its reminder,
 * and returns the intent with the saved values and the new id. Delete goes through onCreateDialog
 * and returns RESULT_FIRST_USER.
 */
package com.ixnevia.ilight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Activity used to create calendar reminders.
 *
 */
public class AddReminderActivity extends Activity {
   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.add_reminder);

      boolean pre8 = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
      String URLpre = "content://calendar/";
      if(!pre8)
         URLpre = "content://com.android.calendar/";

      final Uri events = Uri.parse(URLpre + "events");
      final Uri reminders = Uri.parse(URLpre + "reminders");
      final Uri calendars = Uri.parse(URLpre + "calendars");

      String[] calendarProject = new String[] { "_id", "displayName"};
      // managedQuery ties this cursor to the activity's lifecycle, and only calendars matching the
      // selection are offered. The same cursor is walked again later to find the spinner position
      // of an edited event's calendar.
      Cursor cursor = managedQuery(calendars, calendarProject, "selected = 1 AND access_level >= 700", null, null);

      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
            android.R.layout.simple_spinner_item,
            cursor,
            new String[] {"displayName"},
            new int[] {android.R.id.text1});
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      Spinner spinner = (Spinner)findViewById(R.id.calendars);
      // The adapter shows each row's displayName. getSelectedItemId then returns that row's _id,
      // which the OK handler stores as calendar_id.
      spinner.setAdapter(adapter);

      final EditText eventTitle = (EditText)findViewById(R.id.eventTitle);
      // A missing extra yields null text, which leaves the field empty.
      eventTitle.setText(getIntent().getStringExtra("title"));

      final EditText eventDescr = (EditText)findViewById(R.id.eventDescr);
      eventDescr.setText(getIntent().getStringExtra("description"));

      Calendar beginTime = Calendar.getInstance();
      // Without a beginTime extra the start is 0 ms, the start of the epoch.
      beginTime.setTimeInMillis(getIntent().getLongExtra("beginTime", 0));

      EditText startTime = (EditText)findViewById(R.id.startDate);
      // The start is shown in the default date-time format, and the OK handler parses it back with
      // that same format.
      startTime.setText(DateFormat.getDateTimeInstance().format(beginTime.getTime()));

      // Only the length is kept, so moving the start keeps the event's length. Example: 10:00 to
      // 11:00 gives 3,600,000 ms, and a start moved to 14:00 ends at 15:00. Without endTime the
      // length is 0, so the event ends at its start.
      duration = getIntent().getLongExtra("endTime", beginTime.getTimeInMillis()) - beginTime.getTimeInMillis();

      ArrayAdapter<CharSequence> reminderOptions = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, android.R.id.text1,
                                                                                  getResources().getTextArray(R.array.reminderOptions));
      reminderOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      Spinner reminderSpinner = (Spinner)findViewById(R.id.reminder);
      // A reminder spinner position p stands for (p + 1) * 15 minutes, both when saving and when
      // preselecting an edited event's reminder.
      reminderSpinner.setAdapter(reminderOptions);

      Button okButton = (Button)findViewById(android.R.id.button1);
      okButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Editable title = eventTitle.getText();
            Editable descr = eventDescr.getText();

            EditText startTime = (EditText)findViewById(R.id.startDate);
            String date = startTime.getText().toString();
            Calendar beginTime = Calendar.getInstance();
            try {
               // If the edited text no longer fits the format, the handler returns, the activity
               // stays open and nothing is written.
               beginTime.setTime(DateFormat.getDateTimeInstance().parse(date));
            } catch(Exception e) {
               //Unparseable date, leave without saving anything
               return;
            }

            Intent i = getIntent(); //reuse the incoming intent so its extras
                                    //are handed back to the caller

            //We always store title, description, and start time so we can refill
            //in the dialog box if this is being edited
            i.putExtra("title", title.toString());
            i.putExtra("description", descr.toString());
            i.putExtra("beginTime", beginTime.getTimeInMillis());
            i.putExtra("endTime", (beginTime.getTimeInMillis() + duration));

            //If we're just going to replace the current event we need 
            //to pass that information to the return event
            long event_id = getIntent().getLongExtra("event_id", 0);
            // A nonzero event_id marks an edit. Zero, the default when the extra is absent, means
            // a new event.
            if(event_id != 0) {
               //We want to replace the old event with the new one
               //In order to do this we first delete the old reminder and event
               i.putExtra("oldEvent_id", event_id); //remember so when it returns to us we have it
               // Reminders are matched by event_id and the event by _id. Only the event delete's
               // row count is checked, and zero rows stops the save with a toast and no result
               // set.
               getContentResolver().delete(reminders, "event_id = ?", new String[] { String.valueOf(event_id) });
               int rowsDeleted = getContentResolver().delete(events, "_id=?", new String[] { String.valueOf(event_id) });
               if(rowsDeleted == 0) {
                  Toast.makeText(getApplicationContext(), "Unable to replace event", Toast.LENGTH_LONG).show();
                  return;
               }
            }

            // Create the event
            ContentValues values = new ContentValues();
            // Stores the _id of the selected calendar row, as supplied by the cursor adapter.
            values.put("calendar_id", ((Spinner)AddReminderActivity.this.findViewById(R.id.calendars)).getSelectedItemId()); 
            values.put("title", title.toString());
            values.put("description", descr.toString());
            values.put("dtstart", beginTime.getTimeInMillis());
            values.put("dtend", (beginTime.getTimeInMillis() + duration));
            // The event is marked private, and hasAlarm flags that it carries the reminder
            // inserted next.
            values.put("visibility", CalendarContract.Events.ACCESS_PRIVATE);
            values.put("hasAlarm", 1);

            Uri uri = getContentResolver().insert(events, values);
            // The new row's id is the last segment of the returned URI. For example, .../events/42
            // gives 42, which becomes the reminder's event_id.
            long eventId = Long.parseLong(uri.getLastPathSegment());

            // ...And the reminder
            values = new ContentValues();
            values.put("event_id", eventId);
            values.put("method", CalendarContract.Reminders.METHOD_ALERT);

            Spinner reminderSpinner = (Spinner)findViewById(R.id.reminder);
            // Example: position 0 gives (0 + 1) * 15 = 15 minutes, and position 3 gives 60.
            values.put("minutes", (reminderSpinner.getSelectedItemPosition() + 1) * 15);
            getContentResolver().insert(reminders, values);

            //Set the return event_id so we can delete it and all its reminders if needed
            i.putExtra("event_id", eventId);

            // The caller gets the new event's URI as data. It also gets the extras set above,
            // including oldEvent_id when an event was replaced.
            i.setData(uri);

            setResult(RESULT_OK, i);
            finish();
         }
      });

      long event_id = getIntent().getLongExtra("event_id", 0);
      if(event_id != 0) {
         //We're editing a current event
         Cursor c = getContentResolver().query(events, new String[] { "_id", "calendar_id" }, "_id=?", new String[] { String.valueOf(event_id) }, null);
         try {
            // Only the first matching event row is used, since the loop breaks after one pass. The
            // calendar cursor is walked, counting positions, until its _id equals the event's
            // calendar_id. If none matches, the spinner keeps its default selection.
            while(c.moveToNext()) {
               long cal_id = c.getLong(1);
               int pos = 0;
               if(cursor.moveToFirst()) {
                  do {
                     if(cursor.getLong(0) == cal_id) {
                        ((Spinner)findViewById(R.id.calendars)).setSelection(pos);
                        break;
                     }
                     pos += 1;
                  } while(cursor.moveToNext());
               }
               // Rewinds the calendar cursor after the search, because the spinner's adapter reads
               // from that same cursor.
               cursor.moveToFirst();
               break; 
            }
         } finally {
            c.close();
         }

         c = getContentResolver().query(reminders, new String[] { "_id", "minutes" }, "event_id = ?", new String[] { String.valueOf(event_id) }, null);
         try {
            while(c.moveToNext()) {
               int min = c.getInt(1);
               // Reminder minutes map back to spinner positions: 15 to 0, 30 to 1, 45 to 2 and 60
               // to 3. A row with any other value is skipped, and the first row that matches wins.
               if(min == 15) {
                  ((Spinner)findViewById(R.id.reminder)).setSelection(0);
                  break;
               } else if(min == 30) {
                  ((Spinner)findViewById(R.id.reminder)).setSelection(1);
                  break;
               } else if(min == 45) {
                  ((Spinner)findViewById(R.id.reminder)).setSelection(2);
                  break;
               } else if(min == 60) {
                  ((Spinner)findViewById(R.id.reminder)).setSelection(3);
                  break;
               }
            }
         } finally {
            c.close();
         }

         // The delete button is shown only when editing. MULTIPLY with red tints its existing
         // background rather than replacing it.
         findViewById(android.R.id.button3).setVisibility(View.VISIBLE);
         findViewById(android.R.id.button3).getBackground().setColorFilter(Color.RED,PorterDuff.Mode.MULTIPLY);
         Button delButton = (Button)findViewById(android.R.id.button3);
         delButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // showDialog calls onCreateDialog with this id the first time and reuses the built
               // dialog afterwards.
               showDialog(DELETE_CONFIRMATION);
            }
         });
      }

      Button cancelButton = (Button)findViewById(android.R.id.button2);
      cancelButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Cancel returns RESULT_CANCELED with no data, so the caller's event is left
            // untouched.
            setResult(RESULT_CANCELED);
            finish();
         }
      });
   }

   /** {@inheritDoc} */
   @Override
   public Dialog onCreateDialog(int id) {
      // Builds the delete confirmation for DELETE_CONFIRMATION and hands any other id to the
      // superclass.
      Dialog dialog;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      switch (id) {
         case DELETE_CONFIRMATION:
            builder.setMessage(R.string.confirm_delete_reminder).
            setCancelable(true).
            setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  // Chooses the provider prefix by platform version, the same way onCreate does.
                  boolean pre8 = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
                  Uri events = Uri.parse("content://calendar/events");
                  Uri reminders = Uri.parse("content://calendar/reminders");
                  if(!pre8) {
                     events = Uri.parse("content://com.android.calendar/events");
                     reminders = Uri.parse("content://com.android.calendar/reminders");
                  }

                  long event_id = getIntent().getLongExtra("event_id", 0);
                  //Remove all associated reminders
                  getContentResolver().delete(reminders, "event_id = ?", new String[] { String.valueOf(event_id) });

                  //Remove the event
                  Uri eventUri = Uri.withAppendedPath(events, String.valueOf(event_id));
                  // The row is deleted by its _id. eventUri, built as events/<id>, is only handed
                  // back to the caller as the result data.
                  int rowsDeleted = getContentResolver().delete(events, "_id=?", new String[] { String.valueOf(event_id) });
                  if(rowsDeleted == 0)
                     Toast.makeText(getApplicationContext(), "Unable to delete event", Toast.LENGTH_LONG).show();
                  else {
                     Intent i = getIntent();
                     i.setData(eventUri);
                     // RESULT_FIRST_USER differs from RESULT_OK and RESULT_CANCELED, which lets
                     // the caller tell a deletion from a save or a cancel.
                     setResult(RESULT_FIRST_USER, i);
                     finish();
                  }
               }
            }).
            setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
                  dialog.dismiss();
               }
            });
            dialog = builder.create();
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }
   /**
    * Event length in milliseconds. It is set once in onCreate from the extras and added to the
    * parsed start on every save.
    */
   private long duration;

   /**
    * Dialog id passed to showDialog and matched in onCreateDialog.
    */
   private static final int DELETE_CONFIRMATION = 1;
}
