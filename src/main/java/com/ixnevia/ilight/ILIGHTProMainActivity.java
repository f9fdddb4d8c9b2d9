/*
 * Main menu. It sets the main layout and hooks the personal, purchase, about and skin-match
 * buttons. The cart image button opens the same purchase menu as the purchase nav button. No home
 * hook is set, since the home button elsewhere opens this screen.
 */
package com.ixnevia.ilight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * Activity class that drives the main menu of the ILIGHT Pro application.
 *
 */
public class ILIGHTProMainActivity extends BaseActivity {
   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);

      hookMyILIGHTButton();
      hookPurchaseButton();
      hookAboutButton();
      hookSkinMatchButton();

      ImageButton imgButton = (ImageButton)findViewById(R.id.buy_cart_btn);
      imgButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), PurchaseMenuActivity.class);
            startActivity(intent);
         }
      });
   }
}
