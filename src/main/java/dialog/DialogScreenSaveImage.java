/*
 * Saves the solved puzzle image as soon as onShow runs and reports the outcome in its text, with
 * one ok button. The message is chosen in order: storage not mounted, then a non-null save result
 * meaning saved, otherwise unable to save. On ok, null result data just dismisses; otherwise the
 * solved dialog is shown again with the same data and dismiss listener.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import helper.Global;
import helper.ImageSaver;

import res.ResString;

import screen.ScreenPlayBase;

public final class DialogScreenSaveImage extends DialogScreenBase
{
	private final Activity m_hActivity;
	private final TextView m_tvText;
	
	private ScreenPlayBase.ResultData m_hResultData;
	private DialogInterface.OnDismissListener m_hOnDismiss;
	
	public DialogScreenSaveImage( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		m_hActivity = hActivity;
		
		m_tvText = createTitleAndText( hActivity, ResString.dialog_screen_save_image_title );
		createButtons( hActivity, false );
	}
	
	public void onShow( final String sPuzzleId, final int iImageIndex, final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_hResultData = hResultData;
		m_hOnDismiss = hOnDismiss;
		
		// Saving runs synchronously here, before the dialog can be answered.
		if( !Global.isSDCardAvailable() )
			m_tvText.setText( ResString.sd_card_unmounted );
		else if( ImageSaver.save( m_hActivity, sPuzzleId, iImageIndex ) != null )
			m_tvText.setText( ResString.dialog_screen_save_image_image_saved );
		else
			m_tvText.setText( ResString.dialog_screen_save_image_unable_to_save );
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
