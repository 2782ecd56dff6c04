/*
 * Lets the user choose a hint color from a ring-shaped picker under a title, with Cancel, Disable
 * and OK buttons below. onShow stores the caller's listener and preloads the saved hint color from
 * Option, substituting black when hints are disabled. Touching the ring recolors the picker's
 * center disc, and that disc's paint color is the selection itself. Disable reports
 * Option.HINT_COLOR_DISABLE and OK reports the picked color to the listener; both then dismiss the
 * dialog, as Cancel does without reporting anything.
 */
package dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cfg.Option;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class DialogScreenHintColor extends DialogScreenBase
{
	/**
	 * Receives the chosen color, or Option.HINT_COLOR_DISABLE when the user turns hints off.
	 */
	public interface OnColorChangedListener
	{
		void colorChanged( int iColor );
	}
	
	/**
	 * View ids the click handler switches on; the constructor passes each to createButton for its
	 * button.
	 */
	private static final int BUTTON_ID_CANCEL = 0;
	private static final int BUTTON_ID_HINT_DISABLE = 1;
	private static final int BUTTON_ID_OK = 2;
	
	/**
	 * Set by onShow; the Disable and OK branches dereference it, so onShow must run before those
	 * buttons are clicked.
	 */
	private OnColorChangedListener m_hOnColorChanged;
	
	private final ColorPickerView m_hColorPicker;
	
	private final View.OnClickListener m_hOnClick = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case BUTTON_ID_CANCEL:
				// Cancel
				m_hDialogManager.dismiss();
				break;
			
			case BUTTON_ID_HINT_DISABLE:
				// Disable hint
				m_hOnColorChanged.colorChanged( Option.HINT_COLOR_DISABLE );
				m_hDialogManager.dismiss();
				break;
				
			case BUTTON_ID_OK:
				// Use selected color
				m_hOnColorChanged.colorChanged( m_hColorPicker.getSelectedColor() );
				m_hDialogManager.dismiss();
				break;
				
			default:
				// A click from any view whose id is not one of the three button ids is treated as
				// a programming error.
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	public DialogScreenHintColor( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		
		// Create title
		final TitleView hTitle = new TitleView( hActivity, hMetrics );
		hTitle.setTitle( ResString.dialog_screen_hint_color_title );
		addView( hTitle );
		
		// Create color picker
		final LinearLayout vgContentContainer = new LinearLayout( hActivity );
		// Height 0 with weight 1 lets the picker area take the space left between the title and
		// the buttons, and the picker is centered in it.
		vgContentContainer.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f ) );
		vgContentContainer.setGravity( Gravity.CENTER );
		addView( vgContentContainer );
		
		m_hColorPicker = new ColorPickerView( hActivity );
		vgContentContainer.addView( m_hColorPicker );
		
		// Create button container
		final ButtonContainer vgButtonContainer = new ButtonContainer( hActivity );
		vgButtonContainer.createButton( BUTTON_ID_CANCEL, "btn_img_cancel", m_hOnClick );
		vgButtonContainer.createButton( BUTTON_ID_HINT_DISABLE, "btn_img_hint_disable", m_hOnClick );
		vgButtonContainer.createButton( BUTTON_ID_OK, "btn_img_ok", m_hOnClick );
		addView( vgButtonContainer );
	}
	
	public void onShow( final OnColorChangedListener hOnColorChanged )
	{
		m_hOnColorChanged = hOnColorChanged;
		
		// Load current or default color
		int iHintColor = Option.getHintColor( getContext() );
		// The disable sentinel is not a displayable color, so the picker starts on black; pressing
		// OK without touching the ring then reports black.
		if( iHintColor == Option.HINT_COLOR_DISABLE )
			iHintColor = Color.BLACK;
		
		m_hColorPicker.setSelectedColor( iHintColor );
	}
	
	private static class ColorPickerView extends View
	{
		private static final float PI = 3.1415926f;
	
		/**
		 * Sweep colors spaced evenly around the ring from angle 0; the first and last entries are
		 * equal so the ring closes without a seam, and interpColor reads the same table to turn a
		 * touch angle into a color.
		 */
		private final int[] m_arrColor = 
			{
				0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF000000,
				0xFFFFFFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
			};
		
		private final int m_iDipViewSize;
		private final int m_iDipViewCenter;
		private final int m_iDipCircleBorderSize;
		private final int m_iDipInnerCircleCenterRadius;
		private final int m_iDipOuterCircleOuterBorderRadius;
		private final int m_iDipOuterCircleCenterRadius;
		private final int m_iDipInnerCircleOuterBorderRadius;
		private final int m_iDipOuterCircleInnerBorderRadius;
		
		private final Paint m_hPaintOuterCircleOuterBorder;
		private final Paint m_hPaintOuterCircleCenter;
		private final Paint m_hPaintOuterCircleInnerBorder;
		
		private final Paint m_hPaintInnerCircleOuterBorder;
		private final Paint m_hPaintInnerCircleCenter;
		
		public ColorPickerView( final Context hContext )
		{
			super( hContext );
			
			final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
			// All sizes pass through ResDimens.getDip with the display metrics. In unscaled units
			// the view is 250 square with center 125, and the 48-wide ring is stroked at radius
			// 120 - 24 = 96 so it spans 72 to 120. The inner disc has radius 32 plus a 2-wide
			// white rim out to 34.
			m_iDipViewSize = ResDimens.getDip( hMetrics, 250 );
			m_iDipViewCenter = m_iDipViewSize / 2;
			m_iDipCircleBorderSize = ResDimens.getDip( hMetrics, 2 );
			m_iDipInnerCircleCenterRadius = ResDimens.getDip( hMetrics, 32 );
			m_iDipOuterCircleOuterBorderRadius = ResDimens.getDip( hMetrics, 120 );
			final int iDipOuterCircleStroke = ResDimens.getDip( hMetrics, 48 );
			m_iDipOuterCircleCenterRadius = m_iDipOuterCircleOuterBorderRadius - ( iDipOuterCircleStroke / 2 );
			m_iDipInnerCircleOuterBorderRadius = m_iDipInnerCircleCenterRadius + m_iDipCircleBorderSize;
			m_iDipOuterCircleInnerBorderRadius = m_iDipOuterCircleCenterRadius - ( iDipOuterCircleStroke / 2 );
			
			m_hPaintOuterCircleOuterBorder = new Paint( Paint.ANTI_ALIAS_FLAG );
			m_hPaintOuterCircleOuterBorder.setStyle( Paint.Style.STROKE );
			m_hPaintOuterCircleOuterBorder.setStrokeWidth( m_iDipCircleBorderSize );
			m_hPaintOuterCircleOuterBorder.setColor( Color.WHITE );
			
			m_hPaintOuterCircleCenter = new Paint( Paint.ANTI_ALIAS_FLAG );
			m_hPaintOuterCircleCenter.setStyle( Paint.Style.STROKE );
			m_hPaintOuterCircleCenter.setStrokeWidth( iDipOuterCircleStroke );
			// The gradient is centered at 0,0 because onDraw translates the canvas to the view
			// center before drawing.
			m_hPaintOuterCircleCenter.setShader( new SweepGradient( 0, 0, m_arrColor, null ) );
			
			m_hPaintOuterCircleInnerBorder = new Paint( Paint.ANTI_ALIAS_FLAG );
			m_hPaintOuterCircleInnerBorder.setStyle( Paint.Style.STROKE );
			m_hPaintOuterCircleInnerBorder.setStrokeWidth( m_iDipCircleBorderSize );
			m_hPaintOuterCircleInnerBorder.setColor( Color.WHITE );
			
			m_hPaintInnerCircleOuterBorder = new Paint( Paint.ANTI_ALIAS_FLAG );
			m_hPaintInnerCircleOuterBorder.setStyle( Paint.Style.FILL );
			m_hPaintInnerCircleOuterBorder.setColor( Color.WHITE );
			
			m_hPaintInnerCircleCenter = new Paint( Paint.ANTI_ALIAS_FLAG );
			m_hPaintInnerCircleCenter.setStyle( Paint.Style.FILL );
		}
		
		/**
		 * The inner disc's paint holds the only copy of the selection, so what is shown and what
		 * getSelectedColor returns cannot differ.
		 */
		public void setSelectedColor( int iColor )
		{
			m_hPaintInnerCircleCenter.setColor( iColor );
		}
		
		public int getSelectedColor( )
		{
			return m_hPaintInnerCircleCenter.getColor();
		}
		
		@Override
		protected void onDraw( final Canvas canvas )
		{
			// Moving the origin to the view center lets every circle and the sweep gradient share
			// center 0,0.
			canvas.translate( m_iDipViewCenter, m_iDipViewCenter );
			
			// The ring is drawn first and its two white borders over its edges; the filled white
			// disc then goes under the slightly smaller colored disc, leaving a white rim around
			// the selection.
			canvas.drawCircle( 0, 0, m_iDipOuterCircleCenterRadius, m_hPaintOuterCircleCenter );
			canvas.drawCircle( 0, 0, m_iDipOuterCircleOuterBorderRadius, m_hPaintOuterCircleOuterBorder );
			canvas.drawCircle( 0, 0, m_iDipOuterCircleInnerBorderRadius, m_hPaintOuterCircleInnerBorder );
			
			canvas.drawCircle( 0, 0, m_iDipInnerCircleOuterBorderRadius, m_hPaintInnerCircleOuterBorder );
			canvas.drawCircle( 0, 0, m_iDipInnerCircleCenterRadius, m_hPaintInnerCircleCenter );
		}
		
		/**
		 * Ignores the parent's measure specs and always reports the fixed square size, so the ring
		 * is never scaled to fit.
		 */
		@Override
		protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
		{
			// Use static size
			setMeasuredDimension( m_iDipViewSize, m_iDipViewSize );
		}
		
		/**
		 * Maps fUnit in 0..1 onto the evenly spaced table and blends the two neighbouring entries
		 * per ARGB channel. With 8 entries there are 7 segments, so fUnit 0.5 gives 3.5 and mixes
		 * entries 3 and 4 half and half. Values at or past either end are clamped, which also
		 * keeps iIndex + 1 inside the array.
		 */
		private int interpColor( int[] arrColors, float fUnit )
		{
			if( fUnit <= 0 )
			{
				return arrColors[0];
			}
			else if( fUnit >= 1 )
			{
				return arrColors[arrColors.length - 1];
			}
			
			float fFractionalPart = fUnit * ( arrColors.length - 1 );
			int iIndex = (int)fFractionalPart;
			fFractionalPart -= iIndex;
			
			int iColor0 = arrColors[iIndex];
			int iColor1 = arrColors[iIndex+1];
			int iAlpha = interpColorComponent( Color.alpha( iColor0 ), Color.alpha( iColor1 ), fFractionalPart );
			int iRed = interpColorComponent( Color.red( iColor0 ), Color.red( iColor1 ), fFractionalPart );
			int iGreen = interpColorComponent( Color.green( iColor0 ), Color.green( iColor1 ), fFractionalPart );
			int iBlue = interpColorComponent( Color.blue( iColor0 ), Color.blue( iColor1 ), fFractionalPart );
			
			return Color.argb( iAlpha, iRed, iGreen, iBlue );
		}
		
		/**
		 * Linear blend rounded to the nearest integer; from 0 to 255 at 0.5 it returns
		 * round(127.5) + 0 = 128.
		 */
		private int interpColorComponent( int iColorComponent1, int iColorComponent2, float fFractionalPart )
		{
			return Math.round( fFractionalPart * ( iColorComponent2 - iColorComponent1 ) ) + iColorComponent1;
		}
		
		@Override
		public boolean onTouchEvent( final MotionEvent event )
		{
			// Touch position relative to the circle center used in onDraw
			final float fTouchPosX = event.getX() - m_iDipViewCenter;
			final float fTouchPosY = event.getY() - m_iDipViewCenter;
			// Only touches inside the ring band, between the inner and outer border radii, change
			// the color.
			final double dRadiusTouch = Math.sqrt( fTouchPosX * fTouchPosX + fTouchPosY * fTouchPosY );
			boolean bPickColor = true;
			
			if( dRadiusTouch > m_iDipOuterCircleOuterBorderRadius )
				bPickColor = false;
			else if( dRadiusTouch < m_iDipOuterCircleInnerBorderRadius )
				bPickColor = false;
			
			switch( event.getAction() )
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if( bPickColor )
				{
					// atan2 gives -PI..PI from the positive x-axis toward positive y, which on
					// screen turns downward in the same direction as the sweep; dividing by 2 PI
					// gives -0.5..0.5, and negatives wrap by adding 1. A touch straight below the
					// center gives PI/2, so fUnit is 0.25, or 1.75 in the table, three quarters of
					// the way from entry 1 to entry 2.
					float fUnit = (float)Math.atan2( fTouchPosY, fTouchPosX ) / ( 2 * PI );
					if( fUnit < 0 )
						fUnit += 1;
					
					m_hPaintInnerCircleCenter.setColor( interpColor( m_arrColor, fUnit ) );
					// Redraws so the center disc shows the new selection at once.
					invalidate();
				}
				break;
			}
			
			// Consuming every event, including a DOWN outside the ring, keeps MOVE events
			// arriving, so a drag that enters the ring still picks colors.
			return true;
		}
	}
}
