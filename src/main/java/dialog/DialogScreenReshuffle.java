/*
 * Asks whether to reshuffle the puzzle. onShow stores the caller's listener; yes dismisses and
 * then calls it with the manager and BUTTON_POSITIVE, while no only dismisses and never calls it.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import res.ResString;

public final class DialogScreenReshuffle extends DialogScreenBase
{
	private DialogInterface.OnClickListener m_hOnDialogClick;
	
	public DialogScreenReshuffle( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_shuffle_title ).setText( ResString.dialog_screen_shuffle_text );
		createButtons( hActivity, true );
	}
	
	public void onShow( final DialogInterface.OnClickListener hOnDialogClick )
	{
		// Must be set before a yes answer, which calls it.
		m_hOnDialogClick = hOnDialogClick;
	}
	
	@Override
	protected void onAnswer( final boolean bYes )
	{
		m_hDialogManager.dismiss( );
		if( bYes )
			m_hOnDialogClick.onClick( m_hDialogManager, DialogInterface.BUTTON_POSITIVE );
	}
}
