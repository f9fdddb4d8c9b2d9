package com.ixnevia.ilight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Class that loads HTML text from its layout attributes into a WebView,
 * prefixed with a stylesheet that uses the info heading and emphasis colors.
 *
 */
public class HtmlTextView extends WebView {

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors take attributes, so the HTML is read only when the view is inflated
        // from XML.
        setHtmlText(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHtmlText(context, attrs);
    }

    private void setHtmlText(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.htmlTextView,
                0, 0);

        String html = array.getString(R.styleable.htmlTextView_htmlTextId);
        // Without an htmlTextId attribute, nothing is loaded and the background is left unchanged.
        if(html != null) {
            // Masking off the alpha byte leaves the six RGB hex digits for CSS. For example,
            // 0xFF3366CC gives "3366CC" and 0xFF0066CC gives "0066CC".
            final String cssHeading = String.format("%06X",
                    getResources().getColor(R.color.infoHeading)
                    & 0x00FFFFFF
            );

            final String cssEm = String.format("%06X",
                    getResources().getColor(R.color.infoEM)
                    & 0x00FFFFFF
            );

            String css = array.getString(R.styleable.htmlTextView_stylesheet);
            // A supplied stylesheet is a format string: argument 1 is the heading color and
            // argument 2 is the emphasis color.
            if(css == null) //Didn't pass a stylesheet, use our default
               css = getResources().getString(R.string.infoTextStylesheet, cssHeading, cssEm);
            else //Passed in a printf format style stylesheet, so interpret it
               css = String.format(css, cssHeading, cssEm); //1st argument is the heading color, 2nd is EM

            // The stylesheet goes in front of the HTML, so its rules apply to the whole document.
            loadDataWithBaseURL(null, css+html, "text/html", "utf-8", null);
            setBackgroundColor(Color.TRANSPARENT);
        }
        array.recycle();
    }
}
