/*
 * Shows the solved puzzle image with save, info and next buttons, using its own listener in place
 * of the plain answer buttons. onShow must run before any click, since it stores the result data
 * and dismiss listener that every button passes on: save and info open their own dialogs with that
 * data so those can return here, and next moves on to the result dialog. onShow also enables save
 * only when the result has a puzzle id, and info only when the image info text is non-empty.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import screen.ScreenPlayBase;

import view.ButtonContainer;
import view.CustomButton;
import view.TitleView;

public final class DialogScreenPuzzleSolved extends DialogScreenBase
{
	/**
	 * Ids local to this screen's listener; they overlap the base yes and no ids, which does not
	 * matter because these buttons never reach onAnswer.
	 */
	private static final int BUTTON_ID_SAVE = 0;
	private static final int BUTTON_ID_INFO = 1;
	private static final int BUTTON_ID_NEXT = 2;
	
	private final ImageView m_ivImage;
	private final CustomButton m_btnSave;
	private final CustomButton m_btnInfo;
	
	private ScreenPlayBase.ResultData m_hResultData;
	private DialogInterface.OnDismissListener m_hOnDismiss;
	
	private final View.OnClickListener m_hOnClick = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case BUTTON_ID_SAVE:
				m_hDialogManager.showSaveImage( m_hResultData.sPuzzleId, m_hResultData.iImageIndex, m_hResultData, m_hOnDismiss );
				break;
				
			case BUTTON_ID_INFO:
				m_hDialogManager.showPuzzleImageInfo( m_hResultData.sPuzzleImageInfo, m_hResultData, m_hOnDismiss );
				break;
				
			case BUTTON_ID_NEXT:
				m_hDialogManager.showResult( m_hResultData, m_hOnDismiss );
				break;
				
			default:
				// Only the three ids above are ever assigned to buttons here.
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	public DialogScreenPuzzleSolved( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		
		// Create title
		addView( new TitleView( hActivity, hMetrics ) );
		
		// Create image
		final LinearLayout vgContentContainer = new LinearLayout( hActivity );
		// Weight 1 with zero height lets the image area take the height left between the title and
		// the buttons.
		vgContentContainer.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f ) );
		vgContentContainer.setGravity( Gravity.CENTER );
		addView( vgContentContainer );
		
		m_ivImage = new ImageView( hActivity );
		m_ivImage.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
		m_ivImage.setBackgroundColor( Color.BLACK );
		vgContentContainer.addView( m_ivImage );
		
		// Create button container
		final ButtonContainer vgButtonContainer = new ButtonContainer( hActivity );
		m_btnSave = vgButtonContainer.createButton( BUTTON_ID_SAVE, "btn_img_save", m_hOnClick );
		m_btnInfo = vgButtonContainer.createButton( BUTTON_ID_INFO, "btn_img_info", m_hOnClick );
		vgButtonContainer.createButton( BUTTON_ID_NEXT, "btn_img_next", m_hOnClick );
		addView( vgButtonContainer );
	}
	
	public void onShow( final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_hResultData = hResultData;
		m_hOnDismiss = hOnDismiss;
		
		m_ivImage.setImageBitmap( hResultData.hImage );
		
		// No puzzle image to save or describe for My Puzzle
		m_btnSave.setEnabled( hResultData.sPuzzleId != null );
		m_btnInfo.setEnabled( !TextUtils.isEmpty( hResultData.sPuzzleImageInfo ) );
	}
	
	@Override
	public boolean unlockScreenOnDismiss( )
	{
		// Answers false where the base answers true.
		return false;
	}
	
	@Override
	public void cleanUp( )
	{
		super.cleanUp( );
		// Drops the image view's reference to the result bitmap.
		m_ivImage.setImageBitmap( null );
	}
}
