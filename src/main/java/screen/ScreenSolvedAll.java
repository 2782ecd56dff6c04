/*
 * Builds a summary screen that adds up the best moves and best times stored for every image of the
 * current puzzle and shows the two totals with a score derived from them. The title, an
 * introductory text and three empty stat lines are created once in the constructor through the
 * shared getTextView styling. beforeShow recomputes the totals from m_hPuzzle each time the screen
 * is about to appear and writes them into those lines. calculateTotalScore turns the image count,
 * total time and total moves into the score, and onClick dispatches the Back and Next buttons by
 * view id.
 */
package screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import data.PuzzleImage;

import game.IGame;

import java.util.List;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class ScreenSolvedAll extends ScreenPuzzleBase {

	/**
	 * Starting value of the score, from which the average time in milliseconds and the move count
	 * are subtracted.
	 */
	private final static int MAX_SCORE = 3000000;

	private final static int BUTTON_ID_BACK = 0;
	private final static int BUTTON_ID_NEXT = 1;

	private final LinearLayout m_vgContent;

	private final TextView m_tvTotalMoves;
	private final TextView m_tvTotalTime;
	private final TextView m_tvTotalScore;

	public ScreenSolvedAll(Activity hActivity, IGame hGame) {
		super(ID_SOLVED_ALL, hActivity, hGame);

		DisplayMetrics hMetrics = getResources().getDisplayMetrics();

		/*
		 * Title
		 */
		TitleView hTitle = new TitleView(hActivity, hMetrics);
		hTitle.setTitle(ResString.screen_solved_all_title);
		addView(hTitle);

		/*
		 * Content
		 */
		m_vgContent = new LinearLayout(hActivity);
		m_vgContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		m_vgContent.setOrientation(LinearLayout.VERTICAL);
		m_vgContent.setGravity(Gravity.CENTER);
		addView(m_vgContent);

		TextView tvText = getTextView(hActivity, hMetrics, 25, 1f, 20);
		tvText.setText(ResString.screen_solved_all_text);
		m_vgContent.addView(tvText);

		m_tvTotalMoves = getTextView(hActivity, hMetrics, 20, 0.5f, 5);
		m_vgContent.addView(m_tvTotalMoves);

		m_tvTotalTime = getTextView(hActivity, hMetrics, 20, 0.5f, 5);
		m_vgContent.addView(m_tvTotalTime);

		m_tvTotalScore = getTextView(hActivity, hMetrics, 20, 0.5f, 5);
		m_vgContent.addView(m_tvTotalScore);

		/*
		 * Button Container
		 */
		ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
		vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
		vgButtonContainer.createButton(BUTTON_ID_NEXT, "btn_img_next", m_hOnClick);
		addView(vgButtonContainer);
	}

	/**
	 * Shared styling for the screen's text lines: white bold centered text sized in dip, a black
	 * shadow of the given radius, and equal padding on every side converted from dip.
	 */
	private TextView getTextView(Context hContext, DisplayMetrics hMetrics, int iTextSize, float fShadowRadius,
			int iPadding) {
		TextView tvText = new TextView(hContext);
		tvText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tvText.setGravity(Gravity.CENTER);
		tvText.setTextColor(Color.WHITE);
		tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iTextSize);
		tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tvText.setShadowLayer(fShadowRadius, 0f, 0f, Color.BLACK);
		int iDipPadding = ResDimens.getDip(hMetrics, iPadding);
		tvText.setPadding(iDipPadding, iDipPadding, iDipPadding, iDipPadding);
		return tvText;
	}

	@Override
	public boolean beforeShow(int iComeFromScreenId, boolean bReset, Object hData) {
		super.beforeShow(iComeFromScreenId, bReset, hData);

		/*
		 * Calculate total moves & time
		 */
		int iTotalMoves = 0;
		// Totals start at zero, so an empty image list leaves both at zero and calculateTotalScore
		// then returns 0.
		long lTotalTimeInMs = 0;

		List<PuzzleImage> arrImageData = m_hPuzzle.getPuzzleImage();
		PuzzleImage hImageData;
		int iBestMoves;
		long lBestTimeInMs;
		int iTotalMovesNew;
		long lTotalTimeInMsNew;
		for (int i = 0; i < arrImageData.size(); i++) {
			hImageData = arrImageData.get(i);

			/*
			 * Moves
			 */
			iBestMoves = hImageData.getBestMoves();
			iTotalMovesNew = iTotalMoves + iBestMoves;
			if (iTotalMovesNew - iBestMoves == iTotalMoves) {
				iTotalMoves = iTotalMovesNew;
			} else {
				iTotalMoves = Integer.MAX_VALUE - 1;
			}

			/*
			 * Time
			 */
			lBestTimeInMs = hImageData.getBestTimeInMs();
			lTotalTimeInMsNew = lTotalTimeInMs + lBestTimeInMs;
			if (lTotalTimeInMsNew - lBestTimeInMs == lTotalTimeInMs) {
				lTotalTimeInMs = lTotalTimeInMsNew;
			} else {
				lTotalTimeInMs = Long.MAX_VALUE - 1;
			}
		}

		/*
		 * Display total moves & time
		 */
		m_tvTotalMoves.setText(ResString.screen_solved_all_label_total_moves + ": " + iTotalMoves);
		// Time is kept in milliseconds and shown in seconds with three decimals, e.g. 61234 ms
		// gives 61.234 s; String.format uses the default locale, so the decimal separator can
		// differ.
		m_tvTotalTime.setText(ResString.screen_solved_all_label_total_time + String.format(": %.3f s", lTotalTimeInMs / 1000f));

		int iTotalScore = calculateTotalScore(m_hPuzzle.getImageCount(), lTotalTimeInMs, iTotalMoves);
		m_tvTotalScore.setText(ResString.screen_solved_all_label_total_score + ": " + iTotalScore);

		return true;
	}

	@Override
	public void onShow() {
		super.onShow();

		// Only the content block animates in; the title and the buttons appear without it.
		m_vgContent.startAnimation(m_hAnimIn);
	}

	private int calculateTotalScore(int iImageCount, long lTotalTimeInMS, int iTotalMoves) {
		int iResult = 0;
		// A zero or negative count, time or move total gives 0, which also keeps the division
		// below from seeing a zero image count.
		if (iImageCount <= 0 || lTotalTimeInMS <= 0 || iTotalMoves <= 0) {
			iResult = 0;
		} else {
			// Example: 10 images, 600000 ms in total and 1500 moves give an average of 60000 ms
			// and a score of 3000000 - 60000 - 1500 = 2938500; results at or below zero are
			// clamped to 0.
			int iAverageTime = (int) (lTotalTimeInMS / iImageCount);
			int iTotalScoreImageCountDependent = MAX_SCORE - iAverageTime - iTotalMoves;
			iResult = iTotalScoreImageCountDependent <= 0 ? 0 : iTotalScoreImageCountDependent;
		}
		return iResult;
	}

	@Override
	protected void onClick(int iViewId) {
		super.onClick(iViewId);

		switch (iViewId) {
		case BUTTON_ID_BACK: {
			/*
			 * Back
			 */
			m_hGame.switchScreen(ID_PUZZLE_IMAGE);
		}
			break;

		case BUTTON_ID_NEXT: {
			/*
			 * Next
			 */
			m_hPuzzle.setPuzzleImageNext();
			// Next advances the puzzle's selected image before switching to the progress screen,
			// passing false where the image screen passes true.
			m_hGame.switchScreen(ID_PLAY_PUZZLE_PROGRESS, false);
		}
			break;

		default:
			throw new RuntimeException("Invalid view id");
		}
	}

}
