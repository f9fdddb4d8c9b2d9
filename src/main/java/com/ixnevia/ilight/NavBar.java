/*
 * A horizontal LinearLayout that builds its buttons from the navbar layout when it is inflated
 * from XML. It reads the styled "selected" attribute and marks the matching button as selected. An
 * unknown or missing value leaves every button unselected.
 */
package com.ixnevia.ilight;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Inflates the navbar layout into itself and highlights the button named by its selected
 * attribute.
 */
public class NavBar extends LinearLayout {

	public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        
        // Passing true attaches the inflated buttons as children of this view, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.navbar, this, true);
        
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.navbar, 0, 0);  
        String str = array.getString(R.styleable.navbar_selected);
        Button btn = null;

        if (str != null) {
        	if (str.equals("home")) {
        		btn = (Button) this.findViewById(R.id.navbar_homeBtn);
        	} else if (str.equals("purchase")) {
        		btn = (Button) this.findViewById(R.id.navbar_purchaseBtn);
        	} else if (str.equals("my_ilight")) {
        		btn = (Button) this.findViewById(R.id.navbar_myIlightBtn);
        	} else if (str.equals("about")) {
        		btn = (Button) this.findViewById(R.id.navbar_aboutBtn);
        	} else if (str.equals("skin_match")) {
        		btn = (Button) this.findViewById(R.id.navbar_skinMatchBtn);
        	}
        	
        	if (btn != null) {
        		btn.setSelected(true);
        	}
        }

        // The TypedArray is recycled once the attribute has been read.
        array.recycle();
	}
}
