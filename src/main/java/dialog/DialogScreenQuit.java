/*
 * Asks whether to quit the game; yes dismisses and then calls quit on the game, no only dismisses.
 */
package dialog;

import android.app.Activity;

import res.ResString;

public final class DialogScreenQuit extends DialogScreenBase
{
	/**
	 * Returned by unlockScreenOnDismiss; true until onShow sets it, and each onShow call replaces
	 * it.
	 */
	private boolean m_bUnlockScreenOnDismiss = true;
	
	public DialogScreenQuit( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_quit_title ).setText( ResString.dialog_screen_quit_text );
		createButtons( hActivity, true );
	}
	
	public void onShow( final boolean bUnlockScreenOnDismiss )
	{
		m_bUnlockScreenOnDismiss = bUnlockScreenOnDismiss;
	}
	
	@Override
	protected void onAnswer( final boolean bYes )
	{
		// Dismiss runs before quit, and runs for both answers.
		m_hDialogManager.dismiss( );
		if( bYes )
			m_hDialogManager.getGame( ).quit( );
	}
	
	@Override
	public boolean unlockScreenOnDismiss( )
	{
		return m_bUnlockScreenOnDismiss;
	}
}
