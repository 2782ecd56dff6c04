/*
 * Supplies the shared layout and answer handling for full-screen dialog pages shown through a
 * DialogManager. A subclass builds its content in its constructor by calling createTitleAndText
 * and then createButtons, which stack title, scrolling text and buttons top to bottom in this
 * vertical layout. Every button made by createButtons reports through one listener to onAnswer,
 * which by default just dismisses. Subclasses override onAnswer to act on the answer, and may
 * override unlockScreenOnDismiss and cleanUp.
 */
package dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import res.ResDimens;

import view.ButtonContainer;
import view.TitleView;

public abstract class DialogScreenBase extends LinearLayout
{
	/**
	 * Ids given to the answer buttons; the click listener treats only BUTTON_ID_YES as yes, so any
	 * other id reads as no.
	 */
	protected static final int BUTTON_ID_NO = 0;
	protected static final int BUTTON_ID_YES = 1;
	
	protected final DialogManager m_hDialogManager;
	
	private final View.OnClickListener m_hOnClickAnswer = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			onAnswer( v.getId() == BUTTON_ID_YES );
		}
	};
	
	public DialogScreenBase( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity );
		m_hDialogManager = hDialogManager;
		
		setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
		setOrientation( VERTICAL );
		setGravity( Gravity.CENTER );
	}
	
	/**
	 * Adds a title and a scrollable text below it
	 * @return the text view
	 */
	protected TextView createTitleAndText( final Activity hActivity, final String sTitle )
	{
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		
		// Create title
		final TitleView hTitle = new TitleView( hActivity, hMetrics );
		hTitle.setTitle( sTitle );
		addView( hTitle );
		
		// Create text
		final ScrollView vgTextContainer = new ScrollView( hActivity );
		// Zero height with weight 1 makes the scroll area take whatever height the title and the
		// later button row leave; fill-viewport stretches short text to that height so its centre
		// gravity applies.
		vgTextContainer.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f ) );
		vgTextContainer.setFillViewport( true );
		addView( vgTextContainer );
		
		final TextView tvText = new TextView( hActivity );
		tvText.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
		tvText.setGravity( Gravity.CENTER );
		// Padding of 20 dip; at density 1.5 getDip gives 30 px.
		final int iDip20 = ResDimens.getDip( hMetrics, 20 );
		tvText.setPadding( iDip20, iDip20, iDip20, iDip20 );
		tvText.setTextColor( Color.WHITE );
		tvText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 18 );
		tvText.setTypeface( Typeface.DEFAULT, Typeface.BOLD );
		tvText.setShadowLayer( 0.5f, 0, 0, Color.BLACK );
		vgTextContainer.addView( tvText );
		
		return tvText;
	}
	
	/**
	 * Adds the buttons: no (cancel) and yes (ok) for a question, else just ok. A click calls onAnswer.
	 */
	protected void createButtons( final Activity hActivity, final boolean bQuestion )
	{
		final ButtonContainer vgButtonContainer = new ButtonContainer( hActivity );
		// For a question the no button is created before the yes button.
		if( bQuestion )
			vgButtonContainer.createButton( BUTTON_ID_NO, "btn_img_cancel", m_hOnClickAnswer );
		vgButtonContainer.createButton( BUTTON_ID_YES, "btn_img_ok", m_hOnClickAnswer );
		addView( vgButtonContainer );
	}
	
	/**
	 * @param bYes yes or ok, else no
	 */
	protected void onAnswer( final boolean bYes )
	{
		m_hDialogManager.dismiss( );
	}
	
	public boolean unlockScreenOnDismiss( )
	{
		return true;
	}
	
	public void cleanUp( )
	{
	}
}
