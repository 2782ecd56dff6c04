package dialog;

import android.app.Activity;
import android.view.View;

import res.ResString;

public final class DialogScreenQuit extends DialogScreenBase
{
	private boolean m_bUnlockScreenOnDismiss = true;
	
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
				m_hDialogManager.getGame().quit();
				break;
				
			default:
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	public DialogScreenQuit( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		createTitleAndText( hActivity, ResString.dialog_screen_quit_title ).setText( ResString.dialog_screen_quit_text );
		createButtonsNoYes( hActivity, m_hOnClick );
	}
	
	public void onShow( final boolean bUnlockScreenOnDismiss )
	{
		m_bUnlockScreenOnDismiss = bUnlockScreenOnDismiss;
	}
	
	@Override
	public boolean unlockScreenOnDismiss( )
	{
		return m_bUnlockScreenOnDismiss;
	}
}
