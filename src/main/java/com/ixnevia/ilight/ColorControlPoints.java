package com.ixnevia.ilight;

/**
 * This holds the various control point data for the SkinMatch feature.
 *
 */
final public class ColorControlPoints {

   /** The number of control points. */
   static public final int NUM_CONTROL_POINTS = 6;

   /** The mean color for each control point. */
   static public final float[][] CONTROL_POINT_MEAN_COLORS =
   new float[][] {
      {
         0.6293158f,
         0.5756842f,
         0.4770526f
      },
      {
         0.6414737f,
         0.5052632f,
         0.3923158f
      },{
         0.6800000f,
         0.5214737f,
         0.3465789f
      },{
         0.5513158f,
         0.3062632f,
         0.1854211f
      },{
         0.4428421f,
         0.1930526f,
         0.08384211f
      },{
         0.1052105f,
         0.03289474f,
         0.04547368f
      }
   };

   /** The standard deviation for each control point's color. */
   static public final float[][] CONTROL_POINT_STANDARD_DEVIATIONS =
   new float[][] {
      {
         0.09598498f,
         0.05689371f,
         0.08716235f
      },
      {
         0.08601574f,
         0.05064566f,
         0.0814228f
      },
      {
         0.08334867f,
         0.04924245f,
         0.07791471f
      },
      {
         0.08188885f,
         0.04375289f,
         0.05472793f
      },
      {
         0.08675397f,
         0.05265978f,
         0.05216562f
      },
      {
         0.05359683f,
         0.04435325f,
         0.03954374f
      }
   };
}
