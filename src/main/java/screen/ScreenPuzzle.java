/*
 * Shows one puzzle's levels as a scrolling list and sends the user into a chosen level. beforeShow
 * prepares the title, the info button and the list state, then onShow locks the screen and either
 * refills the list at once or, on a reset, verifies the puzzle on a worker thread and posts the
 * outcome back through the shared handler. The list and its adapter read the shared m_hPuzzle.
 * Picking a row or pressing Next goes through play, which records the chosen image on the puzzle
 * and switches screens. Rows ignore taps while the screen lock is held, and the verification
 * runnable releases it.
 */
package screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.Puzzle;
import data.PuzzleImage;
import data.PuzzleVerifier;

import dialog.DialogManager;

import game.IGame;

import java.util.List;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.CustomButton;
import view.TitleView;

public final class ScreenPuzzle extends ScreenPuzzleBase {
	private final DialogManager m_hDialogManager;
	
	/**
	 * Ids handed to the button container; onClick switches on them, and any other id throws.
	 */
	private static final int BUTTON_ID_BACK = 0;
	private static final int BUTTON_ID_INFO = 1;
	private static final int BUTTON_ID_NEXT = 2;

	private final TitleView m_hTitle;
	private final ListView m_lvList;
	private final PuzzleDetailAdapter m_hAdapter;
	private final View m_pbProgress;
	/**
	 * Copied from beforeShow so onShow knows whether to verify first (true) or fill the list
	 * directly (false).
	 */
	private boolean m_bReset;
	/**
	 * Index of the image last played or selected; onShow scrolls the list only when the puzzle's
	 * selected image differs from it.
	 */
	private int m_iImageIndexSelected;
	private final CustomButton m_btnInfo;

	/**
	 * Posted with a 500 ms delay by the verifier thread and removed when verification ends, so the
	 * spinner appears only for slow checks.
	 */
	final Runnable m_hRunnableProgress = new Runnable() {
		@Override
		public void run() {
			m_pbProgress.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Can be posted twice, once by the 5 s timeout and once after verification succeeds. The
	 * isScreenLocked check lets only the first run fill the list and unlock, because that run
	 * releases the lock.
	 */
	final Runnable m_hRunnableVerified = new Runnable() {
		@Override
		public void run() {
			if (m_hGame.isScreenLocked()) {
				m_pbProgress.setVisibility(View.GONE);
				m_hAdapter.loadData(m_hPuzzle);
				m_hAdapter.notifyDataSetChanged();
				m_lvList.startAnimation(m_hAnimIn);
				m_hGame.unlockScreen();
			}
		}
	};
	
	/**
	 * Builds a vertical stack: the title, a content area that takes all leftover height (zero
	 * height, weight 1), and a row of three buttons.
	 */
	public ScreenPuzzle(Activity hActivity, IGame hGame) {
		super(ID_PUZZLE, hActivity, hGame);		
		m_hDialogManager = hGame.getDialogManager();
		
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		m_hTitle = new TitleView(hActivity, hMetrics);
		addView(m_hTitle);
		
		RelativeLayout vgContentContainer = new RelativeLayout(hActivity);
		vgContentContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				0,
				1));		
		{
			// The spinner sits under the list in the same RelativeLayout, both centered, and is
			// switched only through its visibility.
			m_pbProgress = new ProgressBar(hActivity, null,
					android.R.attr.progressBarStyleLarge);
			RelativeLayout.LayoutParams hProgressBarParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			hProgressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_pbProgress.setLayoutParams(hProgressBarParams);
			vgContentContainer.addView(m_pbProgress);
		}
		
		{
			m_lvList = new ListView(hActivity);
			RelativeLayout.LayoutParams hListParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			hListParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_lvList.setLayoutParams(hListParams);
			// A transparent cache hint keeps the list background from being painted a solid colour
			// while scrolling.
			m_lvList.setCacheColorHint(Color.TRANSPARENT);
			m_lvList.setOnItemClickListener(m_hOnItemClick);
			m_lvList.setFocusable(false);
			m_hAdapter = new PuzzleDetailAdapter();
			m_lvList.setAdapter(m_hAdapter);
			vgContentContainer.addView(m_lvList);
		}
		addView(vgContentContainer);
		
		// Creation order sets the button order in the row; only the info button is kept, because
		// beforeShow enables or disables it.
		ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
			vgButtonContainer.createButton(BUTTON_ID_BACK,"btn_img_back",m_hOnClick);
			m_btnInfo = vgButtonContainer.createButton(BUTTON_ID_INFO,"btn_img_info",m_hOnClick);
			vgButtonContainer.createButton(BUTTON_ID_NEXT,"btn_img_next",m_hOnClick);
		addView(vgButtonContainer);
	}
	
	/**
	 * Taps are dropped while another screen is current or the screen is locked, as it is while
	 * verification runs.
	 */
	private final AdapterView.OnItemClickListener m_hOnItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> hAdapter, View v,
				int iPos, long lId) {
			if (iPos >= 0) {
				if (m_bIsCurrentScreen && !m_hGame.isScreenLocked()) {
					play(iPos);
				}
			}
		}
	};
	
	/**
	 * Runs before the screen appears. On a reset the list is emptied so stale rows never show
	 * during verification, and the current selection index is remembered; otherwise the list keeps
	 * its rows but is hidden.
	 */
	@Override
	public boolean beforeShow(int iComeFromScreenId, boolean bReset, Object hData) {
		super.beforeShow(iComeFromScreenId, bReset, hData);
		m_bReset = bReset;
		if (bReset) {
			m_hAdapter.loadData(null);
			m_hAdapter.notifyDataSetChanged();
			PuzzleImage hPuzzleImage = m_hPuzzle.getPuzzleImageSelected();
			if (hPuzzleImage != null) {
				m_iImageIndexSelected = hPuzzleImage.getIndex();
			}
		} else {
			// A zero-to-zero alpha with fill-after keeps the list invisible until onShow starts
			// the entry animation, so the refreshed rows appear with it.
			Animation hAnim = new AlphaAnimation(0.0f, 0.0f);
			hAnim.setDuration(0);
			hAnim.setFillAfter(true);
			m_lvList.startAnimation(hAnim);
		}
		m_pbProgress.setVisibility(View.GONE);
		// The info button works only when the puzzle has info text; null and "" both disable it.
		if (TextUtils.isEmpty(m_hPuzzle.getInfo())) {
			m_btnInfo.setEnabled(false);
    	} else {
    		m_btnInfo.setEnabled(true);
    	}
		m_hTitle.setTitle(m_hPuzzle.getName());
		return true;
	}
	
	@Override
	public void onShow() {
		super.onShow();
		// Held until the list is ready; the non-reset path releases it right away, the reset path
		// in m_hRunnableVerified.
		m_hGame.lockScreen();			
		if (!m_bReset) {
			m_hAdapter.loadData(m_hPuzzle);
			m_hAdapter.notifyDataSetChanged();
			PuzzleImage hPuzzleImage = m_hPuzzle.getPuzzleImageSelected();
			if (hPuzzleImage != null) {
				int iImageIndex = hPuzzleImage.getIndex();
				// setSelection(index - 1) puts the row before the selected image at the top, e.g.
				// image 4 scrolls row 3 to the top. This happens only when the selection changed
				// since this screen last recorded it.
				if (iImageIndex != m_iImageIndexSelected) {
					m_lvList.setSelection(iImageIndex - 1);
				}
			}
			m_lvList.startAnimation(m_hAnimIn);
			m_hGame.unlockScreen();
		} else {
			// Verify the puzzle in the background; the progress bar appears after 500 ms
			// and the list is shown anyway after 5 s
			new Thread(new Runnable() {										
				@Override
				public void run() {
					// Background priority keeps the verification from competing with the UI
					// thread.
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					// Both delayed runnables are queued before the blocking verify call and
					// removed right after it, so each fires only if verification outlasts its
					// delay.
					m_hHandler.postDelayed(m_hRunnableVerified, 5000);
					m_hHandler.postDelayed(m_hRunnableProgress, 500);
					boolean bVerified = PuzzleVerifier.verifiy(m_hActivity, m_hPuzzle);
					m_hHandler.removeCallbacks(m_hRunnableVerified);
					m_hHandler.removeCallbacks(m_hRunnableProgress);
					// When the puzzle is null by now, nothing is posted back.
					if (m_hPuzzle != null) {	
						if (bVerified) {
							m_hHandler.post(m_hRunnableVerified);
						} else {
							// A failed check hides the spinner and switches to screen 13 instead
							// of filling the list.
							m_hHandler.post(new Runnable() {								
								@Override
								public void run() {
									m_pbProgress.setVisibility(View.GONE);
									m_hGame.switchScreen(13);
								}
							});
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Temporary image data is cleared before the base class handles hiding.
	 */
	@Override
	public void onHide() {
		m_hPuzzle.clearPuzzleImageTempData();
		super.onHide();
	}

	@Override
	protected void onClick(int iViewId) {
		super.onClick(iViewId);
		switch(iViewId) {
		case BUTTON_ID_BACK:
			m_hGame.switchScreen(ID_MORE_PUZZLE_LIST);
			break;
		
		case BUTTON_ID_INFO:
			m_hDialogManager.showPuzzleInfo(m_hPuzzle.getInfo());
			break;
		
		// Plays the first image flagged as next unsolved; if none is flagged it starts at image 0,
		// and with no images it only releases the screen lock.
		case BUTTON_ID_NEXT:
			List<PuzzleImage> arrPuzzleImage = m_hPuzzle.getPuzzleImage();
			for(PuzzleImage hPuzzleImageLoop : arrPuzzleImage) {
				if (hPuzzleImageLoop.isNextUnsolved()) {
					play(hPuzzleImageLoop.getIndex());
					return;
				}
			}
			if (m_hPuzzle.getPuzzleImage().size() > 0) {
				play(0);
			} else {
				m_hGame.unlockScreen();
			}
			break;
			
		default:
			throw new RuntimeException("Invalid view id");
		}
	}
	
	/**
	 * The index is used directly as a list position, so it must lie within the image list; an
	 * image that is null or not playable is ignored and the screen stays put.
	 */
	private void play(int iPuzzleImageIndex) {
		PuzzleImage hPuzzleImage = m_hPuzzle.getPuzzleImage().get(
				iPuzzleImageIndex);
		// Recording the index and the selection before switching lets onShow detect, on return,
		// whether a different image was selected.
		if ((hPuzzleImage != null) && hPuzzleImage.isPlayable()) {
			m_iImageIndexSelected = iPuzzleImageIndex;
			m_hPuzzle.setPuzzleImageSelected(hPuzzleImage);
			m_hGame.switchScreen(ID_PUZZLE_IMAGE);
		}
	}

	/**
	 * Shows only the levels reached so far: every image up to and including the next unsolved one.
	 * getView builds each row from the image's best moves, best time and solved state.
	 */
	private final class PuzzleDetailAdapter extends BaseAdapter {
		private Puzzle m_hPuzzleAdapter;
		/**
		 * Zero until loadData receives a puzzle, so the list starts empty.
		 */
		private int m_iAdapterCount = 0;

		/**
		 * 96 dip matches the thumbnail views in ListItem, so generated bitmaps fit them.
		 */
		private final int m_iDipThumbnailSize = ResDimens
				.getDip(getResources().getDisplayMetrics(),
						96);

		private final String m_sLevel;
		private final String m_sMoves;
		private final String m_sTime;

		public PuzzleDetailAdapter() {
			m_sLevel = ResString.list_item_label_level + " ";
			m_sMoves = ResString.list_item_label_moves + ": ";
			m_sTime = ResString.list_item_label_time + ": ";
		}

		/**
		 * A null puzzle empties the adapter; beforeShow does this on a reset so the list stays
		 * empty until verification finishes.
		 */
		public void loadData(Puzzle hPuzzle) {
			if (hPuzzle == null) {
				m_hPuzzleAdapter = null;
				m_iAdapterCount = 0;
			} else {
				m_hPuzzleAdapter = hPuzzle;
				// Example: with 10 images and next-unsolved index 3, the count becomes 4 and rows
				// 0 to 3 show; when the index already equals the size it is not raised, so no row
				// past the end is counted.
				m_iAdapterCount = hPuzzle.getImageIndexNextUnsolved();
				if (m_iAdapterCount < hPuzzle.getPuzzleImage().size()) {
					++m_iAdapterCount;
				}
			}
		}

		@Override
		public int getCount() {
			return m_iAdapterCount;
		}

		@Override
		public PuzzleImage getItem(int iPos) {
			PuzzleImage hPuzzleImage = null;
			if (m_hPuzzleAdapter != null) {
				List<PuzzleImage> arrPuzzleImage = m_hPuzzleAdapter
						.getPuzzleImage();
				if (arrPuzzleImage.size() >= iPos) {
					hPuzzleImage = arrPuzzleImage.get(iPos);
				}
			}
			return hPuzzleImage;
		}

		@Override
		public long getItemId(int iId) {
			return iId;
		}

		/**
		 * Rows are recycled; a convert view is cast to ListItem, the only view type this adapter
		 * creates.
		 */
		@Override
		public View getView(int iPos, View vConvert, ViewGroup vgParent) {
			ListItem hListItem;

			if (vConvert == null) {
				hListItem = new ListItem(m_hActivity);
			} else {
				hListItem = (ListItem) vConvert;
			}

			final PuzzleImage hPuzzleImage = getItem(iPos);

			// Levels are numbered from one, so position 0 reads as level 1.
			hListItem.tvLevel.setText(m_sLevel + (iPos + 1));
			// A best value of zero or less means no record yet; the row shows "---" and clears the
			// record holder's name.
			if (hPuzzleImage.getBestMoves() <= 0) {
				hListItem.tvBestMoves.setText(m_sMoves + "---");
				hListItem.tvBestMovesName.setText(null);
			} else {
				hListItem.tvBestMoves.setText(m_sMoves
						+ hPuzzleImage.getBestMoves());
				hListItem.tvBestMovesName.setText(hPuzzleImage
						.getBestMovesName());
			}

			long lTimeInMS = hPuzzleImage.getBestTimeInMs();
			if (lTimeInMS <= 0) {
				hListItem.tvBestTime.setText(m_sTime + "---");
				hListItem.tvBestTimeName.setText(null);
			} else {
				// Milliseconds become seconds with three decimals, e.g. 12345 ms gives "12.345 s";
				// the decimal separator follows the default locale.
				hListItem.tvBestTime.setText(m_sTime
						+ String.format("%.3f s", lTimeInMS / 1000f));
				hListItem.tvBestTimeName.setText(hPuzzleImage
						.getBestTimeInMsName());
			}

			// Solved images show a thumbnail; unsolved ones clear the image so the black state
			// label beneath shows through.
			if (hPuzzleImage.isSolved()) {
				final Bitmap hThumbnail = hPuzzleImage.getThumbnail(
						m_hActivity, m_hPuzzleAdapter, m_iDipThumbnailSize);
				hListItem.ivThumbnail.setImageBitmap(hThumbnail);
				hListItem.tvImageState.setText(null);
				if (hThumbnail == null) {
					// No thumbnail could be created: release the images outside the visible range and redraw
					int iIndexClearTo = m_lvList.getFirstVisiblePosition() - 1;
					int iIndexClearFrom = m_lvList.getLastVisiblePosition() + 1;
					List<PuzzleImage> arrPuzzleImage = m_hPuzzle
							.getPuzzleImage();
					// Example: first visible 5 and last visible 9 clear images 0 to 3 and 10
					// onward, leaving images 4 to 9 loaded.
					for (int i = 0; i < iIndexClearTo; ++i) {
						PuzzleImage hImageDataNext = arrPuzzleImage.get(i);
						hImageDataNext.setImage(null, null);
						hImageDataNext.setThumbnail(null);
					}
					int iSize = arrPuzzleImage.size();
					if (iIndexClearFrom < iSize) {
						for (int i = iIndexClearFrom; i < iSize; i++) {
							PuzzleImage hImageDataNext = arrPuzzleImage.get(i);
							hImageDataNext.setImage(null, null);
							hImageDataNext.setThumbnail(null);
						}
					}
					// Refreshing redraws the visible rows, so each asks for its thumbnail again
					// after the other images were released.
					notifyDataSetChanged();
				}
			} else {
				hListItem.tvImageState.setText(ResString.image_unsolved);
				hListItem.ivThumbnail.setImageBitmap(null);
			}
			
			return hListItem;
		}

		/**
		 * One list row: a 100 dip white square holding a 96 dip state label and a 96 dip thumbnail
		 * on top of it, which leaves a 2 dip white border, beside a column of single-line texts.
		 */
		private final class ListItem extends LinearLayout {
			public final TextView tvImageState;
			public final ImageView ivThumbnail;
			public final TextView tvLevel;
			public final TextView tvBestMoves;
			public final TextView tvBestMovesName;
			public final TextView tvBestTime;
			public final TextView tvBestTimeName;

			public ListItem(Context hContext) {
				super(hContext);
				DisplayMetrics hMetrics = getResources().getDisplayMetrics();
				setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.FILL_PARENT));
				setOrientation(HORIZONTAL);
				setGravity(Gravity.CENTER);
				{
					int iDip10 = ResDimens.getDip(hMetrics, 10);
					setPadding(iDip10, iDip10, iDip10, iDip10);
				}

				LinearLayout vgThumbnailContainerRoot;
				{
					vgThumbnailContainerRoot = new LinearLayout(hContext);
					vgThumbnailContainerRoot.setLayoutParams(
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.FILL_PARENT));
					vgThumbnailContainerRoot.setGravity(Gravity.CENTER);
					addView(vgThumbnailContainerRoot);
					
					RelativeLayout vgThumbnailContainer = new RelativeLayout(hContext);
					{
						int iDip = ResDimens
								.getDip(hMetrics, 100);
						vgThumbnailContainer.setLayoutParams(
								new LinearLayout.LayoutParams(iDip, iDip));
					}
					vgThumbnailContainer.setBackgroundColor(Color.WHITE);
					vgThumbnailContainerRoot.addView(vgThumbnailContainer);
					
					// Added before the thumbnail so it lies beneath it; it is seen only when no
					// bitmap is set.
					tvImageState = new TextView(hContext);
					{
						int iDipThumbnailSize = ResDimens
								.getDip(hMetrics,
										96);
						RelativeLayout.LayoutParams hThumbnailBackgroundParams = new RelativeLayout.LayoutParams(
								iDipThumbnailSize, iDipThumbnailSize);
						hThumbnailBackgroundParams
								.addRule(RelativeLayout.CENTER_IN_PARENT);
						tvImageState.setLayoutParams(hThumbnailBackgroundParams);
						tvImageState.setGravity(Gravity.CENTER);
						tvImageState.setBackgroundColor(Color.BLACK);
						tvImageState.setTextColor(Color.WHITE);
						tvImageState.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP, 13);
						tvImageState.setTypeface(
								Typeface.DEFAULT, Typeface.BOLD);
						tvImageState.setShadowLayer(0.5f, 0, 0, Color.BLACK);

						int iDip5 = ResDimens.getDip(hMetrics, 5);
						tvImageState.setPadding(iDip5, iDip5, iDip5, iDip5);
						vgThumbnailContainer.addView(tvImageState);
					}

					ivThumbnail = new ImageView(hContext);
					{
						int iDipThumbnailSize = ResDimens
								.getDip(hMetrics, 96);
						RelativeLayout.LayoutParams hThumbnailParams = new RelativeLayout.LayoutParams(
								iDipThumbnailSize, iDipThumbnailSize);
						hThumbnailParams
								.addRule(RelativeLayout.CENTER_IN_PARENT);
						ivThumbnail.setLayoutParams(hThumbnailParams);
						vgThumbnailContainer.addView(ivThumbnail);
					}
				}

				{
					// Zero width with weight 1 lets the text column take all the width left after
					// the thumbnail.
					LinearLayout vgTextContainer = new LinearLayout(hContext);
					vgTextContainer.setLayoutParams(
							new LinearLayout.LayoutParams(
									0,
									LinearLayout.LayoutParams.FILL_PARENT,
									1));
					vgTextContainer.setOrientation(VERTICAL);
					vgTextContainer.setGravity(Gravity.LEFT
							| Gravity.CENTER_VERTICAL);
					vgTextContainer.setPadding(
							ResDimens.getDip(hMetrics, 10), 0, 0, 0);
					addView(vgTextContainer);

					// The level line is larger and padded below to set it apart from the move and
					// time lines.
					tvLevel = getTextView(hContext, 22);
					vgTextContainer.addView(tvLevel);
					int iDip10 = ResDimens.getDip(hMetrics, 10);
					tvLevel.setPadding(0, 0, 0, iDip10);

					tvBestMoves = getTextView(hContext, 16);
					vgTextContainer.addView(tvBestMoves);
					tvBestMovesName = getTextView(hContext, 16);
					vgTextContainer.addView(tvBestMovesName);

					tvBestTime = getTextView(hContext, 16);
					vgTextContainer.addView(tvBestTime);
					tvBestTimeName = getTextView(hContext, 16);
					vgTextContainer.addView(tvBestTimeName);
				}
			}

			/**
			 * Shared style for the row texts: single line, white, bold, a thin black shadow, size
			 * in dip.
			 */
			private TextView getTextView(Context hContext, int iTextSize) {
				TextView tvText = new TextView(hContext);
				tvText.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				tvText.setSingleLine();
				tvText.setTextColor(Color.WHITE);
				tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						iTextSize);
				tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				tvText.setShadowLayer(0.5f, 0, 0, Color.BLACK);
				return tvText;
			}
		}
	}
}
