/*
 * Shows a screen of six tone buttons, each painted with its own fixed opaque color, plus shared
 * navigation buttons wired up by inherited hooks. Tapping any tone button reveals the same message
 * view. Each button's background is a state list that draws an inset, shadowed color rectangle
 * when unchecked, and the same rectangle over a dark gray frame when checked.
 */
package com.ixnevia.ilight;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class TonePickerActivity extends BaseActivity {
	
	/**
	 * One listener is shared by all six buttons and ignores which view was tapped, so every tap
	 * has the same effect.
	 */
	private View.OnClickListener tonePickListener = new View.OnClickListener()  {
		public void onClick(View v) {
			findViewById(R.id.tone_picker_message).setVisibility(View.VISIBLE);			
		}		
	};
	
	public void onCreate(Bundle savedInstanceState)  {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tone_picker);
		
		this.hookHomeButton();
		this.hookPurchaseButton();
		this.hookMyILIGHTButton();
		this.hookAboutButton();
		
		// These lookups only succeed after setContentView has inflated the layout.
		findViewById(R.id.colorIndex1).setOnClickListener(this.tonePickListener);
		findViewById(R.id.colorIndex2).setOnClickListener(this.tonePickListener);
		findViewById(R.id.colorIndex3).setOnClickListener(this.tonePickListener);
		findViewById(R.id.colorIndex4).setOnClickListener(this.tonePickListener);
		findViewById(R.id.colorIndex5).setOnClickListener(this.tonePickListener);
		findViewById(R.id.colorIndex6).setOnClickListener(this.tonePickListener);
		
		this.setButtonBackground((Button)findViewById(R.id.colorIndex1), 0xFFF6F4E6);
		this.setButtonBackground((Button)findViewById(R.id.colorIndex2), 0xFFF7DCC7);
		this.setButtonBackground((Button)findViewById(R.id.colorIndex3), 0xFFF3BD91);
		this.setButtonBackground((Button)findViewById(R.id.colorIndex4), 0xFFDA804C);
		this.setButtonBackground((Button)findViewById(R.id.colorIndex5), 0xFF824E26);
		this.setButtonBackground((Button)findViewById(R.id.colorIndex6), 0xFF482D1C);
	}
	
	private void setButtonBackground(Button button, int skinTone)  {
		button.setBackgroundDrawable(new ToneButtonDrawable(skinTone));
	}
	
	static private class ToneButtonDrawable extends StateListDrawable {
		public ToneButtonDrawable(int skinTone)  {
			// create the selected and non-selected shapes (only the selected one gets a border)
			ShapeDrawable nonSelectedDrawable = new UnselectedShapeDrawable(new RectShape(), 8);
			nonSelectedDrawable.getPaint().setColor(skinTone);
			nonSelectedDrawable.getPaint().setShadowLayer(3.5f, 2f, 2f, Color.BLACK);
			// A negated attribute matches when the state is absent; since the unchecked entry
			// comes first, the checked entry is reached only when the button is checked.
			this.addState(new int[] {-android.R.attr.state_checked}, nonSelectedDrawable);
	
			ShapeDrawable selectedDrawable = new SelectedShapeDrawable(new RectShape(), 8);
			selectedDrawable.getPaint().setColor(skinTone);
			selectedDrawable.getPaint().setShadowLayer(3.5f, 2f, 2f, Color.BLACK);
			this.addState(new int[] {android.R.attr.state_checked}, selectedDrawable);
		}
	}
	
	static private class SelectedShapeDrawable extends ShapeDrawable  {
		private float padding;
		private Paint selPaint;
		
		public SelectedShapeDrawable(Shape s, float padding) {
			super(s);
			this.padding = padding;
			
			// The copy is made before the caller sets the tone color and shadow, so this paint
			// carries only the dark gray color.
			this.selPaint = new Paint(this.getPaint());
			this.selPaint.setColor(Color.DKGRAY);
		}
		
		protected void onDraw(Shape shape, Canvas canvas, Paint fillPaint) {
			// The full-size shape is drawn in dark gray first, and the inset rectangle covers it,
			// leaving a gray border as wide as the padding.
			shape.draw(canvas, this.selPaint);
			canvas.drawRect(this.padding, this.padding, shape.getWidth() - this.padding, shape.getHeight() - this.padding, this.getPaint());
		}
	}
	
	static private class UnselectedShapeDrawable extends ShapeDrawable  {
		private float padding;
		
		public UnselectedShapeDrawable(Shape s, float padding)  {
			super(s);
			this.padding = padding;
		}
		
		protected void onDraw(Shape shape, Canvas canvas, Paint fillPaint)  {
			// The fillPaint argument is not used; for a 100 by 60 shape with padding 8 the
			// rectangle spans (8, 8) to (92, 52).
			canvas.drawRect(this.padding, this.padding, shape.getWidth() - this.padding, shape.getHeight() - this.padding, this.getPaint());
		}
	}
	
}
