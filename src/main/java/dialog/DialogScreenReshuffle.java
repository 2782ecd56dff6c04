package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import res.ResString;

public final class DialogScreenReshuffle extends DialogScreenBase
{
	private DialogInterface.OnClickListener m_hOnDialogClick;
	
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
				m_hDialogManager.dismiss();
				m_hOnDialogClick.onClick( m_hDialogManager, DialogInterface.BUTTON_POSITIVE );
				break;
				
			default:
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	public DialogScreenReshuffle( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_shuffle_title ).setText( ResString.dialog_screen_shuffle_text );
		createButtonsNoYes( hActivity, m_hOnClick );
	}
	
	public void onShow( final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_hOnDialogClick = hOnDialogClick;
	}
}
