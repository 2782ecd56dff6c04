/*
 * Asks whether to leave the current puzzle for another screen: onShow records the target screen
 * id, and a yes answer switches the game to it while no just dismisses.
 */
package dialog;

import android.app.Activity;

import res.ResString;

public final class DialogScreenLeavePuzzle extends DialogScreenBase
{
	/**
	 * Target screen id; stays 0 until onShow sets it.
	 */
	private int m_iScreenId;
	
	public DialogScreenLeavePuzzle( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_leave_puzzle_title ).setText( ResString.dialog_screen_leave_puzzle_text );
		createButtons( hActivity, true );
	}
	
	public void onShow( final int iScreenId )
	{
		m_iScreenId = iScreenId;
	}
	
	@Override
	protected void onAnswer( final boolean bYes )
	{
		// The screen switched to dismisses the dialog when it shows
		if( bYes )
			m_hDialogManager.getGame( ).switchScreen( m_iScreenId );
		else
			m_hDialogManager.dismiss( );
	}
}
