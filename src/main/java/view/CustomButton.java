package view;

import android.content.Context;
import android.widget.ImageView;

public final class CustomButton extends ImageView {
    private static final float ALPHA_DISABLED = 0.3f;

    // ###############################################################################
    public CustomButton(final Context hContext, final int iViewId) {
        super(hContext);
        this.setId(iViewId);
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    // ###############################################################################
    public void setButtonIcon(final int iDrawableId) {
        this.setImageResource(iDrawableId);
    }

    // ###############################################################################
    @Override
    public void setEnabled(final boolean bEnabled) {
        super.setEnabled(bEnabled);
        this.setAlpha(bEnabled ? 1.0f : ALPHA_DISABLED);
    }
}
