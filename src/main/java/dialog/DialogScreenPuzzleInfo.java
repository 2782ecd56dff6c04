package dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import res.ResString;

import view.ButtonContainer;

public final class DialogScreenPuzzleInfo extends DialogScreenBase
{
	private static final int BUTTON_ID_OK = 0;
	
	private final TextView m_tvInfo;
	
	private final View.OnClickListener m_hOnClick = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case BUTTON_ID_OK:
				m_hDialogManager.dismiss();
				break;
				
			default:
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	public DialogScreenPuzzleInfo( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		m_tvInfo = createTitleAndText( hActivity, ResString.dialog_screen_puzzle_info_title );
		
		// Create button container
		final ButtonContainer vgButtonContainer = new ButtonContainer( hActivity );
		vgButtonContainer.createButton( BUTTON_ID_OK, "btn_img_ok", m_hOnClick );
		addView( vgButtonContainer );
	}
	
	public void onShow( final String sPuzzleInfo )
	{
		m_tvInfo.setText( sPuzzleInfo );
	}
	
	@Override
	public void cleanUp( )
	{
		super.cleanUp( );
		m_tvInfo.setText( null );
	}
}
