/*
 * Shows the purchase menu: the shared nav bar without its own purchase button, plus two buttons
 * that each open a shop address from string resources through an ACTION_VIEW intent.
 */
package com.ixnevia.ilight;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Activity class that controls the purchase menu, linking to the cartridge and device shops.
 *
 */
public class PurchaseMenuActivity extends BaseActivity {
   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.purchase);

      hookHomeButton();
      // There is no hookPurchaseButton because this is the purchase screen, and the tests expect
      // its nav button to be selected.
      hookMyILIGHTButton();
      hookAboutButton();
      hookSkinMatchButton();

      Button button = (Button)findViewById(R.id.purch_cart_button);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.purchase_cartridge_uri)));
            startActivity(i);
         }
      });

      Button button1 = (Button)findViewById(R.id.purch_ilight_button);
      button1.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Same pattern as the cartridge button, but with purchase_ilight_uri.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.purchase_ilight_uri)));
            startActivity(i);
         }
      });
   }
}
