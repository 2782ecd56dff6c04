package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import helper.Global;
import helper.ImageSaver;

import res.ResString;

import screen.ScreenPlayBase;

import view.ButtonContainer;

public final class DialogScreenSaveImage extends DialogScreenBase
{
	private static final int BUTTON_ID_OK = 0;
	
	private final Activity m_hActivity;
	private final TextView m_tvText;
	
	private ScreenPlayBase.ResultData m_hResultData;
	private DialogInterface.OnDismissListener m_hOnDismiss;
	
	private final View.OnClickListener m_hOnClick = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case BUTTON_ID_OK:
				// Back to the solved dialog, if shown from there
				if( m_hResultData == null )
					m_hDialogManager.dismiss();
				else
					m_hDialogManager.showPuzzleSolved( m_hResultData, m_hOnDismiss );
				break;
				
			default:
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	public DialogScreenSaveImage( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		m_hActivity = hActivity;
		
		m_tvText = createTitleAndText( hActivity, ResString.dialog_screen_save_image_title );
		
		// Create button container
		final ButtonContainer vgButtonContainer = new ButtonContainer( hActivity );
		vgButtonContainer.createButton( BUTTON_ID_OK, "btn_img_ok", m_hOnClick );
		addView( vgButtonContainer );
	}
	
	public void onShow( final String sPuzzleId, final int iImageIndex, final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_hResultData = hResultData;
		m_hOnDismiss = hOnDismiss;
		
		if( !Global.isSDCardAvailable() )
			m_tvText.setText( ResString.sd_card_unmounted );
		else if( ImageSaver.save( m_hActivity, sPuzzleId, iImageIndex ) != null )
			m_tvText.setText( ResString.dialog_screen_save_image_image_saved );
		else
			m_tvText.setText( ResString.dialog_screen_save_image_unable_to_save );
	}
}
