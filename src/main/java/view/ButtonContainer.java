/*
 * A horizontal bar that fills its parent's width and lays out icon buttons side by side. Each
 * constructor fixes one height, which is used for the bar and for every button that createButton
 * adds. As a result, all buttons share the bar's height and split its width equally.
 */
package view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import res.Res;
import res.ResDimens;

public final class ButtonContainer extends LinearLayout {
   /**
    * Kept so that createButton can build buttons and look up drawables after construction.
    */
   private final Context m_hContext; 
   private final int m_iDipButtonHeight;
    
    // ###############################################################################
    public ButtonContainer(final Context hContext) {
        super(hContext);
        this.m_hContext = hContext;
        // The default height is ResDimens.getDip applied to 48. The other constructor uses its
        // height argument as given, without that call.
        this.m_iDipButtonHeight = ResDimens.getDip(this.getResources().getDisplayMetrics(), 48);
        this.init(this.m_iDipButtonHeight);
    }
    
    // ###############################################################################
    public ButtonContainer(final Context hContext, final int iDipHeight) {
        super(hContext);
        this.m_hContext = hContext;
        this.m_iDipButtonHeight = iDipHeight;
        this.init(this.m_iDipButtonHeight); 
    }

    // ###############################################################################
    private void init(final int iDipHeight) {
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iDipHeight));
        this.setOrientation(LinearLayout.HORIZONTAL);
    }
    
    // ###############################################################################
    public CustomButton createButton(final int iViewId, final String sDrawableResName, final View.OnClickListener hOnClick) {
        final CustomButton btnButton = new CustomButton(this.m_hContext, iViewId);
        // A width of zero with weight 1 makes LinearLayout divide the bar's width among its
        // weighted children, so three buttons each get a third.
        btnButton.setLayoutParams(new LayoutParams(0, this.m_iDipButtonHeight, 1));
        btnButton.setOnClickListener(hOnClick);
        btnButton.setButtonIcon(Res.drawable(this.m_hContext, sDrawableResName));

        this.addView(btnButton);
        return btnButton;
    }
}
