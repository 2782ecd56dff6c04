/*
 * A full-width header bar with a fixed height and a background drawable. It centers one
 * single-line, bold, white title whose text setTitle replaces.
 */
package view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.Res;
import res.ResDimens;

public final class TitleView extends LinearLayout {
    private final TextView m_tvTitle;

    // ###############################################################################
    public TitleView(final Context hContext, final DisplayMetrics hMetrics) {
        super(hContext);
        // The width follows the parent, and the height is ResDimens.getDip for 64.
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResDimens.getDip(hMetrics, 64)));
        this.setGravity(Gravity.CENTER);
        this.setBackgroundResource(Res.drawable(hContext, "background_head"));

        this.m_tvTitle = new TextView(hContext);
        
        this.m_tvTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.m_tvTitle.setGravity(Gravity.CENTER);
        this.m_tvTitle.setSingleLine(true);
        this.m_tvTitle.setTextColor(Color.WHITE);
        this.m_tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        this.m_tvTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // A shadow radius of 1 with zero offset gives the white text a thin black halo instead of
        // a drop shadow.
        this.m_tvTitle.setShadowLayer(1, 0, 0, Color.BLACK);
        
        final int iDip5 = ResDimens.getDip(hMetrics, 5);
        final int iDip10 = ResDimens.getDip(hMetrics, 10);
        // The padding is the getDip value for 5 at each side and for 10 at the bottom, with none
        // on top, which lifts the centered text within the bar.
        this.m_tvTitle.setPadding(iDip5, 0, iDip5, iDip10);
        
        this.addView(this.m_tvTitle);
    }

    // ###############################################################################
    public void setTitle(final String sText) {
        this.m_tvTitle.setText(sText);
    }
}
