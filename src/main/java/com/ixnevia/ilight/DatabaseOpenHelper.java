/*
 * Opens the app's SQLite database, myIlight.db, and creates three tables on first use: a fixed
 * list of seven body parts, a usage log keyed by body part, and a table pairing body parts with
 * calendar event ids. The version passed to the superclass decides whether onUpgrade runs.
 */
package com.ixnevia.ilight;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Class used to open and update the database with the appropriate tables.
 *
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

   public DatabaseOpenHelper(Context context) {
      super(context, "myIlight.db", null, CURRENT_VERSION);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // onCreate runs only when the database does not yet exist. The other two tables store a
      // BodyPartID matching the ids 1 to 7 inserted here, with no foreign key constraint.
      db.execSQL("CREATE TABLE BodyPart (BodyPartID tinyint not null, Name varchar(50) not null)");
      db.execSQL("INSERT INTO BodyPart (BodyPartID, Name) values (1,'Arms')");
      db.execSQL("INSERT INTO BodyPart (BodyPartID, Name) values (2,'Lower Legs')");
      db.execSQL("INSERT INTO BodyPart (BodyPartID, Name) values (3,'Upper Legs')");
      db.execSQL("INSERT INTO BodyPart (BodyPartID, Name) values (4,'Underarms')");
      db.execSQL("INSERT INTO BodyPart (BodyPartID, Name) values (5,'Stomach')");
      db.execSQL("INSERT INTO BodyPart (BodyPartID, Name) values (6,'Chest')");
      db.execSQL("INSERT INTO BodyPart (BodyPartID, Name) values (7,'Bikini/Groin')");
      // BulbCounter defaults to 1 when an insert leaves it out.
      db.execSQL("CREATE TABLE Usage (UsageID integer primary key autoincrement, BodyPartID tinyint not null, UsedOn bigint not null, BulbCounter tinyint default 1)");
      db.execSQL("CREATE TABLE BodyPartUsageReminder (BodyPartID tinyint not null, EventID bigint not null)");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   /**
    * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, passing the old and
    * new numbers.
    */
   public static final int CURRENT_VERSION = 1;
}
