/*
 * Hosts the game's dialog screens in one full-screen Dialog window whose screens are built once
 * and reused. The root layout stacks a stretched background, a container holding the screens on
 * top of each other, and an ad container below them. Each public show method first hands its
 * arguments to the matching screen's onShow. performShow then hides every screen, makes that one
 * visible, calls check on the ad container and shows the window. m_hDialogScreenCurrent and
 * m_bScreenSwitchDismiss carry state from a show to its dismissal, where onStop reads them to
 * decide whether to unlock the game and clean up the closed screen.
 */
package dialog;

import ad.AdContainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import data.MyPuzzle;
import data.MyPuzzleImage;
import data.MyPuzzleList;

import game.IGame;

import java.util.ArrayList;
import java.util.List;

import res.Res;

import screen.ScreenPlayBase;

public final class DialogManager extends Dialog
{
	/**
	 * Screen last passed to performShow, which onStop consults after dismissal; while it is still
	 * null, onStop unlocks the game unconditionally.
	 */
	private DialogScreenBase m_hDialogScreenCurrent;
	/**
	 * All screens in the order they were added; performShow walks it to hide every one before
	 * revealing the current screen.
	 */
	private final List<DialogScreenBase> m_arrScreen = new ArrayList<DialogScreenBase>();
	/**
	 * Set by screenSwitchDismiss just before dismiss so the following onStop skips unlock and
	 * cleanup; onStop and performShow both clear it.
	 */
	private boolean m_bScreenSwitchDismiss = false;
	
	private final Activity m_hActivity;
	private final IGame m_hGame;
	
	// Screen objects
	private final DialogScreenQuit m_hDialogScreenQuit;
	private final DialogScreenLeavePuzzle m_hDialogScreenLeavePuzzle;
	private final DialogScreenPuzzleInfo m_hDialogScreenPuzzleInfo;
	private final DialogScreenPuzzleImageInfo m_hDialogScreenPuzzleImageInfo;
	private final DialogScreenReshuffle m_hDialogScreenReshuffle;
	private final DialogScreenResult m_hDialogScreenResult;
	private final DialogScreenPuzzleSolved m_hDialogScreenPuzzleSolved;
	private final DialogScreenHintColor m_hDialogScreenHintColor;
	private final DialogScreenMyPuzzleRemove m_hDialogScreenMyPuzzleRemove;
	private final DialogScreenMyPuzzleImageRemove m_hDialogScreenRemoveMyPuzzleImage;
	private final DialogScreenMyPuzzleAdd m_hDialogScreenMyPuzzleAdd;
	private final DialogScreenSaveImage m_hDialogScreenSaveImage;	
	
	/**
	 * Ad view owned by the root layout, kept here so performShow can call check on it before every
	 * show.
	 */
	private final AdContainer m_hAdContainer;
	
	public DialogManager( Activity hActivity, IGame hGame )
	{
		super( hActivity );
		m_hActivity = hActivity;
		m_hGame = hGame;
		
		// Neither the back key nor an outside touch can close the dialog, so closing is left to
		// explicit dismiss calls.
		setCancelable( false );
		// Must come before the content view is set below, since Android rejects window features
		// requested after content has been added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// Setup dialog content
		final DialogRootLayout hDialogRootLayout = new DialogRootLayout( hActivity );
		final ViewGroup vgScreenContainer = hDialogRootLayout.getScreenContainer();
		
		// Screens
		m_hDialogScreenQuit = new DialogScreenQuit( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenQuit );
		m_hDialogScreenLeavePuzzle = new DialogScreenLeavePuzzle( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenLeavePuzzle );
		m_hDialogScreenPuzzleInfo = new DialogScreenPuzzleInfo( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenPuzzleInfo );
		m_hDialogScreenPuzzleImageInfo = new DialogScreenPuzzleImageInfo( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenPuzzleImageInfo );
		m_hDialogScreenReshuffle = new DialogScreenReshuffle( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenReshuffle );
		m_hDialogScreenResult = new DialogScreenResult( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenResult );
		m_hDialogScreenPuzzleSolved = new DialogScreenPuzzleSolved( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenPuzzleSolved );
		m_hDialogScreenHintColor = new DialogScreenHintColor( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenHintColor );
		m_hDialogScreenMyPuzzleRemove = new DialogScreenMyPuzzleRemove( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenMyPuzzleRemove );
		m_hDialogScreenRemoveMyPuzzleImage = new DialogScreenMyPuzzleImageRemove( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenRemoveMyPuzzleImage );
		m_hDialogScreenMyPuzzleAdd = new DialogScreenMyPuzzleAdd( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenMyPuzzleAdd );
		m_hDialogScreenSaveImage = new DialogScreenSaveImage( hActivity, this );
		addScreen( vgScreenContainer, m_hDialogScreenSaveImage );
		
		// Dialog window settings
		final Window hWindow = getWindow( );
		// A transparent window background lets the root layout's own background image show instead
		// of the default dialog frame.
		hWindow.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		final WindowManager.LayoutParams hLayoutParams = hWindow.getAttributes( );
		// The fullscreen flag plus FILL_PARENT width and height make the dialog cover the whole
		// display rather than a centered box.
		hLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		hLayoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
		hLayoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
		hWindow.setAttributes( hLayoutParams );
		hWindow.setContentView( hDialogRootLayout );
		
		// Setup ad container
		m_hAdContainer = hDialogRootLayout.getAdContainer();
		// The ad key is read from the game's current puzzle, so hGame must already return a puzzle
		// when the manager is constructed.
		m_hAdContainer.setAdWhirlKey( hActivity, hGame.getPuzzle().getAdWhirlKey() );
	}
	
	/**
	 * Screens start invisible so none appears until performShow selects it; the list keeps them
	 * for that selection loop.
	 */
	private void addScreen( final ViewGroup vgScreenContainer, final DialogScreenBase hScreen )
	{
		hScreen.setVisibility( View.INVISIBLE );
		m_arrScreen.add( hScreen );
		vgScreenContainer.addView( hScreen );
	}
	
	/*************************************************************************************************
	 *************************************************************************************************
	 * Getters and setters
	 *************************************************************************************************
	 *************************************************************************************************/
	
	public IGame getGame( )
	{
		return m_hGame;
	}
	
	/*************************************************************************************************
	 *************************************************************************************************
	 * Screen switching
	 *************************************************************************************************
	 *************************************************************************************************/
	
	private void performShow( final DialogScreenBase hDialogScreenNew )
	{
		// Each show starts with the flag cleared, so closing this screen counts as an ordinary
		// dismissal unless screenSwitchDismiss is called again.
		m_bScreenSwitchDismiss = false;
		m_hAdContainer.check( m_hActivity );
		m_hDialogScreenCurrent = hDialogScreenNew;
		
		// Hide all screens, except the current one
		for( DialogScreenBase hDialogScreenLoop : m_arrScreen )
			hDialogScreenLoop.setVisibility( View.INVISIBLE );
		// The loop also hides the previously shown screen, leaving exactly one visible child in
		// the shared container.
		m_hDialogScreenCurrent.setVisibility( View.VISIBLE );
		
		show( );
	}
	
	/**
	 * Like the other show methods, onShow runs before performShow so the screen's content and
	 * callbacks are in place before it becomes visible.
	 */
	public void showQuit( final boolean bUnlockScreenOnDismiss )
	{
		m_hDialogScreenQuit.onShow( bUnlockScreenOnDismiss );
		performShow( m_hDialogScreenQuit );
	}
	
	public void showLeavePuzzle( int iScreenId )
	{
		m_hDialogScreenLeavePuzzle.onShow( iScreenId );
		performShow( m_hDialogScreenLeavePuzzle );
	}
	
	public void showHintColor( final DialogScreenHintColor.OnColorChangedListener hOnColorChanged )
	{
		m_hDialogScreenHintColor.onShow( hOnColorChanged );
		performShow( m_hDialogScreenHintColor );
	}
	
	public void showPuzzleInfo( final String sPuzzleInfo )
	{
		m_hDialogScreenPuzzleInfo.onShow( sPuzzleInfo );
		performShow( m_hDialogScreenPuzzleInfo );
	}
	
	public void showPuzzleImageInfo( final String sImageInfo, final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_hDialogScreenPuzzleImageInfo.onShow( sImageInfo, hResultData, hOnDismiss );
		performShow( m_hDialogScreenPuzzleImageInfo );
	}
	
	public void showReshuffle( final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_hDialogScreenReshuffle.onShow( hOnDialogClick );
		performShow( m_hDialogScreenReshuffle );
	}
	
	public void showPuzzleSolved( final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_hDialogScreenPuzzleSolved.onShow( hResultData, hOnDismiss );
		performShow( m_hDialogScreenPuzzleSolved );
	}
	
	public void showSaveImage( final String sPuzzleId, final int iImageIndex, final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_hDialogScreenSaveImage.onShow( sPuzzleId, iImageIndex, hResultData, hOnDismiss );
		performShow( m_hDialogScreenSaveImage );
	}
	
	public void showResult( final ScreenPlayBase.ResultData hResultData, final DialogInterface.OnDismissListener hOnDismiss )
	{
		m_hDialogScreenResult.onShow( hResultData, hOnDismiss );
		performShow( m_hDialogScreenResult );
	}
	
	public void showMyPuzzleRemove( final MyPuzzle hMyPuzzle, final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_hDialogScreenMyPuzzleRemove.onShow( hMyPuzzle, hOnDialogClick );
		performShow( m_hDialogScreenMyPuzzleRemove );
	}
	
	public void showMyPuzzleImageRemove( final MyPuzzleImage hMyPuzzleImage, final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_hDialogScreenRemoveMyPuzzleImage.onShow( hMyPuzzleImage, hOnDialogClick );
		performShow( m_hDialogScreenRemoveMyPuzzleImage );
	}
	
	public void showMyPuzzleAdd( final int iScreenIdSwitcher, final MyPuzzleList hMyPuzzleList, final MyPuzzle hMyPuzzle, final DialogInterface.OnClickListener hOnDialogClick )
	{
		m_hDialogScreenMyPuzzleAdd.onShow( iScreenIdSwitcher, hMyPuzzleList, hMyPuzzle, hOnDialogClick );
		performShow( m_hDialogScreenMyPuzzleAdd );
	}
	
	/**
	 * Only updates the icon on the add screen; it does not show the dialog, so it works whether or
	 * not that screen is on display.
	 */
	public void setMyPuzzleAddIcon( final Bitmap hMyPuzzleIcon )
	{
		m_hDialogScreenMyPuzzleAdd.setDialogScreenMyPuzzleAddIcon( hMyPuzzleIcon );
	}
	
	/**
	 * Closes the dialog while skipping the unlock and cleanup onStop would otherwise do; the
	 * isShowing check matters because dismissing a hidden dialog brings no onStop, which would
	 * leave the flag set.
	 */
	public void screenSwitchDismiss( )
	{
		if( isShowing() )
		{
			m_bScreenSwitchDismiss = true;
			dismiss( );
		}
	}
	
	/*************************************************************************************************
	 *************************************************************************************************
	 * Internal stuff
	 *************************************************************************************************
	 *************************************************************************************************/
	
	@Override
	protected void onStop( )
	{
		// Dialog.onStop runs when the window is dismissed; the branches below decide the side
		// effects of that dismissal.
		super.onStop( );

		// A switch dismissal only consumes its flag, with no unlock and no cleanup.
		if( m_bScreenSwitchDismiss )
		{
			m_bScreenSwitchDismiss = false;
		}
		else if( m_hDialogScreenCurrent == null )
		{
			// No screen has been shown yet, so there is none to ask or clean, and the game is
			// unlocked directly.
			m_hGame.unlockScreen( );
		}
		else
		{
			// The dismissed screen itself decides whether closing it unlocks the game.
			if( m_hDialogScreenCurrent.unlockScreenOnDismiss( ) )
				m_hGame.unlockScreen( );
			
			// Clean up the currently showing dialog screen
			// NOTE: A runnable is used here to ensure the cleanup is done after the dialog is dismissed
			final DialogScreenBase hDialogScreenDismissed = m_hDialogScreenCurrent;
			// The final local keeps the closed screen, because a new performShow may replace
			// m_hDialogScreenCurrent before the runnable runs.
			hDialogScreenDismissed.post( new Runnable()
				{
					public void run( )
					{
						hDialogScreenDismissed.cleanUp( );
					}
				} );
		}
	}
	
	/**
	 * Root view of the dialog: a stretched background image behind a vertical column whose
	 * weighted content area holds the stacked screens, with the ad container under it.
	 */
	private static final class DialogRootLayout extends RelativeLayout
	{
		private final ViewGroup m_vgScreenContainer;
		private final AdContainer m_hAdContainer;
		
		public DialogRootLayout( final Context hContext )
		{
			super( hContext );
	
			setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
			
			// Create and add background
			final ImageView ivBackground = new ImageView( hContext );
			ivBackground.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
			// The drawable is looked up by name through Res, and FIT_XY stretches it over the
			// whole dialog regardless of aspect ratio.
			ivBackground.setImageResource( Res.drawable( hContext, "background" ) );
			ivBackground.setScaleType( ImageView.ScaleType.FIT_XY );
			addView( ivBackground );
			
			// Dialog root container
			final LinearLayout vgContentRoot = new LinearLayout( hContext );
			vgContentRoot.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
			vgContentRoot.setOrientation( LinearLayout.VERTICAL );
			vgContentRoot.setGravity( Gravity.CENTER );
			addView( vgContentRoot );
			
			// Content container
			final FrameLayout vgContent = new FrameLayout( hContext );
			// Zero height with weight 1 gives the content area all the vertical space the ad
			// container leaves unused.
			vgContent.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f ) );
			vgContentRoot.addView( vgContent );
			
			// Screen container
			m_vgScreenContainer = new FrameLayout( hContext );
			m_vgScreenContainer.setLayoutParams( new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
			vgContent.addView( m_vgScreenContainer );
			
			// Ad container
			m_hAdContainer = new AdContainer( hContext );
			// Added after the content area, so it sits at the bottom of the column at its own
			// measured height.
			vgContentRoot.addView( m_hAdContainer );
		}
		
		public ViewGroup getScreenContainer( )
		{
			return m_vgScreenContainer;
		}
		
		public AdContainer getAdContainer( )
		{
			return m_hAdContainer;
		}
	}
}
