/*
 * Dialog screen that either creates a user puzzle or edits an existing one, from a name field and
 * a tappable icon. onShow must run before each display, because it sets the list, the puzzle to
 * edit (null to create), the request code and the result listener, and the OK handler reads all of
 * them. Tapping the icon opens the gallery with that request code. setDialogScreenMyPuzzleAddIcon
 * then takes the chosen bitmap and brings the dialog back. OK does nothing until the name and icon
 * are set. It then adds or updates the puzzle, dismisses the dialog and reports BUTTON_POSITIVE to
 * the listener.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import data.MyPuzzle;
import data.MyPuzzleList;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class DialogScreenMyPuzzleAdd extends DialogScreenBase
{
	/**
	 * These are the view ids given to createButton. onClick switches on them, and any other id
	 * throws.
	 */
	private static final int BUTTON_ID_CANCEL = 0;
	private static final int BUTTON_ID_OK = 1;
	/**
	 * The LengthFilter built from this drops typed or pasted characters beyond the twentieth.
	 */
	private static final int MAX_NAME_LENGTH = 20;
	
	private final Activity m_hActivity;
	private final TitleView m_hTitle;
	private final EditText m_etName;
	private final ImageView m_ivIcon;
	
	/**
	 * These are set by onShow. m_hIcon is only the pending icon: it reaches the puzzle when OK is
	 * pressed.
	 */
	private int m_iScreenIdSwitcher;
	private MyPuzzleList m_hMyPuzzleList;
	private MyPuzzle m_hMyPuzzle;
	private Bitmap m_hIcon;
	private DialogInterface.OnClickListener m_hOnDialogClick;
	
	private final View.OnClickListener m_hOnClick = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			switch( v.getId() )
			{
			case BUTTON_ID_CANCEL:
				m_hDialogManager.dismiss();
				break;
				
			case BUTTON_ID_OK:
				// A puzzle needs a name and an icon
				final String sName = m_etName.getText().toString().trim();
				// Because of the trim, a name of only spaces counts as empty. The click is then
				// ignored and the dialog stays open, and the same happens while no icon has been
				// chosen.
				if( TextUtils.isEmpty( sName ) || m_hIcon == null )
					break;
				
				if( m_hMyPuzzle == null )
				{
					// A new puzzle goes into the list. An edited one is written back with saveToSD
					// after its name and icon change.
					m_hMyPuzzleList.add( new MyPuzzle( sName, m_hIcon ) );
				}
				else
				{
					m_hMyPuzzle.setName( sName );
					m_hMyPuzzle.setIcon( m_hIcon );
					m_hMyPuzzle.saveToSD();
				}
				
				// The dialog is dismissed before the listener is told, and the dialog manager
				// itself is passed as the DialogInterface.
				m_hDialogManager.dismiss();
				m_hOnDialogClick.onClick( m_hDialogManager, DialogInterface.BUTTON_POSITIVE );
				break;
				
			default:
				throw new RuntimeException( "Invalid view id" );
			}
		}
	};
	
	private final View.OnClickListener m_hOnIconClick = new View.OnClickListener()
	{
		public void onClick( View v )
		{
			// Pick the icon from the gallery, the screen with the given id gets the result
			final Intent hIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
			// The request code is the id given in onShow, so the gallery result comes back to
			// onActivityResult under that code.
			m_hActivity.startActivityForResult( hIntent, m_iScreenIdSwitcher );
		}
	};
	
	public DialogScreenMyPuzzleAdd( final Activity hActivity, final DialogManager hDialogManager )
	{
		super( hActivity, hDialogManager );
		m_hActivity = hActivity;
		
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		
		// Create title
		m_hTitle = new TitleView( hActivity, hMetrics );
		addView( m_hTitle );
		
		// Create content
		final LinearLayout vgContentContainer = new LinearLayout( hActivity );
		// A height of 0 with weight 1 makes the content take all the space left between the title
		// and the buttons.
		vgContentContainer.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f ) );
		vgContentContainer.setOrientation( LinearLayout.VERTICAL );
		vgContentContainer.setGravity( Gravity.CENTER );
		final int iDip20 = ResDimens.getDip( hMetrics, 20 );
		vgContentContainer.setPadding( iDip20, 0, iDip20, 0 );
		addView( vgContentContainer );
		
		final TextView tvText = new TextView( hActivity );
		tvText.setGravity( Gravity.CENTER );
		tvText.setTextColor( Color.WHITE );
		tvText.setText( ResString.dialog_screen_my_puzzle_add_text );
		vgContentContainer.addView( tvText );
		
		m_etName = new EditText( hActivity );
		m_etName.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
		m_etName.setSingleLine( true );
		m_etName.setFilters( new InputFilter[] { new InputFilter.LengthFilter( MAX_NAME_LENGTH ) } );
		m_etName.setHint( ResString.dialog_screen_my_puzzle_add_name_hint );
		vgContentContainer.addView( m_etName );
		
		// The icon is a 72 dip square. Its black background marks the slot while no bitmap is set.
		final int iDipIconSize = ResDimens.getDip( hMetrics, 72 );
		m_ivIcon = new ImageView( hActivity );
		m_ivIcon.setLayoutParams( new LinearLayout.LayoutParams( iDipIconSize, iDipIconSize ) );
		m_ivIcon.setBackgroundColor( Color.BLACK );
		m_ivIcon.setOnClickListener( m_hOnIconClick );
		vgContentContainer.addView( m_ivIcon );
		
		// Create button container
		final ButtonContainer vgButtonContainer = new ButtonContainer( hActivity );
		vgButtonContainer.createButton( BUTTON_ID_CANCEL, "btn_img_cancel", m_hOnClick );
		vgButtonContainer.createButton( BUTTON_ID_OK, "btn_img_ok", m_hOnClick );
		addView( vgButtonContainer );
	}
	
	public void onShow( final int iScreenIdSwitcher, final MyPuzzleList hMyPuzzleList, final MyPuzzle hMyPuzzle, final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_iScreenIdSwitcher = iScreenIdSwitcher;
		m_hMyPuzzleList = hMyPuzzleList;
		m_hMyPuzzle = hMyPuzzle;
		m_hOnDialogClick = hOnDialogClick;
		
		if( hMyPuzzle == null )
		{
			m_hTitle.setTitle( ResString.dialog_screen_my_puzzle_add_title );
			// Passing null clears any name left over from the previous time the dialog was shown.
			m_etName.setText( null );
			m_hIcon = null;
		}
		else
		{
			m_hTitle.setTitle( ResString.dialog_screen_my_puzzle_add_title_edit );
			m_etName.setText( hMyPuzzle.getName() );
			// Edit mode starts from the puzzle's current icon, so pressing OK without picking a
			// new one keeps it.
			m_hIcon = hMyPuzzle.getIcon();
		}
		// In create mode the bitmap is null, which clears the previously shown image.
		m_ivIcon.setImageBitmap( m_hIcon );
	}
	
	public void setDialogScreenMyPuzzleAddIcon( final Bitmap hIcon )
	{
		m_hIcon = hIcon;
		m_ivIcon.setImageBitmap( hIcon );
		
		// The screen dismisses the dialog when the gallery pauses the activity: show it again
		if( !m_hDialogManager.isShowing() )
			m_hDialogManager.show();
	}
}
