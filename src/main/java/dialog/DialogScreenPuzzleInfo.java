/*
 * Shows a puzzle's info text under a fixed title with one ok button; onShow replaces the text each
 * time, and ok falls through to the base dismiss.
 */
package dialog;

import android.app.Activity;
import android.widget.TextView;

import res.ResString;

public final class DialogScreenPuzzleInfo extends DialogScreenBase
{
	private final TextView m_tvInfo;
	
	public DialogScreenPuzzleInfo( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		m_tvInfo = createTitleAndText( hActivity, ResString.dialog_screen_puzzle_info_title );
		createButtons( hActivity, false );
	}
	
	public void onShow( final String sPuzzleInfo )
	{
		m_tvInfo.setText( sPuzzleInfo );
	}
}
