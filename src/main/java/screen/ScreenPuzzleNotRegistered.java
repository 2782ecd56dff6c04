/*
 * Fixed screen that tells the user this puzzle is blocked because it is unregistered, with a
 * single Back button that leads to the more-puzzles list rather than to the puzzle.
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

public final class ScreenPuzzleNotRegistered extends ScreenBase
{
	private final static int BUTTON_ID_BACK = 0;
	
	private final TextView m_tvText;
	
	public ScreenPuzzleNotRegistered(Activity hActivity, IGame hGame)
	{
		super(ID_PUZZLE_NOT_REGISTERED, hActivity, hGame);
		
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		
		/*
		 * Title
		 */
		final TitleView hTitle = new TitleView(hActivity, hMetrics);
		hTitle.setTitle(ResString.screen_puzzle_not_registered_title);
		addView(hTitle);
		
		/*
		 * Content
		 */
		m_tvText = new TextView(hActivity);
		// A height of 0 with weight 1 makes the centered text fill the space between the title and
		// the button row.
		m_tvText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		m_tvText.setGravity(Gravity.CENTER);
		m_tvText.setTextColor(Color.WHITE);
		m_tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		m_tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		m_tvText.setShadowLayer(0.5f, 0f, 0f, Color.BLACK);
		final int iDip20 = ResDimens.getDip(hMetrics, 20);
		m_tvText.setPadding(iDip20, iDip20, iDip20, iDip20);
		m_tvText.setText(ResString.screen_puzzle_not_registered_text);
		addView(m_tvText);
		
		/*
		 * Button Container
		 */
		final ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
		vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
		addView(vgButtonContainer);
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		
		// Only the message animates in.
		m_tvText.startAnimation(m_hAnimIn);
	}
	
	@Override
	protected void onClick(int iViewId)
	{
		super.onClick(iViewId);
		
		switch (iViewId)
		{
			case BUTTON_ID_BACK:
				// Back leads to the more-puzzles list.
				m_hGame.switchScreen(ID_MORE_PUZZLE_LIST);
				break;
				
			default:
				// Back is the only button, so any other id throws.
				throw new RuntimeException("Invalid view id");
		}
	}
}
