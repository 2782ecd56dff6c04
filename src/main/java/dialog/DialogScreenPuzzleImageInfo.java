/*
 * Shows the text describing a puzzle image with a single ok button. onShow fills the text and
 * keeps the result data and dismiss listener; on ok, null result data means it was opened on its
 * own and just dismisses, otherwise the solved dialog is shown again with the same data and
 * listener.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import res.ResString;

import screen.ScreenPlayBase;

public final class DialogScreenPuzzleImageInfo extends DialogScreenBase
{
	private final TextView m_tvInfo;
	
	private ScreenPlayBase.ResultData m_hResultData;
	private DialogInterface.OnDismissListener m_hOnDismiss;
	
	public DialogScreenPuzzleImageInfo( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		m_tvInfo = createTitleAndText( hActivity, ResString.dialog_screen_puzzle_image_info_title );
		createButtons( hActivity, false );
	}
	
	public void onShow( final String sImageInfo, final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_tvInfo.setText( sImageInfo );
		m_hResultData = hResultData;
		m_hOnDismiss = hOnDismiss;
	}
	
	@Override
	protected void onAnswer( final boolean bYes )
	{
		// Back to the solved dialog, if shown from there
		if( m_hResultData == null )
			m_hDialogManager.dismiss( );
		else
			m_hDialogManager.showPuzzleSolved( m_hResultData, m_hOnDismiss );
	}
}
