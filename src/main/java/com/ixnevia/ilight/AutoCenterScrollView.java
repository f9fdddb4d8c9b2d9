package com.ixnevia.ilight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView that calls a callback after layout is performed. */
public class AutoCenterScrollView extends ScrollView {

   /**
    * Classes that want to be notified of layout events should implement this
    * interface and then call setOnLayoutListener to receive
    * these events.
    */
   public interface OnLayoutListener {
      /**
       * The arguments are the same as those passed to View.onLayout.
       */
      void onLayout(boolean changed, int l, int t, int r, int b);
   }

   /**
    * Only one listener is kept. Setting a new one replaces the old one, and null turns the
    * callback off.
    */
   public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
      this.onLayoutListener = onLayoutListener;
   }

   @Override
   public void onLayout (boolean changed, int l, int t, int r, int b) {
      // The listener runs after the superclass layout, so child positions and the scroll range are
      // final when it is called.
      super.onLayout(changed, l, t, r, b);

      if (onLayoutListener != null)
         onLayoutListener.onLayout(changed, l, t, r, b);
   }


   private OnLayoutListener onLayoutListener;

   public AutoCenterScrollView(Context context) {
      super(context);
   }

   public AutoCenterScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public AutoCenterScrollView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }
}
