/*
 * Shows the features overview with the shared navigation bar. Each of its seven buttons opens
 * InfoActivity on one feature layout through InfoLaunchAction. The content view comes from the
 * intent's "layout" extra and falls back to the features layout. The about button closes this
 * screen instead of opening another about menu on top of it.
 */
package com.ixnevia.ilight;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Activity class that shows the features overview.  This is
 * a specialized version of the generic informational screen.
 *
 */
public class FeaturesMainActivity extends BaseActivity {
   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // AboutMainActivity starts this screen with no extras, so the default features layout is
      // used in that case.
      setContentView(getIntent().getIntExtra("layout", R.layout.features));

      hookHomeButton();
      hookPurchaseButton();
      hookMyILIGHTButton();
      hookSkinMatchButton();

      Button button = (Button)findViewById(R.id.navbar_aboutBtn);
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
           // Finishing removes this screen, so the user returns to whichever activity started it
           // rather than stacking a new about menu.
           finish();
        }
      });

      Button button1 = (Button)findViewById(R.id.features1);
      button1.setOnClickListener(new AboutMainActivity.InfoLaunchAction(this, R.layout.features1));

      Button button2 = (Button)findViewById(R.id.features2);
      button2.setOnClickListener(new AboutMainActivity.InfoLaunchAction(this, R.layout.features2));

      Button button3 = (Button)findViewById(R.id.features3);
      button3.setOnClickListener(new AboutMainActivity.InfoLaunchAction(this, R.layout.features3));

      Button button4 = (Button)findViewById(R.id.features4);
      button4.setOnClickListener(new AboutMainActivity.InfoLaunchAction(this, R.layout.features4));

      Button button5 = (Button)findViewById(R.id.features5);
      button5.setOnClickListener(new AboutMainActivity.InfoLaunchAction(this, R.layout.features5));

      Button button6 = (Button)findViewById(R.id.features6);
      button6.setOnClickListener(new AboutMainActivity.InfoLaunchAction(this, R.layout.features6));

      Button button7 = (Button)findViewById(R.id.features7);
      button7.setOnClickListener(new AboutMainActivity.InfoLaunchAction(this, R.layout.features7));
   }
}
