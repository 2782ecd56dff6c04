/*
 * Builds a screen for the currently selected image of a puzzle. It shows a square white-framed
 * area under a title and above a row of Back, Save, Info and Next buttons. The area holds either
 * the image, when solved, or a black panel with an unsolved message. The views are built once in
 * the constructor, and beforeShow reads the selected image from m_hPuzzle each time the screen is
 * about to appear to fill the title, the panel and the enabled state of Save and Info. Button
 * clicks and clicks on the image area all arrive in onClick by view id, which either switches
 * screens or opens a dialog through the game's dialog manager.
 */
package screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.PuzzleImage;

import dialog.DialogManager;

import game.IGame;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class ScreenPuzzleImage extends ScreenPuzzleBase {

	/**
	 * Ids passed with each button and matched by onClick's switch; an id with no case there makes
	 * onClick throw.
	 */
	private final static int BUTTON_ID_BACK = 0;
	private final static int BUTTON_ID_SAVE = 1;
	private final static int BUTTON_ID_INFO = 2;
	private final static int BUTTON_ID_NEXT = 3;

	private final DialogManager m_hDialogManager;

	private final TitleView m_hTitle;
	private final RelativeLayout m_vgImageContainer;
	private final TextView m_tvImageState;
	private final ImageView m_ivImage;
	private final View m_btnSave;
	private final View m_btnInfo;

	public ScreenPuzzleImage(Activity hActivity, IGame hGame) {
		super(ID_PUZZLE_IMAGE, hActivity, hGame);

		m_hDialogManager = hGame.getDialogManager();
		DisplayMetrics hMetrics = getResources().getDisplayMetrics();

		/*
		 * Title
		 */
		m_hTitle = new TitleView(hActivity, hMetrics);
		addView(m_hTitle);

		/*
		 * Content
		 */
		LinearLayout vgContentContainer = new LinearLayout(hActivity);
		// Zero height with weight 1 lets the content area take the space left between the title
		// and the button row.
		vgContentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		vgContentContainer.setOrientation(LinearLayout.VERTICAL);
		vgContentContainer.setGravity(Gravity.CENTER);
		addView(vgContentContainer);

		/*
		 * Image Container
		 */
		m_vgImageContainer = new RelativeLayout(hActivity);
		int iDipTitleHeight = ResDimens.getDip(hMetrics, 64);
		int iDipButtonHeight = ResDimens.getDip(hMetrics, 48);
		int iDipAdHeight = ResDimens.getDip(hMetrics, 52);
		// The image area is a square whose side is the screen height less fixed allowances for the
		// title, the buttons and a further 52 dip strip, capped at the screen width. For instance,
		// if those allowances come to 328 px on a 720 x 1280 screen, 1280 - 328 = 952, which is
		// capped to 720.
		int iDipAvailableHeight = hMetrics.heightPixels - (iDipTitleHeight + iDipButtonHeight + iDipAdHeight);
		if (iDipAvailableHeight >= hMetrics.widthPixels) {
			iDipAvailableHeight = hMetrics.widthPixels;
		}
		m_vgImageContainer.setLayoutParams(new LinearLayout.LayoutParams(iDipAvailableHeight, iDipAvailableHeight));
		m_vgImageContainer.setBackgroundColor(Color.WHITE);
		// A click on the image acts like the "Next" button
		m_vgImageContainer.setId(BUTTON_ID_NEXT);
		// Sharing the id with the Next button means onClick cannot tell the two apart, so both
		// clear the temporary image data and move on.
		m_vgImageContainer.setOnClickListener(m_hOnClick);
		vgContentContainer.addView(m_vgImageContainer);

		/*
		 * Image Background - Puzzle not Solved
		 */
		int iDip2 = ResDimens.getDip(hMetrics, 2);
		m_tvImageState = new TextView(hActivity);
		RelativeLayout.LayoutParams hImageStateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		hImageStateParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The 2 dip margins leave the container's white background showing as a frame around the
		// black panel.
		hImageStateParams.setMargins(iDip2, iDip2, iDip2, iDip2);
		m_tvImageState.setLayoutParams(hImageStateParams);
		m_tvImageState.setGravity(Gravity.CENTER);
		m_tvImageState.setTextColor(Color.WHITE);
		m_tvImageState.setBackgroundColor(Color.BLACK);
		m_tvImageState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
		m_tvImageState.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		m_tvImageState.setShadowLayer(0.5f, 0f, 0f, Color.BLACK);
		// The panel is added before the image view, so in this RelativeLayout the image is drawn
		// over it; beforeShow hides the image to let the panel's text show.
		m_vgImageContainer.addView(m_tvImageState);
		int iDip5 = ResDimens.getDip(hMetrics, 5);
		m_tvImageState.setPadding(iDip5, iDip5, iDip5, iDip5);

		/*
		 * Image - Puzzle Solved
		 */
		m_ivImage = new ImageView(hActivity);
		RelativeLayout.LayoutParams hImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		hImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		hImageParams.setMargins(iDip2, iDip2, iDip2, iDip2);
		m_ivImage.setLayoutParams(hImageParams);
		m_ivImage.setBackgroundColor(Color.BLACK);
		m_vgImageContainer.addView(m_ivImage);

		/*
		 * Button Container
		 */
		ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
		vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
		m_btnSave = vgButtonContainer.createButton(BUTTON_ID_SAVE, "btn_img_save", m_hOnClick);
		m_btnInfo = vgButtonContainer.createButton(BUTTON_ID_INFO, "btn_img_info", m_hOnClick);
		vgButtonContainer.createButton(BUTTON_ID_NEXT, "btn_img_next", m_hOnClick);
		addView(vgButtonContainer);
	}

	@Override
	public boolean beforeShow(int iSwitchBackScreenId, boolean bReset, Object hData) {
		super.beforeShow(iSwitchBackScreenId, bReset, hData);

		/*
		 * Title
		 */
		PuzzleImage hPuzzleImage = m_hPuzzle.getPuzzleImageSelected();
		int iImageIndex = hPuzzleImage.getIndex();
		// Indexes start at zero, so the image with index 0 is titled with 1.
		m_hTitle.setTitle(ResString.screen_puzzle_image_title + " " + (iImageIndex + 1));

		/*
		 * Image/Buttons State
		 */
		if (hPuzzleImage.isSolved()) {
			// Solved: the bitmap fills the frame and the text is cleared; Save is enabled, and
			// Info only when the image's info text is non-empty.
			Bitmap hImage = hPuzzleImage.getImage(m_hActivity);
			m_tvImageState.setText(null);
			m_ivImage.setVisibility(View.VISIBLE);
			m_ivImage.setImageBitmap(hImage);
			m_btnInfo.setEnabled(!TextUtils.isEmpty(hPuzzleImage.getInfo(m_hActivity)));
			m_btnSave.setEnabled(true);
		} else {
			// Unsolved: the bitmap is removed from the view and both Save and Info are disabled,
			// leaving Back and Next.
			m_tvImageState.setText(ResString.image_unsolved);
			m_ivImage.setVisibility(View.INVISIBLE);
			m_ivImage.setImageBitmap(null);
			m_btnInfo.setEnabled(false);
			m_btnSave.setEnabled(false);
		}

		return true;
	}

	@Override
	public void onShow() {
		super.onShow();

		m_hDialogManager.screenSwitchDismiss();

		// The entry animation runs on the image area only, not on the title or the buttons.
		m_vgImageContainer.startAnimation(m_hAnimIn);
	}

	@Override
	protected void onClick(int iViewId) {
		super.onClick(iViewId);

		switch (iViewId) {
		case BUTTON_ID_BACK: {
			/*
			 * Back
			 */
			m_hGame.switchScreen(ID_PUZZLE);
		}
			break;

		case BUTTON_ID_SAVE: {
			/*
			 * Save Image
			 */
			PuzzleImage hPuzzleImage = m_hPuzzle.getPuzzleImageSelected();
			// Solved state is checked again at click time; if the image is not solved, no dialog
			// opens and unlockScreen is called instead.
			if (hPuzzleImage.isSolved()) {
				m_hDialogManager.showSaveImage(m_hPuzzle.getId(), hPuzzleImage.getIndex(), null, null);
			} else {
				m_hGame.unlockScreen();
			}
		}
			break;

		case BUTTON_ID_INFO: {
			/*
			 * Info
			 */
			m_hDialogManager.showPuzzleImageInfo(m_hPuzzle.getPuzzleImageSelected().getInfo(m_hActivity), null, null);
		}
			break;

		case BUTTON_ID_NEXT: {
			/*
			 * Next
			 */
			m_hPuzzle.clearPuzzleImageTempData();
			// Temporary image data is cleared before switching, and switchScreen gets true here
			// while the solved-all screen passes false.
			m_hGame.switchScreen(ID_PLAY_PUZZLE_PROGRESS, true);
		}
			break;

		default:
			// Any id not listed above, such as a new button without a matching case, fails loudly.
			throw new RuntimeException("Invalid view id");
		}
	}

}
