/*
 * Generic information screen. It shows the layout passed in the "layout" extra, defaulting to the
 * features layout, with the shared navigation bar. Its about button finishes this screen rather
 * than opening another about menu.
 */
package com.ixnevia.ilight;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class InfoActivity extends BaseActivity {
   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(getIntent().getIntExtra("layout", R.layout.features));

      hookHomeButton();
      hookPurchaseButton();
      hookMyILIGHTButton();
      hookSkinMatchButton();

      Button button = (Button)findViewById(R.id.navbar_aboutBtn);
      button.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
           finish();
        }
      });
   }
}
