/*
 * Builds a journal screen from a local SQLite database. It shows past treatment sessions grouped
 * by day, with a running session count per body part. It also shows upcoming sessions, taken
 * either from calendar events linked to body parts or suggested from each body part's last
 * session. reloadTreatments rebuilds both lists, and it runs again whenever a child activity for
 * logging a session or editing a reminder returns a result, which onActivityResult routes by
 * request code. Each future row and the matching entry of allFutureTreatments share one index,
 * which the listeners send to the reminder screens so trackReminder and deleteReminder can update
 * that single row. A bulb-wear total computed from the Usage table can offer a bulb replacement
 * after logging or on the first back press.
 */
package com.ixnevia.ilight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * Arms: 250 flashes
 * Lower Legs: 250 flashes
 * Upper Legs: 250 flashes
 * Underarms: 40 flashes
 * Stomach: 100 flashes
 * Chest: 250 flashes
 * Groin: 75 flashes
 */

public class JournalSelectActivity extends BaseActivity {

	/**
	 * Dialog ids and request codes reuse the values 1 to 3, which does not clash because
	 * showDialog ids and onActivityResult request codes are looked up in separate switches.
	 */
	private static final int RESTART_ALERT = 1;
	private static final int LOG_TREATMENT = 1;
	private static final int CHANGE_BULB_DIALOG_ID = 2;
	private static final int ADD_REMINDER = 2;
	private static final int NO_CALENDARS_ALERT = 3;
	private static final int FUTURE_TREATMENT_ACTIONS_MENU_ALERT = 4;
	private static final int CONVERT_TO_PAST_TREATMENT = 3;
	
    /**
     * Wear threshold for checkBulbLife: the weighted total must be strictly greater, so exactly
     * 1500 raises no prompt.
     */
    public static final int MAX_FLASHES = 1500;
    
	/**
	 * Opened writable in onCreate and closed in onDestroy; every query, insert, update and delete
	 * in this class goes through it.
	 */
	private SQLiteDatabase db;
    /**
     * Future treatments in date order as last shown; entry i matches child i of the
     * future_treatments layout, and the blank padding rows come after all of them.
     */
    private List<Treatment> allFutureTreatments;
    /**
     * Treatment whose action menu is open; set just before the menu shows and cleared once an
     * action or cancel is picked.
     */
    private FutureTreatmentClickListener activeFutureTreatmentClickListener;
    
    /**
     * Each constant's ordinal plus one is the BodyPartID stored in the database, so the
     * declaration order must match those IDs; flashes is the weight each unit of BulbCounter adds
     * to the wear total.
     */
    public enum BodyPart {
		ARMS(250),
		LOWER_LEGS(250),
		UPPER_LEGS(250),
		UNDERARMS(40),
		STOMACH(100),
		CHEST(250),
		GROIN(75);
		
		private int flashes;
		
		private BodyPart(int flashes) {
			this.flashes = flashes;
		}
		
		public int getFlashes() {
			return flashes;
		}
	}
    

    /**
     * Set once the replace-bulb dialog has shown, so this instance runs checkBulbLife neither
     * after later logs nor on back press.
     */
    private boolean bulbLifeAlerted = false;
    /**
     * True only while a back press triggered the bulb check; the dialog's buttons then finish the
     * activity instead of leaving it open.
     */
    private boolean destroyOnBulbLifeDialogDestroy = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.journal_select);
        
        hookHomeButton();
        hookPurchaseButton();
        hookAboutButton();
        hookSkinMatchButton();
        
        DatabaseOpenHelper dbHelper = new DatabaseOpenHelper(this);
        db = dbHelper.getWritableDatabase();
        
        // 0 matches no logged day other than the epoch itself, so opening the screen raises no
        // restart alert.
        reloadTreatments(0);
        
        Button logTreatmentBtn = (Button)findViewById(R.id.log_treatment);
        logTreatmentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), LogTreatmentActivity.class);
				JournalSelectActivity.this.startActivityForResult(intent, LOG_TREATMENT);
			}
		});
        
        // On each layout the scroller is moved so the log button sits two button heights below the
        // top of the visible area; a button at top 900 with height 60 scrolls to 780.
        final AutoCenterScrollView sView = (AutoCenterScrollView)findViewById(R.id.scroller);
        sView.setOnLayoutListener(new AutoCenterScrollView.OnLayoutListener() {

			@Override
			public void onLayout(boolean changed,
					int l, int t, int r, int b) {
				Button logTreatmentBtn = (Button)JournalSelectActivity.this.findViewById(R.id.log_treatment);
				ScrollView sView = (ScrollView)JournalSelectActivity.this.findViewById(R.id.scroller);
				sView.scrollTo(0, logTreatmentBtn.getTop() - logTreatmentBtn.getHeight() * 2);
			}
        });
    }

    /**
     * Rebuilds both lists from scratch and replaces allFutureTreatments. checkRestartTreatmentDate
     * is the day just logged: if that day restarts the count for some body part, the restart alert
     * shows once the layout is built.
     */
    private void reloadTreatments(long checkRestartTreatmentDate) {

        Cursor c;
        
        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);
        CharSequence[] bodyPartLabels = getResources().getTextArray(R.array.body_parts);

        // Load all the past treatments.
        
        TreeMap<Long, Treatment> pastTreatments = new TreeMap<Long, Treatment>();
        
        Treatment treatment;
        // Keyed by UsedOn, so Usage rows with the same timestamp join one Treatment; the ORDER BY
        // fills the map by date and lists each Treatment's body parts in ascending ID.
        c = db.rawQuery("SELECT UsedOn, BodyPartID FROM Usage ORDER BY UsedOn, BodyPartID", null);
        try {
	        while (c.moveToNext()) {
	        		treatment = pastTreatments.get(c.getLong(0));
	        		if (treatment == null) {
	        			treatment = new Treatment(c.getLong(0));
	        			pastTreatments.put(c.getLong(0), treatment);
	        		}
	        		
	        		treatment.addBodyPart(c.getInt(1));
	        }
        } finally {
        		c.close();
        }
        
        // Load past treatments into the layout (and figure out the next treatment date).
        
        Calendar cal = Calendar.getInstance();

        // Indexed by BodyPartID minus one: counts holds the session number reached so far and
        // lastTreatment the date of the previous session, both advanced as the loop walks the days
        // in date order.
        int[]  counts = new int[bodyPartLabels.length];
        long[] lastTreatment = new long[bodyPartLabels.length];
        
        Calendar restartCheck = Calendar.getInstance();
        boolean hasRestart = false;
        String pastTreatmentFormat = getResources().getString(R.string.past_treatment_format);
        String pastTreatmentRestartFormat = getResources().getString(R.string.past_treatment_restart_format);
        
    		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        
    		LinearLayout pastTreatmentsView = ((LinearLayout)findViewById(R.id.past_treatments));
        pastTreatmentsView.removeAllViews();

        for (Treatment t : pastTreatments.values()) {

        		View itemView = inflater.inflate(R.layout.past_treatment_item, null);
        		pastTreatmentsView.addView(itemView);

        		cal.setTimeInMillis(t.getUsedOn());
        		// This day moved back 21 days; if that is still later than the body part's
        		// previous session, the gap was longer than 21 days.
        		restartCheck.setTimeInMillis(t.getUsedOn());
        		restartCheck.add(Calendar.DAY_OF_MONTH, -21);

        		TextView dateText = ((TextView)itemView.findViewById(android.R.id.text1));
        		dateText.setText(dateFormat.format(cal.getTime()));
        		
        		for (Integer bodyPartId : t.listBodyParts()) {
        			
        			TextView bodyPartText = (TextView)inflater.inflate(R.layout.simple_text_view, null);

        			bodyPartText.setTextColor(getResources().getColor(R.color.treatment_unselected));
        			// A gap of more than 21 days after the first or second session restarts the count.
        			if ((counts[bodyPartId - 1] == 1 || counts[bodyPartId - 1] == 2)
        					&& restartCheck.getTimeInMillis() > lastTreatment[bodyPartId - 1]) {
        				// Example: sessions on June 1 and June 25 give a check date of June 4,
        				// which is later than June 1, so a count of 1 resets and June 25 shows as
        				// session 1 in the restart format; from a count of 3 on, no gap resets.
        				counts[bodyPartId - 1] = 0;
        				bodyPartText.setText(String.format(pastTreatmentRestartFormat, bodyPartLabels[bodyPartId - 1], ++counts[bodyPartId - 1]));

        				// Only the day passed in by the caller raises the alert, so restarts
        				// already in the history stay silent on later reloads.
        				if (cal.getTimeInMillis() == checkRestartTreatmentDate) {
        					hasRestart = true;
        				}
        				
        			} else {
	        			bodyPartText.setText(String.format(pastTreatmentFormat, bodyPartLabels[bodyPartId - 1], ++counts[bodyPartId - 1]));
        			}
    				lastTreatment[bodyPartId - 1] = cal.getTimeInMillis();

        			((LinearLayout)itemView).addView(bodyPartText);
        		}
        		
        		// Tapping a past day reopens it for editing.
        		itemView.setOnClickListener(new PastTreatmentClickListener(t.getUsedOn()));
        }
        
        // Load the current reminders.

        Uri eventsUri;
        // The calendar provider authority depends on the platform release: "calendar" before
        // Froyo, "com.android.calendar" from Froyo on; deleteReminderFromCalendar and logReminder
        // choose the same way.
        eventsUri = Uri.parse("content://calendar/events");
        
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			eventsUri = Uri.parse("content://com.android.calendar/events");
		}

		String futureTreatmentFormat = getResources().getString(R.string.future_treatment_format);
		
        TreeMap<Long, Treatment> futureTreatments = new TreeMap<Long, Treatment>();
        
        // One event ID per body part, with 0 meaning no reminder; if a body part has several rows,
        // the last row read wins.
        long[] bodyPartEvents = new long[bodyPartLabels.length];

        c = db.rawQuery("SELECT BodyPartID, EventID FROM BodyPartUsageReminder", null);
        try {
	        while (c.moveToNext()) {
	        		bodyPartEvents[c.getInt(0) - 1] = c.getLong(1);
	        }
        } finally {
        		c.close();
        }
        
        for (int i = 0; i < bodyPartEvents.length; i++) {
        		if (bodyPartEvents[i] != 0) {
        			c = getContentResolver().query(eventsUri, new String[] {"_id","dtstart"}, "_id=?", new String[] { String.valueOf(bodyPartEvents[i]) }, null);
        			try {
        				if (c.moveToNext()) {
        					// The map key is dtstart truncated to local midnight, so events on the
        					// same day merge into one row, while the Treatment keeps the exact
        					// dtstart as its date; the first event found for a day supplies its
        					// event ID.
        					cal.setTimeInMillis(c.getLong(1));
        					cal.set(Calendar.HOUR_OF_DAY, 0);
        					cal.set(Calendar.MINUTE, 0);
        					cal.set(Calendar.SECOND, 0);
        					cal.set(Calendar.MILLISECOND, 0);
        					treatment = futureTreatments.get(cal.getTimeInMillis());
        					if (treatment == null) {
        						treatment = new Treatment(c.getLong(1));
        						futureTreatments.put(cal.getTimeInMillis(), treatment);
        						treatment.setEventId(bodyPartEvents[i]);
        					}
    						treatment.addBodyPart(i + 1);
        				} else {
        					// An event no longer found in the calendar has its link rows removed,
        					// so its body part falls back to a suggested date below.
        					db.delete("BodyPartUsageReminder", "EventID=?", new String[] { String.valueOf(bodyPartEvents[i]) });
        				}
        			} finally {
        				c.close();
        			}
        		}
        }
        
        Calendar suggestedTreatmentDate = Calendar.getInstance();
        
        // Suggest a next treatment date for every body part without a reminder.
        
        for (int i = 0; i < BodyPart.values().length; i++) {
        		// counts is sized by the body_parts labels, so that array needs at least as many
        		// entries as BodyPart has constants.
        		int bodyPartId = i + 1;
	        	boolean found = false;
	        	for (Map.Entry<Long, Treatment> entry : futureTreatments.entrySet()) {
	        		if (entry.getValue().hasBodyPart(bodyPartId)) {
	        			found = true;
	        			break;
	        		}
	        	}
	        	if (!found) {
	        		// Latest past day containing this body part; 0 means it was never treated, and
	        		// then no date is suggested.
	        		long mostRecentTreatment = 0L;
	        		for (Map.Entry<Long, Treatment> entry : pastTreatments.entrySet()) {
	    	        		if (entry.getValue().hasBodyPart(bodyPartId)) {
	    	        			if (mostRecentTreatment < entry.getKey()) {
	    	        				mostRecentTreatment = entry.getKey();
	    	        			}
	    	        		}
	        		}
	        		
	        		if (mostRecentTreatment != 0) {
	        	        suggestedTreatmentDate.setTimeInMillis(mostRecentTreatment);
	        	        // Fewer than three sessions in the current run, counted from any restart,
	        	        // suggest 14 days after the last one, and otherwise four months after: a
	        	        // last session on March 1 gives March 15 at count 2 and July 1 at count 3.
	        	        if (counts[i] < 3) {
	        	        		suggestedTreatmentDate.add(Calendar.DAY_OF_MONTH, 14);
	        	        } else {
	        	        		suggestedTreatmentDate.add(Calendar.MONTH, 4);
	        	        }
	        	        
	        			// A suggested date equal to an existing future key joins that Treatment
	        			// rather than adding a row; suggested treatments keep event ID 0.
	        			Treatment futureTreatment = futureTreatments.get(suggestedTreatmentDate.getTimeInMillis());
	        			if (futureTreatment == null) {
	        				futureTreatment = new Treatment(suggestedTreatmentDate.getTimeInMillis());
	        				futureTreatments.put(suggestedTreatmentDate.getTimeInMillis(), futureTreatment);
	        			}
	        			futureTreatment.addBodyPart(bodyPartId);
	        		}
	        	}
        }

        LinearLayout futureTreatmentsView = (LinearLayout)findViewById(R.id.future_treatments);
        futureTreatmentsView.removeAllViews();
        
        cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 7);
        // Local midnight seven days ahead; rows without an event that start later than this are
        // labelled for setting a reminder, and earlier ones keep the layout's own button text.
        long sevenDaysOut = cal.getTimeInMillis();

        for (Treatment t : futureTreatments.values()) {

        		View itemView = inflater.inflate(R.layout.future_treatment_item, null);
        		futureTreatmentsView.addView(itemView);

        		cal.setTimeInMillis(t.getUsedOn());

        		TextView dateText = ((TextView)itemView.findViewById(android.R.id.text1));
        		dateText.setText(dateFormat.format(cal.getTime()));
        		
        		for (Integer bodyPartId : t.listBodyParts()) {
        			
        			TextView bodyPartText = (TextView)inflater.inflate(R.layout.simple_text_view, null);

        			bodyPartText.setTextColor(getResources().getColor(R.color.treatment_unselected));
        			bodyPartText.setText(String.format(futureTreatmentFormat, bodyPartLabels[bodyPartId - 1]));

        			((LinearLayout)itemView.findViewById(R.id.body_parts)).addView(bodyPartText);
        		}

        		if (t.getEventId() != 0) {
    				((TextView)itemView.findViewById(R.id.calendar_button)).setText(R.string.edit_calendar_event);
        		} else if (t.getUsedOn() > sevenDaysOut) {
    				((TextView)itemView.findViewById(R.id.calendar_button)).setText(R.string.set_reminder);
        		}

        		// Comma-joined body part names, used by the reminder screen for the event title
        		// and description.
        		StringBuilder sb = new StringBuilder();
        		for (Integer bodyPartId : t.listBodyParts()) {
        			if (sb.length() > 0) {
        				sb.append(", ");
        			}
        			sb.append(bodyPartLabels[bodyPartId - 1]);
        		}
        		
        		// The child count minus one is this row's position, equal to its index in
        		// allFutureTreatments because both follow the TreeMap's order.
        		itemView.setOnClickListener(new FutureTreatmentClickListener(t, sb.toString(), futureTreatmentsView.getChildCount() - 1));
        }

        // Pad the list with empty rows.
        for (int dummies = 8 - futureTreatments.size(); dummies > 0; dummies--) {
    			// Pads the list to 8 rows; with 8 or more treatments nothing is added. Padding
    			// rows get no click listener and hide their calendar button.
    			View itemView = inflater.inflate(R.layout.future_treatment_item, null);
    			futureTreatmentsView.addView(itemView);

    			((TextView)itemView.findViewById(android.R.id.text1)).setText("");
    			itemView.findViewById(R.id.calendar_button).setVisibility(View.GONE);
        }
        
        Button logTreatmentBtn = (Button)findViewById(R.id.log_treatment);
        // With no logged sessions, the first-use instructions replace both headers and the past
        // list.
        if (pastTreatments.isEmpty()) {
        	 findViewById(R.id.past_treatments_header).setVisibility(View.GONE);
        	 findViewById(R.id.past_treatments).setVisibility(View.GONE);
        	 findViewById(R.id.first_use_instructions).setVisibility(View.VISIBLE);
        	 logTreatmentBtn.setText(R.string.log_first_treatment);
        	 findViewById(R.id.future_treatments_header).setVisibility(View.GONE);
        } else {
       	 findViewById(R.id.past_treatments_header).setVisibility(View.VISIBLE);
      	 findViewById(R.id.past_treatments).setVisibility(View.VISIBLE);
      	 findViewById(R.id.first_use_instructions).setVisibility(View.GONE);
      	 logTreatmentBtn.setText(R.string.log_another_treatment);
      	 findViewById(R.id.future_treatments_header).setVisibility(View.VISIBLE);
        }

        // Replaced on every reload, so a row index refers to the list as it was when that row's
        // listener was built.
        allFutureTreatments = new ArrayList<Treatment>(futureTreatments.values());

        // Shown only after all rows are in place.
        if (hasRestart) {
        	showDialog(RESTART_ALERT);
        }
    }
    
    /**
     * Routes child results by request code. Only RESULT_OK, and RESULT_FIRST_USER for ADD_REMINDER
     * (a deleted reminder), change anything, and data is read only on those results.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		switch (requestCode) {
    		case CONVERT_TO_PAST_TREATMENT:
    			if (resultCode == RESULT_OK) {
    				// In case the treatment was converted with a calendar event.
    				if (data.getLongExtra("event_id", 0) != 0) {
						deleteReminderFromCalendar(data);
    				}
    			}
    			// Once we delete the calendar event throw it into our normal reload.
    		case LOG_TREATMENT:
    			if (resultCode == RESULT_OK) {
    				// A missing extra gives 0, which checks no day for a restart.
    				reloadTreatments(data.getLongExtra("new_treatment_date", 0));
    				
    		        // The bulb check follows a successful log, at most once per instance.
    		        if (!bulbLifeAlerted) {
    		        		checkBulbLife();
    		        }
    			}
    			break;
    			
    		case ADD_REMINDER:
    			if (resultCode == RESULT_OK) {
    				trackReminder(data);
    			} else if (resultCode == RESULT_FIRST_USER) {
					// The deleted event's ID is the last path segment of the returned data URI.
					deleteReminder(data, Integer.parseInt(data.getData().getLastPathSegment()),
	        				data.getIntArrayExtra("bodyPartIds"));
					reloadTreatments(0);
    			}
    			break;
    		
    		default:
    			super.onActivityResult(requestCode, resultCode, data);
    			break;
    		}
	}
    
    /**
     * Records a calendar event just saved for a treatment. Rows for the treatment's previous event
     * are removed first, then one BodyPartUsageReminder row per body part links it to the new
     * event ID taken from the result URI's last path segment.
     */
    protected void trackReminder(Intent data) {

    		Uri newEvent = data.getData();
        long newEventId = Long.parseLong(newEvent.getLastPathSegment());
        
    		long oldEventId = data.getLongExtra("oldEvent_id", 0);
    		if (oldEventId != 0) {
    			db.delete("BodyPartUsageReminder", "EventID=?", new String[] { String.valueOf(oldEventId) });
    		}
    		
    		int[] bodyPartIds = data.getIntArrayExtra("bodyPartIds");
    		// One ContentValues is reused: each insert overwrites BodyPartID and keeps EventID.
    		ContentValues values = new ContentValues(2);
    		values.put("EventID", newEventId);

    		for (int bodyPartId : bodyPartIds) {
    			values.put("BodyPartID", bodyPartId);
    			db.insert("BodyPartUsageReminder", null, values);
    		}
    		
    		// -1 means no row index was sent, and then only the database changes.
    		int itemIndex = data.getIntExtra("itemIndex", -1);
    		if (itemIndex >= 0) {
    			Treatment treatment = allFutureTreatments.get(itemIndex);
    			treatment.setEventId(newEventId);
    			// If the event was saved with a start other than the row's date, for example moved
    			// to another day, the whole list is rebuilt to place it; otherwise only this row's
    			// button changes to the edit label.
    			if (treatment.getUsedOn() != data.getLongExtra("beginTime", 0)) {
    				reloadTreatments(0);
    			} else {
	            LinearLayout futureTreatmentsView = (LinearLayout)findViewById(R.id.future_treatments);
	    			View itemView = futureTreatmentsView.getChildAt(itemIndex);
	    			
	    			((TextView)itemView.findViewById(R.id.calendar_button)).setText(R.string.edit_calendar_event);
    			}
    		}
    }
    
    /**
     * Removes the calendar event of a treatment just logged as past: its alarms first, then the
     * event, then the local link rows through deleteReminder. A failed event delete only shows a
     * toast, and the local rows are removed anyway.
     */
    protected void deleteReminderFromCalendar(Intent data) {

    		long oldEventId = data.getLongExtra("event_id", 0);

        Uri eventsUri;
        eventsUri = Uri.parse("content://calendar/events");

        Uri remindersUri;
        
        remindersUri  = Uri.parse("content://calendar/reminders");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			eventsUri = Uri.parse("content://com.android.calendar/events");
			remindersUri  = Uri.parse("content://com.android.calendar/reminders");
		}

		getContentResolver().delete(remindersUri, "event_id = ?", new String[] { String.valueOf(oldEventId) });
		int deleted = getContentResolver().delete(eventsUri, "_id=?", new String[] { String.valueOf(oldEventId) });
		if (deleted == 0) {
			Toast.makeText(getApplicationContext(), "Unable to delete event from calendar", Toast.LENGTH_LONG).show();
		}
		
		// Body parts come from "body_parts", the key convertToPastTreatment sends; the
		// ADD_REMINDER path passes "bodyPartIds" instead.
		deleteReminder(data, oldEventId, data.getIntArrayExtra("body_parts"));
    }
    
    /**
     * Deletes only rows pairing each given body part with eventId, so other body parts linked to
     * the same event keep theirs; bodyPartIds must be non-null. With a row index, it clears that
     * row's event ID and resets its button label without a reload.
     */
    protected void deleteReminder(Intent data, long eventId, int[] bodyPartIds) {
		for (int bodyPartId : bodyPartIds) {
			db.delete("BodyPartUsageReminder", "BodyPartID = ? AND EventID = ?", new String[] {String.valueOf(bodyPartId), String.valueOf(eventId) });
		}

		int itemIndex = data.getIntExtra("itemIndex", -1);
		if (itemIndex >= 0) {
			Treatment treatment = allFutureTreatments.get(itemIndex);
			treatment.setEventId(0);

            LinearLayout futureTreatmentsView = (LinearLayout)findViewById(R.id.future_treatments);

			View itemView = futureTreatmentsView.getChildAt(itemIndex);
			
			((TextView)itemView.findViewById(R.id.calendar_button)).setText(R.string.add_to_calendar);
		}

    }
    
    /**
     * Wear is the sum over body parts of flashes times SUM(BulbCounter): ARMS at 4 (1000) plus
     * CHEST at 2 (500) gives 1500, not over, and one more STOMACH unit gives 1600, which shows the
     * dialog. Returns true only when the dialog shows. Each BodyPartID must be from 1 to 7 for the
     * enum lookup.
     */
    private boolean checkBulbLife() {
    	
    		Cursor c;
        int flashes = 0;
        c = db.rawQuery("SELECT BodyPartID AS '_id', SUM(BulbCounter) AS 'Factor' FROM Usage GROUP BY BodyPartID", null);
        try {
	        while (c.moveToNext()) {
	        		BodyPart part = BodyPart.values()[c.getInt(0) - 1];
	        		flashes += (part.getFlashes() * c.getInt(1));
	        }
        } finally {
        		c.close(); 
        }
        
        if (flashes > MAX_FLASHES) {
        		showDialog(CHANGE_BULB_DIALOG_ID);
        		bulbLifeAlerted = true;
        		return true;
        }
        return false;
    }
    
    /**
     * Managed dialogs are built once per id and reused, and onPrepareDialog refreshes them on each
     * show; the click handlers read fields when clicked, so they see the current
     * destroyOnBulbLifeDialogDestroy and active listener.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		Dialog dialog = null;
    		switch (id) {
	    	case CHANGE_BULB_DIALOG_ID:
	    	    builder.setMessage(R.string.suggest_replace_bulb)
	    	           .setCancelable(true)
	    	           .setPositiveButton(R.string.replacing_bulb, new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {

	    	            	   	// Resetting BulbCounter on every Usage row (no where clause)
	    	            	   	// starts the wear total at 0 for the new bulb, and the journal
	    	            	   	// rows stay.
	    	            	   	ContentValues values = new ContentValues();
	    	            	   	values.put("BulbCounter", 0);
		    	            	db.update("Usage", values, null, null);
	    	            	   
		    	            	dialog.dismiss();
		    	            	Intent intent = new Intent(getApplicationContext(), PurchaseMenuActivity.class);
		    	            	// When opened by a back press, the activity finishes with
		    	            	// RESULT_OK and the purchase intent as its result data instead of
		    	            	// starting that intent.
		    	            	if (destroyOnBulbLifeDialogDestroy) {
		    	            		setResult(RESULT_OK, intent);
		    	            		JournalSelectActivity.this.finish();
		    	            	} else {
		    	            		JournalSelectActivity.this.startActivity(intent);
		    	            	}
	    	               }
	    	           })
	    	           .setNegativeButton(R.string.not_replacing_bulb, new DialogInterface.OnClickListener() {
	    	               public void onClick(DialogInterface dialog, int id) {
	    	                    dialog.cancel();
	    	                    // Declining after a back press still completes the back
	    	                    // navigation.
	    	                    if (destroyOnBulbLifeDialogDestroy) {
	    	                    		finish();
	    	                    }
	    	               }
	    	           });
        		dialog = builder.create();
	    		break;
	    	case RESTART_ALERT:
	    		builder.setTitle(R.string.past_treatment_restart_alert_title)
	    	       .setMessage(R.string.past_treatment_restart_alert)
	    	       .setCancelable(true)
	    	       .setNegativeButton(R.string.past_treatment_restart_alert_btn, new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int which) {
	    	        	   		dialog.dismiss();
	    	           }
	    	       });
	    		dialog = builder.create();
	    		break;
	    	case NO_CALENDARS_ALERT:
	    		builder.setMessage(R.string.no_calendars_alert)
	    			   .setCancelable(false)
	    			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   dialog.dismiss();
	    				   }
	    		});
	    		dialog = builder.create();
	    		break;
	    	case FUTURE_TREATMENT_ACTIONS_MENU_ALERT:
	    		View alertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.future_treatment_actions, null);
	    		builder.setView(alertView)
	    			   .setCancelable(true)
	    			   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								activeFutureTreatmentClickListener = null;
							}
	    		});
	    		dialog = builder.create();
	    		
	    		// Final copy so the button listeners below can dismiss the dialog that holds their
	    		// view.
	    		final Dialog alertDialog = dialog;
	    		alertView.findViewById(R.id.convert_to_past_treatment)
	    			.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View view) {
	    					alertDialog.dismiss();
	    					activeFutureTreatmentClickListener.convertToPastTreatment();
	    					activeFutureTreatmentClickListener = null;
	    				}
	    		});
	    		alertView.findViewById(R.id.calendar_button)
	    			.setOnClickListener(new View.OnClickListener() {
	    				@Override
	    				public void onClick(View view) {
	    					alertDialog.dismiss();
	    					activeFutureTreatmentClickListener.logReminder();
	    					activeFutureTreatmentClickListener = null;
	    				}
	    		});
	    		break;
	    	default:
		    	dialog = super.onCreateDialog(id);
    		}
	    return dialog;
	}
    
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
    		switch (id) {
    		case FUTURE_TREATMENT_ACTIONS_MENU_ALERT:
    			// A menu that was answered before the activity was recreated is restored closed,
    			// with no treatment; the next tap prepares it again.
    			if (activeFutureTreatmentClickListener == null) break;
    			
    			// Example: with today's midnight on June 1 the cutoff is June 8 at midnight, so a
    			// June 10 treatment hides the convert option and a June 5 one shows it; the
    			// calendar label depends on whether an event is linked.
    			Calendar cal = Calendar.getInstance();
    			cal.set(Calendar.HOUR_OF_DAY, 0);
    			cal.set(Calendar.MINUTE, 0);
    			cal.set(Calendar.SECOND, 0);
    			cal.set(Calendar.MILLISECOND, 0);
    	        cal.add(Calendar.DAY_OF_MONTH, 7);
    	        long sevenDaysOut = cal.getTimeInMillis();
    	        
        		// Set by FutureTreatmentClickListener.onClick just before showDialog, or restored
        		// with the instance state.
        		long treatmentDate = activeFutureTreatmentClickListener.getTreatment().getUsedOn();
        		dialog.findViewById(R.id.convert_to_past_treatment).setVisibility(treatmentDate > sevenDaysOut ? View.GONE : View.VISIBLE);
        		((Button)dialog.findViewById(R.id.calendar_button)).setText(activeFutureTreatmentClickListener.getTreatment().getEventId() == 0 ? 
        				R.string.set_reminder_in_calendar : R.string.edit_reminder);
        		
    			break;
    		}
    		
    		super.onPrepareDialog(id, dialog);
    }

    /**
     * A recreated activity restores and prepares its managed dialogs, so the treatment whose
     * action menu is open is kept with the state and bound to a listener of the new instance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    		super.onSaveInstanceState(outState);
    		if (activeFutureTreatmentClickListener != null) {
    			outState.putSerializable("treatment", activeFutureTreatmentClickListener.treatment);
    			outState.putString("description", activeFutureTreatmentClickListener.description);
    			outState.putInt("itemIndex", activeFutureTreatmentClickListener.itemIndex);
    		}
    }

    /**
     * The listener is rebuilt before super so it exists when super restores the open menu and
     * onPrepareDialog reads it; its itemIndex refers to the list that onCreate rebuilt.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    		if (savedInstanceState.containsKey("treatment")) {
    			activeFutureTreatmentClickListener = new FutureTreatmentClickListener((Treatment)savedInstanceState.getSerializable("treatment"),
    					savedInstanceState.getString("description"), savedInstanceState.getInt("itemIndex"));
    		}
    		super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The flag is cleared first so a press after the alert leaves normally; on the first press, a
     * shown dialog consumes the press and its buttons finish the activity.
     */
    @Override
    public void onBackPressed() {
    	destroyOnBulbLifeDialogDestroy = false;
    	if (!bulbLifeAlerted) {
    		destroyOnBulbLifeDialogDestroy = true;
    		if (checkBulbLife()) return;
    	}
    	super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
    		if (db != null) {
    			db.close();
    		}
    		super.onDestroy();
    }
    
	/**
	 * One day's session, past or planned: usedOn in milliseconds, body part IDs in the order added
	 * with no duplicate check, and eventId 0 when no calendar event is linked. Serializable so the
	 * open menu's treatment survives in the instance state.
	 */
	private static class Treatment implements Serializable {

		private static final long serialVersionUID = 1L;

		private long usedOn;
		private List<Integer> bodyParts;
		private long eventId;
		
		public Treatment(long usedOn) {
			this.usedOn = usedOn;
			bodyParts = new ArrayList<Integer>();
		}

		public long getUsedOn() {
			return usedOn;
		}
		
		public void addBodyPart(int id) {
			bodyParts.add(id);
		}
		
		/**
		 * Copied to int[] so it can be sent as an intent extra.
		 */
		public int[] listBodyParts() {
			int[] converted = new int[bodyParts.size()];
			for (int i = 0; i < converted.length; i++) {
				converted[i] = bodyParts.get(i);
			}
			return converted;
		}
		
		public boolean hasBodyPart(int id) {
			for (Integer bpId : bodyParts) {
				// bpId unboxes to int here, so values are compared numerically.
				if (bpId == id) {
					return true;
				}
			}
			return false;
		}

		public void setEventId(long id) {
			this.eventId = id;
		}
		
		public long getEventId() {
			return eventId;
		}
	}
	
	/**
	 * Opens an existing day in LogTreatmentActivity; its result comes back through the
	 * LOG_TREATMENT branch, which reloads the lists and checks that date for a restart.
	 */
	private class PastTreatmentClickListener implements View.OnClickListener {

		private long treatmentDate;
		
		public PastTreatmentClickListener(long treatmentDate) {
			this.treatmentDate = treatmentDate;
		}
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getApplicationContext(), LogTreatmentActivity.class);
			intent.putExtra("treatment_date", treatmentDate);
			intent.putExtra("already_exists", true);
			JournalSelectActivity.this.startActivityForResult(intent, LOG_TREATMENT);
		}
	}

	/**
	 * Holds a future row's treatment, its body-part text and its row index.
	 */
	private class FutureTreatmentClickListener implements View.OnClickListener {

		private Treatment treatment;
		private String description;
		private int itemIndex;
		
		public FutureTreatmentClickListener(Treatment treatment, String description, int itemIndex) {
			this.treatment = treatment;
			this.description = description;
			this.itemIndex = itemIndex;
		}
		
		@Override
		public void onClick(View view) {
			// Set before showDialog because onPrepareDialog and the menu buttons read this field.
			activeFutureTreatmentClickListener = this;
			showDialog(FUTURE_TREATMENT_ACTIONS_MENU_ALERT);
		}

		protected Treatment getTreatment() {
			return treatment;
		}
		
		protected void logReminder() {
			// With no calendar that AddReminderActivity would list (its own query), the
			// no-calendars alert shows instead of the form.
			Cursor calendars = getContentResolver().query(Uri.parse(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? "content://com.android.calendar/calendars" : "content://calendar/calendars"),
					new String[] { "_id" }, "selected = 1 AND access_level >= 700", null, null);
			int calendarCount = 0;
			// A null cursor counts as no calendars.
			if (calendars != null) {
				calendarCount = calendars.getCount();
				calendars.close();
			}
			if (calendarCount == 0) {
				showDialog(NO_CALENDARS_ALERT);
				return;
			}
			Intent intent = new Intent(getApplicationContext(), AddReminderActivity.class);
			intent.putExtra("event_id", treatment.getEventId());
			intent.putExtra("title", getResources().getString(R.string.reminder_title_tmplt, description));
			intent.putExtra("description", description);
			// A new event starts on the treatment day at the current hour on the hour, and an
			// existing event keeps its stored start; with a June 10 treatment at 14:37 now, the
			// event runs from 14:00 to 15:00 on June 10.
			Calendar cal = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			cal.setTimeInMillis(treatment.getUsedOn());
			if (treatment.getEventId() == 0) {
				cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
			}
			intent.putExtra("beginTime", cal.getTimeInMillis());
			cal.add(Calendar.MINUTE, 60);
			intent.putExtra("endTime", cal.getTimeInMillis());
			intent.putExtra("bodyPartIds", treatment.listBodyParts());
			intent.putExtra("itemIndex", itemIndex);
			JournalSelectActivity.this.startActivityForResult(intent, ADD_REMINDER);
		}
		
		/**
		 * The date is today while the planned day is still ahead, and otherwise the planned day: a
		 * June 5 plan gives June 3 when tapped on June 3 and June 5 when tapped on June 7.
		 * event_id and body_parts let onActivityResult delete the linked calendar event once the
		 * session is logged.
		 */
		protected void convertToPastTreatment() {
			Intent intent = new Intent(getApplicationContext(), LogTreatmentActivity.class);
			Calendar cal = Calendar.getInstance();
			if (cal.getTimeInMillis() >= treatment.getUsedOn()) {
				cal.setTimeInMillis(treatment.getUsedOn());
			}
			// Logged at that day's local midnight, the UsedOn that every row of a day shares.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			intent.putExtra("treatment_date", cal.getTimeInMillis());
			intent.putExtra("event_id", treatment.getEventId());
			intent.putExtra("body_parts", treatment.listBodyParts());
			JournalSelectActivity.this.startActivityForResult(intent, CONVERT_TO_PAST_TREATMENT);
		}
	}
}
