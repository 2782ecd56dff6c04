/*
 * Screen that offers a choice of play mode: a title, a centered column of two tappable labels, and
 * a bar holding a back button. The first label shows the current puzzle's name, refreshed in
 * beforeShow, and leads to ID_PUZZLE. The second starts casual play, and back returns to the
 * more-puzzles list. Taps arrive in onClick through ScreenBase's locked, deferred listener, keyed
 * by the ids below.
 */
package screen;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import game.IGame;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class ScreenGameMode extends ScreenBase
{
	/**
	 * These values serve both as view ids and as onClick switch keys, so they must differ from
	 * each other.
	 */
	private final static int BUTTON_ID_BACK = 0;
	private final static int BUTTON_ID_PROGRESS = 1;
	private final static int BUTTON_ID_CASUAL = 2;
	
	private final LinearLayout m_vgContent;
	private final TextView m_tvProgress;
	
	public ScreenGameMode(Activity hActivity, IGame hGame)
	{
		super(ID_GAME_MODE, hActivity, hGame);
		
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		
		/*
		 * Title
		 */
		final TitleView hTitle = new TitleView(hActivity, hMetrics);
		hTitle.setTitle(ResString.screen_game_mode_title);
		addView(hTitle);
		
		/*
		 * Content: one entry a mode
		 */
		m_vgContent = new LinearLayout(hActivity);
		// Height 0 with weight 1 lets the mode column take all the height left after the title and
		// the button bar.
		m_vgContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		m_vgContent.setOrientation(LinearLayout.VERTICAL);
		m_vgContent.setGravity(Gravity.CENTER);
		addView(m_vgContent);
		
		// Only the progress label is kept, because its text changes on every show; the casual
		// label's text is set once.
		m_tvProgress = createModeView(hActivity, hMetrics, BUTTON_ID_PROGRESS);
		createModeView(hActivity, hMetrics, BUTTON_ID_CASUAL).setText(ResString.screen_puzzle_casual_label);
		
		/*
		 * Button Container
		 */
		final ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
		vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
		addView(vgButtonContainer);
	}
	
	private TextView createModeView(Activity hActivity, DisplayMetrics hMetrics, int iViewId)
	{
		final TextView tvMode = new TextView(hActivity);
		tvMode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tvMode.setGravity(Gravity.CENTER);
		tvMode.setTextColor(Color.WHITE);
		tvMode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		tvMode.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tvMode.setShadowLayer(1f, 0f, 0f, Color.BLACK);
		// The 20 dip padding is converted to pixels with the display metrics and enlarges the
		// touch area on every side.
		final int iDip20 = ResDimens.getDip(hMetrics, 20);
		tvMode.setPadding(iDip20, iDip20, iDip20, iDip20);
		tvMode.setId(iViewId);
		tvMode.setOnClickListener(m_hOnClick);
		m_vgContent.addView(tvMode);
		return tvMode;
	}
	
	@Override
	public boolean beforeShow(int iSwitchBackScreenId, boolean bReset, Object hData)
	{
		super.beforeShow(iSwitchBackScreenId, bReset, hData);
		
		// The progress game is the puzzle's level list
		m_tvProgress.setText(m_hGame.getPuzzle().getName());
		
		return true;
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		
		m_vgContent.startAnimation(m_hAnimIn);
	}
	
	@Override
	protected void onClick(int iViewId)
	{
		super.onClick(iViewId);
		
		switch (iViewId)
		{
			case BUTTON_ID_BACK:
				m_hGame.switchScreen(ID_MORE_PUZZLE_LIST);
				break;
				
			case BUTTON_ID_PROGRESS:
				m_hGame.switchScreen(ID_PUZZLE);
				break;
				
			case BUTTON_ID_CASUAL:
				// Casual play is the only choice that passes the extra true argument to
				// switchScreen.
				m_hGame.switchScreen(ID_PLAY_PUZZLE_CASUAL, true);
				break;
				
			default:
				// Any id not listed throws, so a new clickable view that uses m_hOnClick needs its
				// own case here.
				throw new RuntimeException("Invalid view id");
		}
	}
}
