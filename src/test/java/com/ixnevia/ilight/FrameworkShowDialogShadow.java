/*
 * Swaps Robolectric's showDialog for the framework's in any test that lists this shadow in
 * @Config, and leaves the rest of ShadowActivity in place.
 */
package com.ixnevia.ilight;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own showDialog calls onPrepareDialog before the dialog's onCreate, and only the
 * first time; Android creates the dialog's views first and prepares it at every show, which the
 * journal's action menu relies on. This shadow runs Android's own showDialog instead.
 */
@Implements(Activity.class)
public class FrameworkShowDialogShadow extends ShadowActivity {

   /**
    * The shadowed activity, injected by Robolectric.
    */
   @RealObject
   private Activity activity;

   @Implementation
   @Override
   protected boolean showDialog(int id, Bundle args) {
      // The @Direct reflector call runs Activity's own showDialog and skips this shadow. Calling
      // activity.showDialog here would land back in this method.
      return reflector(ActivityShowDialog.class, activity).showDialog(id, args);
   }

   @ForType(Activity.class)
   interface ActivityShowDialog {
      @Direct
      boolean showDialog(int id, Bundle args);
   }
}
