/*
 * Shows the images of one puzzle collection as a list, with a thumbnail, the grid size and the
 * best moves and time for each image. From this list the user can open an image to play, pick a
 * new one from the gallery, or long-press to enter an edit mode that moves or removes the chosen
 * image. The collection arrives through beforeShow's data argument. A null
 * m_hMyPuzzleImageSelected means default mode and a non-null one means edit mode; the listeners,
 * the button bars and the adapter's highlight all read it. refresh locks the game screen, then
 * calls syncWithSD and reloads the list in a posted runnable before unlocking.
 */
package screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.MyPuzzle;
import data.MyPuzzleImage;

import dialog.DialogManager;

import game.IGame;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class ScreenMyPuzzle extends ScreenBase
{
	/**
	 * Ids shared by both button containers; onClick dispatches on them and throws for any other
	 * id.
	 */
	private final static int BUTTON_ID_BACK = 0;
	private final static int BUTTON_ID_ADD = 1;
	private final static int BUTTON_ID_EDIT_CANCEL = 2;
	private final static int BUTTON_ID_EDIT_UP = 3;
	private final static int BUTTON_ID_EDIT_DOWN = 4;
	private final static int BUTTON_ID_EDIT_REMOVE = 5;
	
	/**
	 * Collection being shown; null until beforeShow receives one as data, and kept across later
	 * shows that pass null.
	 */
	private MyPuzzle m_hMyPuzzle;
	private final DialogManager m_hDialogManager;
	private ViewAdapter m_hAdapter;
	/**
	 * Image picked by long-press; non-null puts the screen in edit mode and highlights that row in
	 * red.
	 */
	private MyPuzzleImage m_hMyPuzzleImageSelected;
	
    private final ListView m_lvList;
    private final ButtonContainer m_vgButtonContainer;
    private final ButtonContainer m_vgButtonContainerEdit;
    private final TitleView m_hTitle;
    
    /**
     * Selects the pressed image and switches to edit mode only when it differs from the current
     * selection. Returning true consumes the press, so the item click listener does not also fire.
     */
    private final AdapterView.OnItemLongClickListener m_hOnItemLongClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(final AdapterView<?> hAdapterView, final View hView, final int iPos, final long lId)
		{
			if (iPos >= 0)
			{
				final MyPuzzleImage hMyPuzzleImage = m_hAdapter.getItem(iPos);
				if (hMyPuzzleImage != null && (m_hMyPuzzleImageSelected == null || !m_hMyPuzzleImageSelected.equals(hMyPuzzleImage)))
				{
					m_hMyPuzzleImageSelected = hMyPuzzleImage;
					switchEditMode();
				}
			}
			return true;
		}
	};
	
	/**
	 * Opens the tapped image for play only when this screen is current, the game screen is not
	 * locked and no image is selected. In edit mode taps do nothing. The collection and the row
	 * position are passed on.
	 */
	private final AdapterView.OnItemClickListener m_hOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(final AdapterView<?> hAdapter, final View v, final int iPos, final long lId)
		{
			if (iPos >= 0 && m_bIsCurrentScreen && !m_hGame.isScreenLocked())
			{
				final MyPuzzleImage hMyPuzzleImage = m_hAdapter.getItem(iPos);
				if (hMyPuzzleImage != null && m_hMyPuzzleImageSelected == null)
					m_hGame.switchScreen(ID_PLAY_MY_PUZZLE, true, new Object[] { m_hMyPuzzle, iPos });
			}
		}
	};

    /**
     * Builds a vertical stack: title, a content frame holding the list, and a 48 dp button bar.
     * switchDefaultMode and switchEditMode later show one of the bar's two containers at a time.
     */
    public ScreenMyPuzzle(final Activity hActivity, final IGame hGame)
    {
    	super(ID_MY_PUZZLE, hActivity, hGame);
    	
    	m_hDialogManager = hGame.getDialogManager();
    	
    	final DisplayMetrics hMetrics = getResources().getDisplayMetrics();

    	m_hTitle = new TitleView(hActivity, hMetrics);
        addView(m_hTitle);
    	
    	final FrameLayout vgContent = new FrameLayout(hActivity);
    	// Height 0 with weight 1 gives the list frame all space left after the title and the
    	// fixed-height button bar.
    	vgContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F));
    	addView(vgContent);
    	
    	m_lvList = new ListView(hActivity);
    	m_lvList.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	m_lvList.setCacheColorHint(Color.TRANSPARENT);
    	m_lvList.setOnItemClickListener(m_hOnItemClick);
    	m_lvList.setOnItemLongClickListener(m_hOnItemLongClick);
    	m_lvList.setFocusable(false);
    	vgContent.addView(m_lvList);
    	
    	final int iDipButtonHeight = ResDimens.getDip(hMetrics, 48);
    	// Both button containers are added to this one FrameLayout, so they overlap and visibility
    	// decides which one is seen.
    	final FrameLayout vgButtonContainerRoot = new FrameLayout(hActivity);
    	vgButtonContainerRoot.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, iDipButtonHeight));
    	addView(vgButtonContainerRoot);
    	
    	m_vgButtonContainer = new ButtonContainer(hActivity, iDipButtonHeight);
    	m_vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
    	m_vgButtonContainer.createButton(BUTTON_ID_ADD, "btn_img_add_my_puzzle_image", m_hOnClick);
        vgButtonContainerRoot.addView(m_vgButtonContainer);
        
        m_vgButtonContainerEdit = new ButtonContainer(hActivity, iDipButtonHeight);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_CANCEL, "btn_img_cancel", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_UP, "btn_img_arrow_up", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_DOWN, "btn_img_arrow_down", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_REMOVE, "btn_img_delete", m_hOnClick);
        vgButtonContainerRoot.addView(m_vgButtonContainerEdit);
    }
    
    /**
     * The lock is taken at once, but the sync and list reload run later on the handler thread.
     * Until the runnable unlocks, taps are ignored by the item click listener.
     */
    private void refresh()
    {
    	m_hGame.lockScreen();
		m_hHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The adapter reads the image list on this thread, so it is synched here
				m_hMyPuzzle.syncWithSD();
				m_hAdapter.notifyDataSetChanged();
		    	m_hGame.unlockScreen();
			}
		});
    }
    
    /**
     * Null data with no held collection redirects to the collection list. Null data with a held
     * collection keeps the adapter, unless bReset or no adapter exists yet. New data replaces the
     * collection, builds a fresh adapter and leaves edit mode. Every path except the redirect ends
     * with refresh.
     */
    @Override
	public boolean beforeShow(final int iComeFromScreenId, final boolean bReset, final Object hData)
    {
    	super.beforeShow(iComeFromScreenId, bReset, hData);
    	
    	if (hData == null)
    	{
			if (m_hMyPuzzle == null)
			{
				m_hGame.switchScreen(ID_MY_PUZZLE_LIST);
				return true;
			}
			
    		if (m_hAdapter == null || bReset)
    		{
	    		m_hAdapter = new ViewAdapter();
	        	m_lvList.setAdapter(m_hAdapter);
    		}
    		else
    		{
    			m_hAdapter.notifyDataSetChanged();
    		}
    	}
    	else
    	{
    		// The cast assumes the caller passed a MyPuzzle; any other non-null object throws
    		// ClassCastException.
    		m_hMyPuzzle = (MyPuzzle) hData;
    		m_hAdapter = new ViewAdapter();
        	m_lvList.setAdapter(m_hAdapter);
    		switchDefaultMode();
    	}
    	
    	refresh();
    	return true;
    }
	
	@Override
	public void onShow()
	{
		super.onShow();
		// Closes any dialog left over from the screen switch.
		m_hDialogManager.screenSwitchDismiss();
		m_lvList.startAnimation(m_hAnimIn);
	}
	
	@Override
    public void onActivityPause()
	{
		super.onActivityPause();
		m_hDialogManager.dismiss();
		// Pausing also drops the selection, so the screen comes back in default mode.
		switchDefaultMode();
	}
	
	@Override
	public void onActivityResume()
	{
		super.onActivityResume();
		refresh();
	}
	
	@Override
	public void onAfterHide()
	{
		// Thumbnails are released before the base class handles the hide; getView fetches them
		// again the next time rows are drawn.
		m_hMyPuzzle.clearThumbnail();
		super.onAfterHide();
	}

	@Override
	protected void onClick(final int iViewId)
	{
		super.onClick(iViewId);
		switch (iViewId)
		{
			case BUTTON_ID_BACK:
				m_hGame.switchScreen(ID_MY_PUZZLE_LIST);
				break;
				
			case BUTTON_ID_ADD:
				final Intent hIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// The picker is started with ID_MY_PUZZLE_IMAGE_GRID_SIZE as request code, the
				// same id used below for the screen switch.
				m_hActivity.startActivityForResult(hIntent, ID_MY_PUZZLE_IMAGE_GRID_SIZE);
				
				// switch screens on a later pass of the message loop, after the picker has been started
				post(new Runnable()
				{
					@Override
					public void run()
					{
						m_hGame.switchScreen(ID_MY_PUZZLE_IMAGE_GRID_SIZE, m_hMyPuzzle);
					}
				});
				break;
				
			case BUTTON_ID_EDIT_CANCEL:
				switchDefaultMode();
				m_hGame.unlockScreen();
				break;
				
			// Each edit branch ends with unlockScreen, whether or not the move happened.
			case BUTTON_ID_EDIT_UP:
			{
				// A result of -1 means nothing moved, so the list is left untouched. Otherwise the
				// list is redrawn and scrolled to one row before the returned position, so the
				// moved row stays in view with a neighbour above it.
				final int iPosUp = m_hMyPuzzle.moveUp(m_hMyPuzzleImageSelected);
				if (iPosUp != -1)
				{
					m_hAdapter.notifyDataSetChanged();
					m_lvList.setSelection(iPosUp - 1);
				}
	        	m_hGame.unlockScreen();
				break;
			}
			
			case BUTTON_ID_EDIT_DOWN:
			{
				// Same as moving up: -1 skips the redraw, otherwise the list scrolls to the
				// returned position minus one.
				final int iPosDown = m_hMyPuzzle.moveDown(m_hMyPuzzleImageSelected);
				if (iPosDown != -1)
				{
					m_hAdapter.notifyDataSetChanged();
					m_lvList.setSelection(iPosDown - 1);
				}
	        	m_hGame.unlockScreen();
				break;
			}
			
			case BUTTON_ID_EDIT_REMOVE:
				// The unlock waits for the dialog callback and runs for any button. Only the
				// positive button removes the image; switchDefaultMode then clears the selection
				// and redraws the list.
				m_hDialogManager.showMyPuzzleImageRemove(m_hMyPuzzleImageSelected, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface hDialog, final int iButton)
					{
						if (iButton == AlertDialog.BUTTON_POSITIVE)
						{
							m_hMyPuzzle.remove(m_hMyPuzzleImageSelected, true);
							switchDefaultMode();
						}
						
						m_hGame.unlockScreen();
					}
				});
				break;
				
			default:
				throw new RuntimeException("Invalid view id");
		}
	}
	
	/**
	 * Needs m_hMyPuzzle and m_hAdapter set, because it reads the collection name and notifies the
	 * adapter. Clearing the selection first makes the following redraw drop the red highlight.
	 */
	private void switchDefaultMode()
	{
		m_hMyPuzzleImageSelected = null;
		m_hTitle.setTitle(m_hMyPuzzle.getName());
		m_vgButtonContainer.setVisibility(View.VISIBLE);
		m_vgButtonContainerEdit.setVisibility(View.GONE);
		m_hAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Edit mode without a selected image is rejected with an exception instead of showing an edit
	 * bar with nothing to act on.
	 */
	private void switchEditMode()
	{
		if (m_hMyPuzzleImageSelected == null)
			throw new RuntimeException("data is null");
		
		m_hTitle.setTitle(ResString.screen_my_puzzle_title_edit);
		m_vgButtonContainer.setVisibility(View.GONE);
		m_vgButtonContainerEdit.setVisibility(View.VISIBLE);
		m_hAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads m_hMyPuzzle on every call instead of holding its own list, so changes made through the
	 * collection appear after notifyDataSetChanged. The count is 0 while no collection is set.
	 */
	private final class ViewAdapter extends BaseAdapter
	{
		/**
		 * 96 dp, the same size as the ImageView each ListItem builds.
		 */
		private final int m_iDipThumbnailSize;
		private final String m_sMoves = ResString.list_item_label_moves + ": ";
		private final String m_sTime = ResString.list_item_label_time + ": ";
		
		public ViewAdapter()
		{
			m_iDipThumbnailSize = ResDimens.getDip(getResources().getDisplayMetrics(), 96);
		}
		
		@Override
		public int getCount()
		{
			return (m_hMyPuzzle == null ? 0 : m_hMyPuzzle.size());
		}

		@Override
		public MyPuzzleImage getItem(final int iPos)
		{
			return m_hMyPuzzle.get(iPos);
		}

		@Override
		public long getItemId(final int iId)
		{
			// The row position doubles as the item id.
			return iId;
		}
		
		@Override
		public View getView(final int iPos, final View vConvert, final ViewGroup vgParent)
		{
			ListItem hListItem;
			// Recycled views can be cast because this adapter only ever creates ListItem rows.
			if (vConvert == null)
				hListItem = new ListItem(m_hActivity);
			else
				hListItem = (ListItem) vConvert;
			
			// fill data
			final MyPuzzleImage hMyPuzzleImage = getItem(iPos);
			
			// The bitmap comes from the image at thumbnail size; onAfterHide clears the
			// collection's thumbnails when the screen hides.
			final Bitmap hThumbnail = hMyPuzzleImage.getThumbnail(m_iDipThumbnailSize);
			hListItem.ivThumbnail.setImageBitmap(hThumbnail);
			
			final int iGridSize = hMyPuzzleImage.getGridSize();
			hListItem.tvGridSize.setText("" + iGridSize + " x " + iGridSize);
			if (m_hMyPuzzleImageSelected != null && hMyPuzzleImage.equals(m_hMyPuzzleImageSelected))
				hListItem.tvGridSize.setTextColor(Color.RED);
			else
				hListItem.tvGridSize.setTextColor(Color.WHITE);
			
			final int iMoves = hMyPuzzleImage.getMoves();
			// With no recorded moves the row shows "---" and clears the name line, so a recycled
			// row does not keep the previous image's name.
			if (iMoves <= 0)
			{
				hListItem.tvMoves.setText(m_sMoves + "---");
				hListItem.tvMovesName.setText(null);
			}
			else
			{
				hListItem.tvMoves.setText(m_sMoves + hMyPuzzleImage.getMoves());
				hListItem.tvMovesName.setText(hMyPuzzleImage.getMovesName());
			}
			
			if (hMyPuzzleImage.getTimeInMs() <= 0)
			{
				hListItem.tvTime.setText(m_sTime + "---");
				hListItem.tvTimeName.setText(null);
			}
			else
			{
				// Milliseconds are shown as seconds with three decimals, for example 12345 ms
				// becomes "12.345 s". The separator follows the default locale.
				hListItem.tvTime.setText(m_sTime + String.format("%.3f s", hMyPuzzleImage.getTimeInMs() / 1000.0F));
				hListItem.tvTimeName.setText(hMyPuzzleImage.getTimeInMsName());
			}
			
			return hListItem;
		}
		
		/**
		 * Row layout: a framed thumbnail on the left and a weighted column of five single-line
		 * texts on the right.
		 */
		private final class ListItem extends LinearLayout
		{
			public final ImageView ivThumbnail;
			public final TextView tvGridSize;
	    	public final TextView tvMoves;
	    	public final TextView tvMovesName;
	    	public final TextView tvTime;
	    	public final TextView tvTimeName;
			
			public ListItem(final Context hContext)
			{
				super(hContext);

				final DisplayMetrics hMetrics = getResources().getDisplayMetrics();
		    	
		    	setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		    	setOrientation(LinearLayout.HORIZONTAL);
		    	setGravity(Gravity.CENTER);
		    	
		    	final int iDip10 = ResDimens.getDip(hMetrics, 10);
		    	setPadding(iDip10, iDip10, iDip10, iDip10);
		    	
		    	final LinearLayout vgThumbnailContainerRoot = new LinearLayout(hContext);
		    	vgThumbnailContainerRoot.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		    	vgThumbnailContainerRoot.setGravity(Gravity.CENTER);
		    	addView(vgThumbnailContainerRoot);
		    	
		    	final RelativeLayout vgThumbnailContainer = new RelativeLayout(hContext);
		    	// A 100 dp white square holds the 96 dp thumbnail centred in it, leaving a 2 dp
		    	// white border on each side.
		    	final int iDipThumbnailBorderSize = ResDimens.getDip(hMetrics, 100);
		    	vgThumbnailContainer.setLayoutParams(new LinearLayout.LayoutParams(iDipThumbnailBorderSize, iDipThumbnailBorderSize));
		    	vgThumbnailContainer.setBackgroundColor(Color.WHITE);
		    	vgThumbnailContainerRoot.addView(vgThumbnailContainer);
		    	
		    	// Black square behind the image, visible wherever the bitmap does not cover the
		    	// full 96 dp.
		    	final View vThumbnailBackground = new View(hContext);
		    	final int iDipThumbnailSize = ResDimens.getDip(hMetrics, 96);
		    	final RelativeLayout.LayoutParams hThumbnailBackgroundParams = new RelativeLayout.LayoutParams(iDipThumbnailSize, iDipThumbnailSize);
		    	hThumbnailBackgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		    	vThumbnailBackground.setLayoutParams(hThumbnailBackgroundParams);
		    	vThumbnailBackground.setBackgroundColor(Color.BLACK);
		    	vgThumbnailContainer.addView(vThumbnailBackground);
		    	
		    	ivThumbnail = new ImageView(hContext);
		    	final RelativeLayout.LayoutParams hThumbnailParams = new RelativeLayout.LayoutParams(iDipThumbnailSize, iDipThumbnailSize);
		    	hThumbnailParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		    	ivThumbnail.setLayoutParams(hThumbnailParams);
		    	vgThumbnailContainer.addView(ivThumbnail);
		    	
		    	final LinearLayout vgTextContainer = new LinearLayout(hContext);
		    	// Width 0 with weight 1 lets the text column take all width left after the
		    	// thumbnail block.
		    	vgTextContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
		    	vgTextContainer.setOrientation(LinearLayout.VERTICAL);
		    	vgTextContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		    	vgTextContainer.setPadding(iDip10, 0, 0, 0);
		    	addView(vgTextContainer);
		    	
		    	tvGridSize = getTextView(hContext, 22);
		    	tvGridSize.setPadding(0, 0, 0, iDip10);
		    	vgTextContainer.addView(tvGridSize);
		    	
		    	tvMoves = getTextView(hContext, 16);
		    	vgTextContainer.addView(tvMoves);
		    	
		    	tvMovesName = getTextView(hContext, 16);
		    	vgTextContainer.addView(tvMovesName);
		    	
		    	tvTime = getTextView(hContext, 16);
		    	vgTextContainer.addView(tvTime);
		    	
		    	tvTimeName = getTextView(hContext, 16);
		    	vgTextContainer.addView(tvTimeName);
			}
			
			/**
			 * Every row text shares this style: bold, white, single line, with a thin black
			 * shadow; only the size in dp differs between callers.
			 */
			private TextView getTextView(final Context hContext, final int iTextSize)
	    	{
				final TextView tvText = new TextView(hContext);
		    	tvText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		    	tvText.setSingleLine();
		    	tvText.setTextColor(Color.WHITE);
		    	tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iTextSize);
		    	tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		    	tvText.setShadowLayer(0.5F, 0, 0, Color.BLACK);
		    	return tvText;
	    	}
		}
	}

}
