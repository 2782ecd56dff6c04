/*
 * Screen where the user picks a grid size, from 3 x 3 to 8 x 8, for a new image of a user puzzle.
 * beforeShow takes the MyPuzzle from non-null data and drops any pending image. onActivityResult
 * reads the picked gallery item's file path and decodes it, scaled to the screen width. Tapping a
 * size entry, whose view id is the size itself, creates the puzzle image, adds it and saves the
 * puzzle, then returns to ID_MY_PUZZLE.
 */
package screen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import data.MyPuzzle;
import data.MyPuzzleImage;

import game.IGame;

import helper.BitmapHelper;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class ScreenMyPuzzleImageGridSize extends ScreenBase
{
	// The grid sizes are the view ids of their entries
	private final static int BUTTON_ID_BACK = 0;
	/**
	 * Sizes 3 to 8 are used directly as view ids, so they stay clear of BUTTON_ID_BACK, which is
	 * 0.
	 */
	private final static int GRID_SIZE_MIN = 3;
	private final static int GRID_SIZE_MAX = 8;
	
	private final LinearLayout m_vgContent;
	private MyPuzzle m_hMyPuzzle;
	/**
	 * This is null until an image is picked, and it is cleared again after every use or on Back.
	 */
	private Bitmap m_hImage;
	
	public ScreenMyPuzzleImageGridSize(final Activity hActivity, final IGame hGame)
	{
		super(ID_MY_PUZZLE_IMAGE_GRID_SIZE, hActivity, hGame);
		
		final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		
		final TitleView hTitle = new TitleView(hActivity, hMetrics);
		hTitle.setTitle(ResString.screen_my_puzzle_image_grid_size_title);
		addView(hTitle);
		
		m_vgContent = new LinearLayout(hActivity);
		// A height of 0 with weight 1 lets the centered entries fill the space between the title
		// and the button row.
		m_vgContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
		m_vgContent.setOrientation(LinearLayout.VERTICAL);
		m_vgContent.setGravity(Gravity.CENTER);
		addView(m_vgContent);
		
		final int iDip10 = ResDimens.getDip(hMetrics, 10);
		final TextView tvText = getTextView(hActivity, 18, iDip10);
		tvText.setText(ResString.screen_my_puzzle_image_grid_size_text);
		m_vgContent.addView(tvText);
		
		for (int iGridSize = GRID_SIZE_MIN; iGridSize <= GRID_SIZE_MAX; iGridSize++)
		{
			final TextView tvGridSize = getTextView(hActivity, 22, iDip10);
			// For example, size 4 shows "4 x 4".
			tvGridSize.setText("" + iGridSize + " x " + iGridSize);
			tvGridSize.setId(iGridSize);
			tvGridSize.setOnClickListener(m_hOnClick);
			m_vgContent.addView(tvGridSize);
		}
		
		final ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
		vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
		addView(vgButtonContainer);
	}
	
	private TextView getTextView(final Activity hActivity, final int iTextSize, final int iPadding)
	{
		final TextView tvText = new TextView(hActivity);
		tvText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tvText.setGravity(Gravity.CENTER);
		tvText.setPadding(iPadding, iPadding, iPadding, iPadding);
		tvText.setTextColor(Color.WHITE);
		tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iTextSize);
		tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tvText.setShadowLayer(0.5F, 0, 0, Color.BLACK);
		return tvText;
	}
	
	@Override
	public boolean beforeShow(final int iComeFromScreenId, final boolean bReset, final Object hData)
	{
		super.beforeShow(iComeFromScreenId, bReset, hData);
		
		// With null data the puzzle from the previous show is kept.
		if (hData != null)
		{
			m_hMyPuzzle = (MyPuzzle) hData;
			m_hImage = null;
		}
		return true;
	}
	
	@Override
	public void onShow()
	{
		super.onShow();
		m_vgContent.startAnimation(m_hAnimIn);
	}
	
	@Override
	protected void onClick(final int iViewId)
	{
		super.onClick(iViewId);
		
		if (iViewId == BUTTON_ID_BACK)
		{
			// Back drops the pending image, so a later visit cannot reuse it.
			m_hImage = null;
			m_hGame.switchScreen(ID_MY_PUZZLE);
		}
		else if (m_hImage == null)
		{
			// Still waiting for the picked image
			m_hGame.unlockScreen();
		}
		else
		{
			// The tapped view id is passed as the grid size. A null result adds and saves nothing,
			// but the screen still returns.
			final MyPuzzleImage hMyPuzzleImage = MyPuzzleImage.createMyPuzzleImage(m_hMyPuzzle.getId(), m_hImage, iViewId);
			if (hMyPuzzleImage != null)
			{
				m_hMyPuzzle.add(hMyPuzzleImage);
				// The puzzle is written to SD after each image is added.
				m_hMyPuzzle.saveToSD();
			}
			m_hImage = null;
			m_hGame.switchScreen(ID_MY_PUZZLE);
		}
	}
	
	@Override
	public void onActivityResult(final int iRequestCode, final int iResultCode, final Intent hData)
	{
		// Any result carrying a data URI is read, whatever the request or result code.
		super.onActivityResult(iRequestCode, iResultCode, hData);
		
		// Read the picked image as its file path in the media store
		if (hData != null && hData.getData() != null)
		{
			// The media store DATA column gives the picked image's file path.
			final Cursor hCursor = m_hActivity.getContentResolver().query(hData.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (hCursor != null)
			{
				// An empty cursor leaves m_hImage null; otherwise the file is decoded with the
				// screen width in pixels as its size limit.
				if (hCursor.moveToFirst())
					m_hImage = BitmapHelper.createBitmapFromImageFile(hCursor.getString(0), getResources().getDisplayMetrics().widthPixels);
				// The cursor is closed whether or not it had a row.
				hCursor.close();
			}
		}
		
		// Nothing picked: back without a new image
		if (m_hImage == null)
			m_hGame.switchScreen(ID_MY_PUZZLE);
	}
}
