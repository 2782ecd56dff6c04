/*
 * Asks to confirm removing a My Puzzle image and reports the answer to the listener handed to
 * onShow. The dialog is dismissed first, then the listener receives the manager as the dialog and
 * BUTTON_POSITIVE for yes or BUTTON_NEGATIVE for no.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import data.MyPuzzleImage;

import res.ResString;

public final class DialogScreenMyPuzzleImageRemove extends DialogScreenBase
{
	/**
	 * Set by onShow; must be set before any answer.
	 */
	private DialogInterface.OnClickListener m_hOnDialogClick;
	
	public DialogScreenMyPuzzleImageRemove( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_my_puzzle_image_remove_title ).setText( ResString.dialog_screen_my_puzzle_image_remove_text );
		createButtons( hActivity, true );
	}
	
	public void onShow( final MyPuzzleImage hMyPuzzleImage, final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_hOnDialogClick = hOnDialogClick;
	}
	
	@Override
	protected void onAnswer( final boolean bYes )
	{
		m_hDialogManager.dismiss( );
		m_hOnDialogClick.onClick( m_hDialogManager, bYes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE );
	}
}
