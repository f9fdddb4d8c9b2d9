/*
 * Shows the my_ilight menu: the shared nav bar, a journal button started for a result, and two
 * buttons that open web addresses held in string resources. Whatever intent the journal hands back
 * with RESULT_OK is started unchanged from onActivityResult, which is how the journal sends the
 * user on to another screen such as the purchase menu.
 */
package com.ixnevia.ilight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Activity class that controls the "my_ilight" menu, giving access to the treatment journal,
 * cartridge purchase and the fulfillment club.
 *
 */
public class MyILightMainActivity extends BaseActivity {
   /** Request code for the journal, which can hand back an intent to start (the Purchase menu). */
   private static final int JOURNAL = 1;

   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.my_ilight_main);

      // The nav bar hooks cover every screen except this one; PurchaseMenuActivity likewise leaves
      // out its own button.
      hookHomeButton();
      hookPurchaseButton();
      hookAboutButton();
      hookSkinMatchButton();

      Button button = (Button)findViewById(R.id.journal_button);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), JournalSelectActivity.class);
            // Started for a result under JOURNAL so that onActivityResult can launch the intent
            // the journal hands back.
            startActivityForResult(intent, JOURNAL);
         }
      });

      Button button1 = (Button)findViewById(R.id.purch_cart_button);
      button1.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // ACTION_VIEW lets the system choose the app that handles the address in
            // purchase_cartridge_uri.
            i.setData(Uri.parse(getResources().getString(R.string.purchase_cartridge_uri)));
            startActivity(i);
         }
      });

      Button button2 = (Button)findViewById(R.id.join_fulfill_club_button);
      button2.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.join_fulfillment_club_uri)));
            startActivity(i);
         }
      });
   }

   /** {@inheritDoc} */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only an OK result from this request is followed. Any other result, such as the journal
      // closing after the user declines a new bulb, starts nothing.
      if (requestCode == JOURNAL && resultCode == RESULT_OK) {
         startActivity(data);
      }
   }
}
