package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import res.ResString;

import screen.ScreenPlayBase;

import view.ButtonContainer;

public final class DialogScreenPuzzleImageInfo extends DialogScreenBase
{
	private static final int BUTTON_ID_OK = 0;
	
	private final TextView m_tvInfo;
	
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
	
	public DialogScreenPuzzleImageInfo( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		m_tvInfo = createTitleAndText( hActivity, ResString.dialog_screen_puzzle_image_info_title );
		
		// Create button container
		final ButtonContainer vgButtonContainer = new ButtonContainer( hActivity );
		vgButtonContainer.createButton( BUTTON_ID_OK, "btn_img_ok", m_hOnClick );
		addView( vgButtonContainer );
	}
	
	public void onShow( final String sImageInfo, final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_tvInfo.setText( sImageInfo );
		m_hResultData = hResultData;
		m_hOnDismiss = hOnDismiss;
	}
}
