/*
 * Builds the about menu. onCreate sets the layout, wires the shared navigation bar through the
 * inherited hook methods, and gives each menu button a click handler. The features button opens
 * its own activity. The testimonials and videos buttons open URIs held in string resources. The
 * remaining buttons use InfoLaunchAction to start InfoActivity with the layout it should show.
 */
package com.ixnevia.ilight;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Activity class that controls the "about" menu, giving access to the
 * features, how it works, benefits, testimonials, videos and FAQ screens.
 *
 */
public class AboutMainActivity extends BaseActivity {
   /** {@inheritDoc} */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.about_main);

      // The hooks look up navigation bar buttons by id, so they must run after setContentView has
      // inflated a layout that contains those buttons.
      hookHomeButton();
      hookPurchaseButton();
      hookMyILIGHTButton();
      hookSkinMatchButton();

      Button button = (Button)findViewById(R.id.features_button);
      button.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), FeaturesMainActivity.class);
            startActivity(intent);
         }
      });

      Button button1 = (Button)findViewById(R.id.how_it_works_button);
      // Passing a layout resource instead of a screen class lets one InfoActivity serve every
      // plain information page.
      button1.setOnClickListener(new InfoLaunchAction(this, R.layout.how_it_works));

      Button button2 = (Button)findViewById(R.id.benefits_button);
      button2.setOnClickListener(new InfoLaunchAction(this, R.layout.benefits));

      Button button3 = (Button)findViewById(R.id.testimonials_button);
      button3.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // An ACTION_VIEW intent with only a data URI leaves the choice of the handling app to
            // the system.
            i.setData(Uri.parse(getResources().getString(R.string.testimonials_uri)));
            startActivity(i);
         }
      });

      Button button4 = (Button)findViewById(R.id.videos_button);
      button4.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.videos_uri)));
            startActivity(i);
         }
      });

      Button button5 = (Button)findViewById(R.id.faqs_button);
      button5.setOnClickListener(new InfoLaunchAction(this, R.layout.faqs));
  }

  /**
   * Cause the information screen to appear.
   */
  public static class InfoLaunchAction implements View.OnClickListener {

     /**
      * Keeps the activity to launch from and the layout id. onClick sends the id as the "layout"
      * extra, which InfoActivity reads to pick its content view.
      */
     public InfoLaunchAction(Activity a, int rid) {
        layoutId = rid;
        activity = a;
     }

     public void onClick(View v) {
        Intent intent = new Intent(activity.getApplicationContext(), InfoActivity.class);
        intent.putExtra("layout", layoutId);
        activity.startActivity(intent);
     }

     private int layoutId;
     private Activity activity;
  }
}
