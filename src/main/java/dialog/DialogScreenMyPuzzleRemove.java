/*
 * Asks to confirm removing a whole My Puzzle. onShow stores the caller's listener; any answer
 * dismisses and then calls it with the manager and BUTTON_POSITIVE for yes or BUTTON_NEGATIVE for
 * no, so the caller hears both outcomes.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import data.MyPuzzle;

import res.ResString;

public final class DialogScreenMyPuzzleRemove extends DialogScreenBase
{
	private DialogInterface.OnClickListener m_hOnDialogClick;
	
	public DialogScreenMyPuzzleRemove( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_my_puzzle_remove_title ).setText( ResString.dialog_screen_my_puzzle_remove_text );
		createButtons( hActivity, true );
	}
	
	public void onShow( final MyPuzzle hMyPuzzle, final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_hOnDialogClick = hOnDialogClick;
	}
	
	@Override
	protected void onAnswer( final boolean bYes )
	{
		// The listener from onShow must be set before the first answer.
		m_hDialogManager.dismiss( );
		m_hOnDialogClick.onClick( m_hDialogManager, bYes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE );
	}
}
