/*
 * Image button that draws a word centered over its icon, fades when disabled and gets a white tint
 * while pressed. setButtonIcon sets both the image and the word; the word is the string resource
 * that shares the drawable's entry name.
 */
package view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.widget.ImageView;

import res.Res;
import res.ResDimens;

public final class CustomButton extends ImageView {
    private static final float ALPHA_DISABLED = 0.3f;
    /**
     * This semi-transparent white is laid over the icon while the button is pressed.
     */
    private static final int COLOR_PRESSED = 0x60ffffff;
    private final Paint m_hPaintWord;
    /**
     * This stays empty until setButtonIcon runs, so nothing visible is drawn before that.
     */
    private String m_sWord = "";

    // ###############################################################################
    public CustomButton(final Context hContext, final int iViewId) {
        super(hContext);
        this.setId(iViewId);
        this.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        this.m_hPaintWord = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.m_hPaintWord.setColor(Color.WHITE);
        this.m_hPaintWord.setTextAlign(Paint.Align.CENTER);
        this.m_hPaintWord.setTextSize(ResDimens.getDip(this.getResources().getDisplayMetrics(), 13));
        this.m_hPaintWord.setTypeface(Typeface.DEFAULT_BOLD);
        this.m_hPaintWord.setShadowLayer(0.5f, 0, 0, Color.BLACK);
    }

    // ###############################################################################
    public void setButtonIcon(final int iDrawableId) {
        // For example, a drawable named btn_img_ok gets its word from the string resource also
        // named btn_img_ok.
        this.setImageResource(iDrawableId);
        //  The word on the button: the string named as its drawable
        this.m_sWord = this.getResources().getString(Res.string(this.getContext(), this.getResources().getResourceEntryName(iDrawableId)));
    }

    // ###############################################################################
    @Override
    public void setEnabled(final boolean bEnabled) {
        super.setEnabled(bEnabled);
        // A disabled button is drawn at 0.3 alpha and an enabled one fully opaque.
        this.setAlpha(bEnabled ? 1.0f : ALPHA_DISABLED);
    }

    // ###############################################################################
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // SRC_ATOP paints the tint only over the image's opaque pixels. A transparent filter
        // removes the tint again when the button is released.
        this.setColorFilter(this.isPressed() ? COLOR_PRESSED : Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
    }

    // ###############################################################################
    @Override
    protected void onDraw(final Canvas hCanvas) {
        super.onDraw(hCanvas);
        // The baseline is set so the text is centered vertically. With a height of 100, ascent -10
        // and descent 3, it lands at (100 + 10 - 3) / 2 = 53.5.
        hCanvas.drawText(this.m_sWord, this.getWidth() / 2f, (this.getHeight() - this.m_hPaintWord.ascent() - this.m_hPaintWord.descent()) / 2f, this.m_hPaintWord);
    }
}
