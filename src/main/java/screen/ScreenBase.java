/*
 * Base view for game screens: a full-size, vertical, centered LinearLayout identified by an
 * integer id and tied to one IGame. Lifecycle hooks such as beforeShow, onShow, onHide and
 * onQuitRequest only update m_bIsCurrentScreen here, and subclasses extend them. The shared click
 * listener acts only while that flag is set and the game is unlocked. It then locks the game and
 * posts the view id through a Handler, so a subclass handles it in onClick(int) on a later
 * message. It also swaps a main and a "more" button bar using paired slide animations.
 */
package screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import game.IGame;

import java.util.List;

public abstract class ScreenBase extends LinearLayout
{
	// Screens Ids
	public static final int ID_INVALID = -1;
    /**
     * Screen ids are passed to m_hGame.switchScreen, as ScreenGameMode does, so each must stay
     * distinct; ID_INVALID (-1) lies outside the 1..13 range used by real screens.
     */
    public static final int ID_GAME_MODE = 1;
    public static final int ID_PUZZLE = 2;
    public static final int ID_PUZZLE_IMAGE = 3;
    public static final int ID_PLAY_PUZZLE_PROGRESS = 4;
    public static final int ID_PLAY_PUZZLE_CASUAL = 5;
    public static final int ID_PLAY_PUZZLE_HOT_SEAT = 6;
    public static final int ID_PLAY_MY_PUZZLE = 7;
    public static final int ID_SOLVED_ALL = 8;
    public static final int ID_MORE_PUZZLE_LIST = 9;
    public static final int ID_MY_PUZZLE_LIST = 10;
    public static final int ID_MY_PUZZLE = 11;
    public static final int ID_MY_PUZZLE_IMAGE_GRID_SIZE = 12;
    public static final int ID_PUZZLE_NOT_REGISTERED = 13;
    
    
    protected final int m_iScreenId;
    protected final Activity m_hActivity;
    protected final IGame m_hGame;
    protected final Handler m_hHandler;
    /**
     * A one-second fade-in that subclasses start on their content in onShow; it is not final, so a
     * subclass may replace it.
     */
    protected Animation m_hAnimIn;
    /**
     * Keeps the id given to beforeShow so a subclass can switch back to the screen it came from.
     */
    protected int m_iSwitchBackScreenId;
    
    /**
     * True from beforeShow until onHide or onQuitRequest; m_hOnClick ignores every click while it
     * is false.
     */
    protected boolean m_bIsCurrentScreen = false;
    
    private final static int SCREEN_ANIM_DURATION = 1000;
    private final static int BUTTON_CONTAINER_ANIM_DURATION = 250;
    
    /**
     * Both bars are set only by setButtonContainer; the show, hide and query methods dereference
     * them, so a subclass must call it before using any of them.
     */
    private View m_vgButtonContainer;
    private View m_vgButtonContainerMore;
    
    private Animation m_hAnimButtonContainerIn;
    private Animation m_hAnimButtonContainerOut;
    private Animation m_hAnimButtonContainerMoreIn;
    private Animation m_hAnimButtonContainerMoreOut;
    /**
     * Values are fractions of the view's own size (RELATIVE_TO_SELF): -1 is one full height above
     * its place and 1 one full height below. The main bar enters from above and leaves upward; the
     * more bar enters from below and leaves downward.
     */
    private final static float IN_FROM_X = 0;
    private final static float IN_TO_X = 0;
    private final static float IN_FROM_Y = -1;
    private final static float IN_TO_Y = 0;
    
    private final static float OUT_FROM_X = 0;
    private final static float OUT_TO_X = 0;
    private final static float OUT_FROM_Y = 0;
    private final static float OUT_TO_Y = -1;
    
    private final static float OUT_MORE_FROM_X = 0;
    private final static float OUT_MORE_TO_X = 0;
    private final static float OUT_MORE_FROM_Y = 0;
    private final static float OUT_MORE_TO_Y = 1;
    
    private final static float IN_MORE_FROM_X = 0;
    private final static float IN_MORE_TO_X = 0;
    private final static float IN_MORE_FROM_Y = 1;
    private final static float IN_MORE_TO_Y = 0;
    

    protected final View.OnClickListener m_hOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Dropping clicks while the game is locked stops a fast double tap from running two
			// actions; this listener does not release the lock.
			if (m_bIsCurrentScreen && !m_hGame.isScreenLocked())
			{
				m_hGame.lockScreen();
				// The view id travels as msg.what, so handling runs on a later message after the
				// touch dispatch returns, and each clickable view's id must be a case in the
				// subclass onClick.
				m_hHandlerOnClick.sendEmptyMessage(v.getId());
			}
		}
	};

	/**
	 * A Handler made with no Looper argument binds to the looper of the thread that constructs the
	 * screen.
	 */
	private final Handler m_hHandlerOnClick = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			ScreenBase.this.onClick(msg.what);
		}
	};
	
	private final Animation.AnimationListener m_hAnimListenerButtonContainerMoreIn = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Visibility is set only here at the end, so during the 250 ms slide
			// isButtonContainerMoreVisible still returns false.
			m_vgButtonContainerMore.setVisibility(View.VISIBLE);
		}
	};
	
	private final Animation.AnimationListener m_hAnimListenerButtonContainerMoreOut = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			m_vgButtonContainerMore.setVisibility(View.INVISIBLE);
		}
	};
	
	private final Animation.AnimationListener m_hAnimListenerButtonContainerOut = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Hides the main bar once it has slid up out of view, so it stays hidden instead of
			// snapping back.
			m_vgButtonContainer.setVisibility(View.INVISIBLE);
		}
	};
	
	private final Animation.AnimationListener m_hAnimListenerButtonContainerIn = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			m_vgButtonContainer.setVisibility(View.VISIBLE);
		}
	};
	

	public ScreenBase(int iScreenId, Activity hActivity, IGame hGame)
	{
		super(hActivity);
		
		m_iScreenId = iScreenId;
		m_hActivity = hActivity;
		m_hGame = hGame;
		// Cached once; subclasses use m_hHandler to post to the game's handler rather than the
		// click handler below.
		m_hHandler = m_hGame.getHandler();
		
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		
		// Fades alpha from 0 to 1 over SCREEN_ANIM_DURATION (1000 ms), starting fast and slowing
		// near the end.
		m_hAnimIn = new AlphaAnimation(0, 1);
		m_hAnimIn.setDuration(SCREEN_ANIM_DURATION);
		m_hAnimIn.setInterpolator(hActivity, android.R.anim.decelerate_interpolator);
		
		createButtonContainerAnim(hActivity);
	}
	
	
	/**
	 * Marks the screen current and stores the return target; bReset and hData are ignored at this
	 * level and the result here is always true.
	 */
	public boolean beforeShow(int iSwitchBackScreenId, boolean bReset, Object hData)
	{
		m_bIsCurrentScreen = true;
		m_iSwitchBackScreenId = iSwitchBackScreenId;
		return true;
	}
	
	public void onShow()
	{
	}
	
	public void onHide()
	{
		m_bIsCurrentScreen = false;
	}
	
	public int getId() {
		return m_iScreenId;
	}
	
	public void onAfterHide()
	{
	}
	
	public void onQuitRequest()
	{
		// Clears the flag like onHide, so no click is acted on once a quit is requested.
		m_bIsCurrentScreen = false;
	}
	
	public void onActivityPause()
	{
	}
	
	public void onActivityResume()
	{
	}
	
	protected void onClick(int iViewId)
	{
	}
	
	/**
	 * Overrides ViewGroup.dispatchKeyEvent without calling super, so key events reaching this view
	 * are not passed on to its focused children; false reports them as unhandled.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return false;
	}
	
	public void onActivityResult(int iRequestCode, int iResultCode, Intent hData)
    {
    }
	
	/**
	 * Builds four 250 ms decelerating slides; each listener applies the final visibility when its
	 * animation ends, because a translate animation alone does not change the view's visibility.
	 */
	private void createButtonContainerAnim(Context hContext)
	{
		m_hAnimButtonContainerMoreIn = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, IN_MORE_FROM_X,
				TranslateAnimation.RELATIVE_TO_SELF, IN_MORE_TO_X,
				TranslateAnimation.RELATIVE_TO_SELF, IN_MORE_FROM_Y,
				TranslateAnimation.RELATIVE_TO_SELF, IN_MORE_TO_Y
		);
		m_hAnimButtonContainerMoreIn.setDuration(BUTTON_CONTAINER_ANIM_DURATION);
		m_hAnimButtonContainerMoreIn.setAnimationListener(m_hAnimListenerButtonContainerMoreIn);
		m_hAnimButtonContainerMoreIn.setInterpolator(hContext, android.R.anim.decelerate_interpolator);
		
		m_hAnimButtonContainerMoreOut = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, OUT_MORE_FROM_X,
				TranslateAnimation.RELATIVE_TO_SELF, OUT_MORE_TO_X,
				TranslateAnimation.RELATIVE_TO_SELF, OUT_MORE_FROM_Y,
				TranslateAnimation.RELATIVE_TO_SELF, OUT_MORE_TO_Y
		);
		m_hAnimButtonContainerMoreOut.setDuration(BUTTON_CONTAINER_ANIM_DURATION);
		m_hAnimButtonContainerMoreOut.setAnimationListener(m_hAnimListenerButtonContainerMoreOut);
		m_hAnimButtonContainerMoreOut.setInterpolator(hContext, android.R.anim.decelerate_interpolator);
		
		m_hAnimButtonContainerOut = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, OUT_FROM_X,
				TranslateAnimation.RELATIVE_TO_SELF, OUT_TO_X,
				TranslateAnimation.RELATIVE_TO_SELF, OUT_FROM_Y,
				TranslateAnimation.RELATIVE_TO_SELF, OUT_TO_Y
		);
		m_hAnimButtonContainerOut.setDuration(BUTTON_CONTAINER_ANIM_DURATION);
		m_hAnimButtonContainerOut.setAnimationListener(m_hAnimListenerButtonContainerOut);
		m_hAnimButtonContainerOut.setInterpolator(hContext, android.R.anim.decelerate_interpolator);
		
		m_hAnimButtonContainerIn = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, IN_FROM_X,
				TranslateAnimation.RELATIVE_TO_SELF, IN_TO_X,
				TranslateAnimation.RELATIVE_TO_SELF, IN_FROM_Y,
				TranslateAnimation.RELATIVE_TO_SELF, IN_TO_Y
		);
		m_hAnimButtonContainerIn.setDuration(BUTTON_CONTAINER_ANIM_DURATION);
		m_hAnimButtonContainerIn.setAnimationListener(m_hAnimListenerButtonContainerIn);
		m_hAnimButtonContainerIn.setInterpolator(hContext, android.R.anim.decelerate_interpolator);
	}
	
	protected void setButtonContainer(View vgButtonContainer, View vgButtonContainerMore)
	{
		m_vgButtonContainer = vgButtonContainer;
		m_vgButtonContainerMore = vgButtonContainerMore;
		
		// If a subclass left both bars visible, the more bar is hidden so only one bar shows at a
		// time.
		if ((vgButtonContainer.getVisibility() == View.VISIBLE) && (vgButtonContainerMore.getVisibility() == View.VISIBLE))
		{
			vgButtonContainerMore.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void showButtonContainerMore()
	{
		// Already visible means nothing to do. Otherwise the more bar slides up from below while
		// the main bar slides out upward at the same time.
		if (m_vgButtonContainerMore.getVisibility() != View.VISIBLE)
		{
			m_vgButtonContainerMore.startAnimation(m_hAnimButtonContainerMoreIn);
			m_vgButtonContainer.startAnimation(m_hAnimButtonContainerOut);
		}
	}
	
	protected boolean isButtonContainerMoreVisible()
	{
		return (m_vgButtonContainerMore.getVisibility() == View.VISIBLE);
	}
	
	protected void hideButtonContainerMore(boolean bAnimated)
	{
		// Acts only while the more bar is visible. Animated mode runs the reverse slides;
		// otherwise both visibilities switch at once, with no listener involved.
		if (m_vgButtonContainerMore.getVisibility() == View.VISIBLE)
		{
			if (bAnimated)
			{
				m_vgButtonContainer.startAnimation(m_hAnimButtonContainerIn);
				m_vgButtonContainerMore.startAnimation(m_hAnimButtonContainerMoreOut);
			}
			else
			{
				m_vgButtonContainer.setVisibility(View.VISIBLE);
				m_vgButtonContainerMore.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	/**
	 * MATCH_DEFAULT_ONLY limits matches to activities declaring CATEGORY_DEFAULT, those that
	 * startActivity could pick; an empty list gives false.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent)
	{
	   final PackageManager packageManager = context.getPackageManager();
	   List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	   return resolveInfo.size() > 0;
	}
}
