/*
 * Lets the user record, change or delete which body parts were treated on one calendar day,
 * storing each as a Usage row keyed by BodyPartID and a midnight UsedOn timestamp. onCreate builds
 * a list of BodyPartUsage entries from one of three sources: defaults, existing Usage rows or body
 * part ids passed in the intent. It then inflates one checked row per entry, in the same order.
 * The chosen date is shared through the intent extra "new_treatment_date", which onCreate, the
 * date dialog and the save handler all read or write. Saving walks the entries and the rows in
 * parallel, inserting, updating or deleting Usage rows, and returns the intent as the result.
 */
package com.ixnevia.ilight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LogTreatmentActivity extends Activity {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int DELETE_CONFIRMATION = 2;

	/**
	 * Opened in onCreate and closed in onDestroy; the save and delete handlers write through it.
	 */
	private SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_treatment);

		db = new DatabaseOpenHelper(this).getWritableDatabase();

		findViewById(R.id.treatment_date)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showDialog(DATE_DIALOG_ID);
					}
				});

		CharSequence[] bodyPartLabels = getResources().getTextArray(
				R.array.body_parts);
		ArrayList<BodyPartUsage> bodyParts = new ArrayList<BodyPartUsage>();
		// A value of 0 means no date was passed, so this is a new treatment.
		long treatmentDate = getIntent().getLongExtra("treatment_date", 0);
		Calendar cal = Calendar.getInstance();

		// For a new treatment the date becomes today at midnight and every part gets row id 0, so
		// it starts unchecked and saving can only insert.
		if (treatmentDate == 0) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			treatmentDate = cal.getTimeInMillis();

			// Body part ids are the label index plus one; for example the third label gets id 3.
			for (int i = 0; i < bodyPartLabels.length; ++i) {
				bodyParts.add(new BodyPartUsage(0, bodyPartLabels[i]
						.toString(), i + 1, 0));
			}
		} else {
			cal.setTimeInMillis(treatmentDate);

			// The delete button appears only for an existing treatment, and its background is
			// tinted red by multiplying.
			if (getIntent().getBooleanExtra("already_exists", false)) {
				findViewById(R.id.delete_treatment).setVisibility(
						View.VISIBLE);
				findViewById(R.id.delete_treatment).getBackground()
						.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

				findViewById(R.id.delete_treatment)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								showDialog(DELETE_CONFIRMATION);
							}
						});
			}

			int[] suggestedBodyParts = getIntent().getIntArrayExtra(
					"body_parts");

			// The LEFT OUTER JOIN yields every BodyPart row, with a null UsageID where that part
			// has no Usage on this exact timestamp. A null becomes row id 0, which means
			// unchecked. The label is taken at index BodyPartID - 1, so the ids must start at 1
			// and follow the label array order.
			if (suggestedBodyParts == null) {
				Cursor cursor = db
						.rawQuery(
								"SELECT Usage.UsageID, BodyPart.BodyPartID FROM BodyPart "
										+ "LEFT OUTER JOIN Usage ON Usage.BodyPartID = BodyPart.BodyPartID "
										+ "AND Usage.UsedOn = ? "
										+ "ORDER BY BodyPart.BodyPartID",
								new String[] { String.valueOf(cal
										.getTimeInMillis()) });

				try {
					while (cursor.moveToNext()) {
						bodyParts.add(new BodyPartUsage(cursor.isNull(0) ? 0
								: cursor.getInt(0), bodyPartLabels[cursor
								.getInt(1) - 1].toString(), cursor.getInt(1),
								treatmentDate));
					}
				} finally {
					cursor.close();
				}
			} else {
				// mark the body parts passed in the intent as used
				for (int i = 0; i < bodyPartLabels.length; ++i) {
					// The list follows label order whatever the order of the passed array, and ids
					// outside 1 to the label count match nothing. Matched parts start checked but
					// have row id 0, so saving inserts them.
					boolean found = false;

					for (int bodyPartId : suggestedBodyParts) {
						if (bodyPartId == i + 1) {
							bodyParts.add(new BodyPartUsage(bodyPartLabels[i]
									.toString(), bodyPartId, treatmentDate,
									true));
							found = true;
							break;
						}
					}

					if (!found) {
						bodyParts.add(new BodyPartUsage(0, bodyPartLabels[i]
								.toString(), i + 1, treatmentDate));
					}
				}
			}
		}

		((Button) findViewById(R.id.treatment_date)).setText(getDateFormat()
				.format(cal.getTime()));
		// The working date goes into the intent for the dialog and the save handler, while
		// "treatment_date" keeps the day that was loaded, which the delete query uses.
		getIntent().putExtra("new_treatment_date", treatmentDate);

		OnClickListener checkListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				((CheckedTextView) view).toggle();
			}
		};
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		LinearLayout container = (LinearLayout) findViewById(R.id.body_parts);

		// Rows are added in list order, so the save handler can pair container child i with entry
		// i.
		for (BodyPartUsage bodyPart : bodyParts) {
			View itemView = inflater.inflate(
					android.R.layout.simple_list_item_checked, null);
			CheckedTextView inner = (CheckedTextView) itemView
					.findViewById(android.R.id.text1);
			inner.setText(bodyPart.toString());
			inner.setChecked(bodyPart.isUsed());
			inner.setOnClickListener(checkListener);
			container.addView(itemView);
		}

		findViewById(android.R.id.button1)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						setResult(RESULT_CANCELED);
						LogTreatmentActivity.this.finish();
					}
				});

		findViewById(android.R.id.button2)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The date is read at save time, so a date picked in the dialog applies to
						// every checked row, and updated rows move to that date.
						long newTreatmentDate = getIntent().getLongExtra(
								"new_treatment_date", 0);
						// One ContentValues is reused for every row; both keys are overwritten
						// each time before use.
						ContentValues values = new ContentValues(2);
						LinearLayout container = (LinearLayout) findViewById(R.id.body_parts);
						int i = 0;

						for (BodyPartUsage bodyPartUsage : bodyParts) {
							CheckedTextView itemView = (CheckedTextView) container
									.getChildAt(i);

							if (itemView.isChecked()) {
								values.put("BodyPartID",
										bodyPartUsage.getBodyPartId());
								values.put("UsedOn", newTreatmentDate);

								// Row id 0 means nothing is stored yet, so insert; otherwise
								// update the existing row.
								if (bodyPartUsage.getRowId() == 0) {
									long rowId = db.insert("Usage", null,
											values);

									// TODO: This should really be done in a
									// transaction in case something goes awry
									if (rowId == -1) {
										Toast.makeText(
												getApplicationContext(),
												R.string.unableToSaveUsageData,
												Toast.LENGTH_LONG).show();
										return;
									} else {
										// Recording the new id makes a later save in the same
										// screen update this row instead of inserting it again.
										bodyPartUsage.setRowId(rowId);
									}
								} else {
									db.update(
											"Usage",
											values,
											"UsageID = ?",
											new String[] { String
													.valueOf(bodyPartUsage
															.getRowId()) });
								}
							} else if (bodyPartUsage.getRowId() != 0) {
								db.delete("Usage",
										"UsageID = ?",
										new String[] { String
												.valueOf(bodyPartUsage
														.getRowId()) });
							}

							++i;
						}

						// The returned intent carries the saved date in "new_treatment_date".
						setResult(RESULT_OK, getIntent());
						LogTreatmentActivity.this.finish();
					}
				});
	}

	@Override
	protected void onDestroy() {
		if (db != null) {
			db.close();
		}

		super.onDestroy();
	}

	private DateFormat getDateFormat() {
		// Uses the long date format from the device's locale and settings.
		return android.text.format.DateFormat.getLongDateFormat(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DATE_DIALOG_ID:
			// Pre-fills the picker with the current working date, not the date that was loaded.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(getIntent().getLongExtra("new_treatment_date",
					0));
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.date_picker);
			dialog.setTitle(R.string.treatment_date_label);
			dialog.setCancelable(true);
			((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));

			final Dialog dateDialog = dialog;
			dialog.findViewById(android.R.id.button1)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							DatePicker datePicker = (DatePicker) dateDialog
									.findViewById(R.id.datePicker);
							Calendar cal = Calendar.getInstance();

							cal.set(Calendar.YEAR, datePicker.getYear());
							cal.set(Calendar.MONTH, datePicker.getMonth());
							cal.set(Calendar.DAY_OF_MONTH,
									datePicker.getDayOfMonth());
							// The time is cut to midnight to match how dates are stored and
							// queried.
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);

							Calendar now = Calendar.getInstance();

							// A future day resets the picker to today and keeps the dialog open; a
							// past day or today updates the button label and the working date.
							if (cal.after(Calendar.getInstance())) {
								datePicker.updateDate(now.get(Calendar.YEAR),
										now.get(Calendar.MONTH),
										now.get(Calendar.DAY_OF_MONTH));
							} else {
								Button dateLastUsed = (Button) findViewById(R.id.treatment_date);

								dateLastUsed.setText(getDateFormat().format(
										cal.getTime()));
								getIntent().putExtra("new_treatment_date",
										cal.getTimeInMillis());
								dateDialog.dismiss();
							}
						}
					});

			dialog.findViewById(android.R.id.button2)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							dateDialog.cancel();
						}
					});
			break;
		case DELETE_CONFIRMATION:
			builder.setMessage(R.string.confirm_delete_treatment)
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Deletes every Usage row on the originally loaded day,
									// whatever the checkboxes or the picked date show. If no row
									// is removed, an error toast is shown and the activity stays
									// open.
									long treatmentDate = getIntent()
											.getLongExtra("treatment_date", 0);

									dialog.dismiss();

									if (db.delete(
											"Usage",
											"UsedOn=?",
											new String[] { String
													.valueOf(treatmentDate) }) == 0) {
										Toast.makeText(
												getApplicationContext(),
												R.string.unableToSaveUsageData,
												Toast.LENGTH_LONG).show();
									} else {
										// On success the returned intent carries 0 as
										// "new_treatment_date".
										getIntent().putExtra(
												"new_treatment_date", 0);
										setResult(RESULT_OK, getIntent());
										LogTreatmentActivity.this.finish();
									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									dialog.dismiss();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * One selectable body part: its label, its BodyPart id and its Usage row id, where 0 means no
	 * stored row.
	 */
	public static class BodyPartUsage implements Serializable {

		private static final long serialVersionUID = 1L;
		private String label;
		private long rowId;
		private int bodyPartId;
		private boolean used;

		/**
		 * Checked state follows whether a Usage row exists.
		 */
		public BodyPartUsage(int rowId, String label, int bodyPartId,
				long lastUsed) {
			this.label = label;
			this.rowId = rowId;
			this.bodyPartId = bodyPartId;
			this.used = rowId != 0;
		}

		/**
		 * Used for parts passed in the intent: checked or not as given, but with no stored row.
		 */
		public BodyPartUsage(String label, int bodyPartId, long lastUsed,
				boolean used) {
			this.label = label;
			this.rowId = 0;
			this.bodyPartId = bodyPartId;
			this.used = used;
		}

		public long getRowId() {
			return rowId;
		}

		public int getBodyPartId() {
			return bodyPartId;
		}

		/**
		 * Having a stored row also marks the entry as used.
		 */
		public void setRowId(long rowId) {
			this.rowId = rowId;
			this.used = true;
		}

		public boolean isUsed() {
			return used;
		}

		@Override
		public String toString() {
			// The label is the text shown in the checked row.
			return label;
		}
	}
}
