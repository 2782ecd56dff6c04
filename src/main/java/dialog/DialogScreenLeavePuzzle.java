package dialog;

import android.app.Activity;
import android.view.View;

import res.ResString;

public final class DialogScreenLeavePuzzle extends DialogScreenBase
{
	private int m_iScreenId;
	
	private final View.OnClickListener m_hOnClick = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case BUTTON_ID_NO:
				m_hDialogManager.dismiss();
				break;
				
			case BUTTON_ID_YES:
				// The screen switched to dismisses the dialog when it shows
				m_hDialogManager.getGame().switchScreen( m_iScreenId );
				break;
				
			default:
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	public DialogScreenLeavePuzzle( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_leave_puzzle_title ).setText( ResString.dialog_screen_leave_puzzle_text );
		createButtonsNoYes( hActivity, m_hOnClick );
	}
	
	public void onShow( final int iScreenId )
	{
		m_iScreenId = iScreenId;
	}
}
