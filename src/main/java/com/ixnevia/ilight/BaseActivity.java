/*
 * Base for the app's screens. onCreate removes the window title, and the hook methods attach click
 * handlers to the shared navigation bar buttons to open the home, purchase, personal, about and
 * skin-match screens. Subclasses call super.onCreate first, then setContentView with a layout
 * holding the buttons they hook, then the hooks they need.
 */
package com.ixnevia.ilight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Activity class that other activities should inherit from.
 */
abstract public class BaseActivity extends Activity {

   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A window feature must be requested before any content is added, so subclasses have to call
      // setContentView only after super.onCreate.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
   }

   protected void hookHomeButton() {
      // Each hook expects its button in the current layout, so a subclass should only call the
      // hooks whose buttons its layout contains.
      Button button = (Button)findViewById(R.id.navbar_homeBtn);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // The target screen is started with no extras; only the class chosen for each button
            // differs between the hooks.
            Intent intent = new Intent(getApplicationContext(), ILIGHTProMainActivity.class);
            startActivity(intent);
         }
      });
   }

   protected void hookPurchaseButton() {
      Button button = (Button)findViewById(R.id.navbar_purchaseBtn);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), PurchaseMenuActivity.class);
            startActivity(intent);
         }
      });
   }

   protected void hookMyILIGHTButton() {
      Button button = (Button)findViewById(R.id.navbar_myIlightBtn);
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
           Intent intent = new Intent(getApplicationContext(), MyILightMainActivity.class);
           startActivity(intent);
        }
      });
   }

   protected void hookAboutButton() {
      Button button = (Button)findViewById(R.id.navbar_aboutBtn);
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
           Intent intent = new Intent(getApplicationContext(), AboutMainActivity.class);
           startActivity(intent);
        }
      });
   }

   protected void hookSkinMatchButton() {
      Button button = (Button)findViewById(R.id.navbar_skinMatchBtn);
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
           Intent intent = new Intent(getApplicationContext(), TonePickerActivity.class);
           startActivity(intent);
        }
      });
   }
}
