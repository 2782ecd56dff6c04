/*
 * Shows the user's own puzzles as a list of rows with icon, name and image count, and lets the
 * user start, add, edit, reorder or remove them. A long click stores the picked puzzle in
 * m_hMyPuzzleSelected and switches to edit mode. Edit mode swaps the back/add bar for a
 * cancel/up/down/remove bar and paints that row's name red. A plain click starts the puzzle when
 * nothing is selected, and opens the edit dialog when the selected row is clicked again. Each time
 * the screen is shown or the activity resumes, the list is reloaded from storage on a worker
 * thread while the screen stays locked. The adapter is then refreshed on the UI thread through
 * m_hHandler. An image returned through onActivityResult becomes the icon of the open add dialog.
 */
package screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.widget.TextView;

import data.MyPuzzle;
import data.MyPuzzleList;

import dialog.DialogManager;

import game.IGame;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class ScreenMyPuzzleList extends ScreenBase {

    /**
     * Ids handed to createButton and dispatched in onClick; 0 and 1 belong to the default bar, 2
     * to 5 to the edit bar, and any other id makes onClick throw.
     */
    private static final int BUTTON_ID_BACK = 0;
    private static final int BUTTON_ID_ADD = 1;
    private static final int BUTTON_ID_EDIT_CANCEL = 2;
    private static final int BUTTON_ID_EDIT_UP = 3;
    private static final int BUTTON_ID_EDIT_DOWN = 4;
    private static final int BUTTON_ID_EDIT_REMOVE = 5;

    /**
     * Filled on a worker thread by loadMyPuzzleList, then read by the adapter on the UI thread
     * once the refresh is posted back.
     */
    private final MyPuzzleList m_hMyPuzzleList;
    private final DialogManager m_hDialogManager;
    private final TitleView m_hTitle;
    private final ListView m_lvList;
    private final ViewAdapter m_hAdapter;
    /**
     * Non-null exactly while in edit mode; read by the click handlers, the edit buttons and
     * getView, and reset by switchDefaultMode.
     */
    private MyPuzzle m_hMyPuzzleSelected;

    /**
     * Both bars sit in the same FrameLayout; switchDefaultMode and switchEditMode keep exactly one
     * of them visible.
     */
    private final ButtonContainer m_vgButtonContainer;
    private final ButtonContainer m_vgButtonContainerEdit;

    public ScreenMyPuzzleList(Activity hActivity, IGame hGame) {
        super(ID_MY_PUZZLE_LIST, hActivity, hGame);
        m_hMyPuzzleList = new MyPuzzleList();
        m_hDialogManager = hGame.getDialogManager();

        DisplayMetrics hMetrics = getResources().getDisplayMetrics();

        //  Add title
        m_hTitle = new TitleView(hActivity, hMetrics);
        addView(m_hTitle);

        //  Create container
        final FrameLayout vgContent = new FrameLayout(hActivity);
        // Zero height with weight 1 makes the list area take all height left between the title and
        // the button bar.
        vgContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addView(vgContent);

        //  Add list
        m_lvList = new ListView(hActivity);
        m_lvList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // A transparent cache hint keeps scrolling from painting an opaque color over the screen
        // background.
        m_lvList.setCacheColorHint(Color.TRANSPARENT);
        m_lvList.setOnItemClickListener(m_hOnItemClick);
        m_lvList.setOnItemLongClickListener(m_hOnItemLongClick);
        m_lvList.setFocusable(false);
        m_hAdapter = new ViewAdapter();
        m_lvList.setAdapter(m_hAdapter);
        vgContent.addView(m_lvList);

        //  Add buttons
        final int iDipButtonHeight = ResDimens.getDip(hMetrics, 48);
        final FrameLayout vgButtonContainerRoot = new FrameLayout(hActivity);
        vgButtonContainerRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iDipButtonHeight));
        addView(vgButtonContainerRoot);

        m_vgButtonContainer = new ButtonContainer(hActivity, iDipButtonHeight);
        m_vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
        m_vgButtonContainer.createButton(BUTTON_ID_ADD, "btn_img_my_puzzle_add", m_hOnClick);
        vgButtonContainerRoot.addView(m_vgButtonContainer);

        m_vgButtonContainerEdit = new ButtonContainer(hActivity, iDipButtonHeight);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_CANCEL, "btn_img_cancel", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_UP, "btn_img_arrow_up", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_DOWN, "btn_img_arrow_down", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_REMOVE, "btn_img_delete", m_hOnClick);
        vgButtonContainerRoot.addView(m_vgButtonContainerEdit);
    }

    @Override
    public boolean beforeShow(int iComeFromScreenId, boolean bReset, Object hData) {
        super.beforeShow(iComeFromScreenId, bReset, hData);
        // Dropping any earlier selection first means the screen always opens in default mode, even
        // if it was left in edit mode.
        switchDefaultMode();
        loadMyPuzzleList();

        //  Set position
        if (bReset) {
            // Only a reset scrolls back to the top; otherwise the earlier scroll position is kept.
            m_lvList.setSelectionAfterHeaderView();
        }

        return true;
    }

    @Override
    public void onShow() {
        super.onShow();
        m_lvList.startAnimation(m_hAnimIn);
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Any open dialog is closed and edit mode is left, so the screen comes back in default
        // mode.
        m_hDialogManager.dismiss();
        switchDefaultMode();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        // Reloads so the list matches storage again after the pause.
        loadMyPuzzleList();
    }

    @Override
    public void onAfterHide() {
        super.onAfterHide();
        //  Clean all icons
        for (int i = 0, iSize = m_hMyPuzzleList.size(); i < iSize; ++i) {
            m_hMyPuzzleList.get(i).clearIcon();
        }
    }

    private void loadMyPuzzleList() {
        // The lock taken here is released only in the posted runnable, so input stays blocked
        // until the adapter shows the loaded data.
        m_hGame.lockScreen();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //  Load and synch list
                m_hMyPuzzleList.loadFromSD();
                m_hMyPuzzleList.synchWithSD();

                //  Back to gui thread to notify data set change
                m_hHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_hAdapter.notifyDataSetChanged();
                        m_hGame.unlockScreen();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onClick(int iViewId) {
        super.onClick(iViewId);
        switch (iViewId) {
            case BUTTON_ID_BACK:
                m_hGame.switchScreen(ID_MORE_PUZZLE_LIST);
                break;

            case BUTTON_ID_ADD:
                // Passing null as the puzzle opens the dialog for a new entry; its callback
                // reloads the whole list from storage.
                m_hDialogManager.showMyPuzzleAdd(m_iScreenId, m_hMyPuzzleList, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadMyPuzzleList();
                    }
                });
                break;

            case BUTTON_ID_EDIT_CANCEL:
                switchDefaultMode();
                m_hGame.unlockScreen();
                break;

            case BUTTON_ID_EDIT_UP: {
                // moveUp returns the new position, or -1 when nothing moved. Selecting one row
                // earlier keeps the moved item second from the top: moved to index 4, the list
                // scrolls to row 3.
                final int iPosUp = m_hMyPuzzleList.moveUp(m_hMyPuzzleSelected);
                if (iPosUp != -1) {
                    m_hAdapter.notifyDataSetChanged();
                    m_lvList.setSelection(iPosUp - 1);
                }
                m_hGame.unlockScreen();
                break;
            }

            case BUTTON_ID_EDIT_DOWN: {
                // Same scheme as moving up: for example, moved down to index 6, the list scrolls
                // to row 5 so the item sits just below the top row.
                final int iPosDown = m_hMyPuzzleList.moveDown(m_hMyPuzzleSelected);
                if (iPosDown != -1) {
                    m_hAdapter.notifyDataSetChanged();
                    m_lvList.setSelection(iPosDown - 1);
                }
                m_hGame.unlockScreen();
                break;
            }

            case BUTTON_ID_EDIT_REMOVE:
                //  Show dialog
                m_hGame.lockScreen();
                m_hDialogManager.showMyPuzzleRemove(m_hMyPuzzleSelected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_hGame.unlockScreen();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            //  Delete
                            m_hMyPuzzleList.remove(m_hMyPuzzleSelected);
                            switchDefaultMode();
                        }
                    }
                });
                break;

            default:
                throw new RuntimeException("Invalid view id");
        }
    }

    private void switchDefaultMode() {
        // Clearing the selection before notifying the adapter removes the red highlight from the
        // row.
        m_hMyPuzzleSelected = null;
        m_hTitle.setTitle(ResString.screen_my_puzzle_list_title);
        m_vgButtonContainer.setVisibility(View.VISIBLE);
        m_vgButtonContainerEdit.setVisibility(View.GONE);
        m_hAdapter.notifyDataSetChanged();
    }

    private void switchEditMode() {
        // Callers must set m_hMyPuzzleSelected first; the long-click handler does so just before
        // calling this.
        if (m_hMyPuzzleSelected == null) {
            throw new RuntimeException("No data selected");
        }
        m_hTitle.setTitle(ResString.screen_my_puzzle_list_title_edit);
        m_vgButtonContainer.setVisibility(View.GONE);
        m_vgButtonContainerEdit.setVisibility(View.VISIBLE);
        m_hAdapter.notifyDataSetChanged();
    }

    private final AdapterView.OnItemClickListener m_hOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> hAdapter, View v, int iPos, long lId) {
            // Clicks are ignored while another screen is current or the screen is locked, for
            // example during loading or an open remove dialog.
            if (iPos >= 0 && m_bIsCurrentScreen && !m_hGame.isScreenLocked()) {
                final MyPuzzle hMyPuzzle = m_hAdapter.getItem(iPos);
                if (hMyPuzzle != null) {
                    // In edit mode, a click on a row other than the selected one does nothing.
                    if (m_hMyPuzzleSelected != null) {
                        //  Normal click if the selected is null, if not...
                        if (m_hMyPuzzleSelected.equals(hMyPuzzle)) {
                            //  Go to edit
                            m_hDialogManager.showMyPuzzleAdd(m_iScreenId, m_hMyPuzzleList, m_hMyPuzzleSelected, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    m_hAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        //  Start game
                        m_hGame.switchScreen(ID_MY_PUZZLE, true, hMyPuzzle);
                    }
                }
            }
        }
    };
    private final AdapterView.OnItemLongClickListener m_hOnItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> hAdapterView, View hView, int iPos, long lId) {
            // Unlike the click handler, this one checks neither the lock nor the current screen.
            // Returning true consumes the long click, so no item click follows it.
            if (iPos >= 0) {
                //  Switch to edit mode
                final MyPuzzle hMyPuzzle = m_hAdapter.getItem(iPos);
                if (hMyPuzzle != null) {
                    // A long click on the row that is already selected changes nothing; on another
                    // row, the selection and highlight move to that row.
                    if (m_hMyPuzzleSelected == null || !m_hMyPuzzleSelected.equals(hMyPuzzle)) {
                        m_hMyPuzzleSelected = hMyPuzzle;
                        switchEditMode();
                    }
                }
            }
            return true;
        }
    };

    private final class ViewAdapter extends BaseAdapter {

        @Override
        public void notifyDataSetChanged() {
            // update runs before every adapter refresh, so each notify path, including mode
            // switches, prepares the list data before the ListView queries it.
            m_hMyPuzzleList.update();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_hMyPuzzleList.size();
        }

        @Override
        public MyPuzzle getItem(int iPos) {
            return m_hMyPuzzleList.get(iPos);
        }

        @Override
        public long getItemId(int iId) {
            // The row position doubles as its id.
            return iId;
        }

        @Override
        public View getView(int iPos, View vConvert, ViewGroup vgParent) {
            ListItem hListItem;
            if (vConvert == null) {
                hListItem = new ListItem(m_hActivity);
            } else {
                // The cast holds because getView only ever returns ListItem rows, so every
                // recycled view is one.
                hListItem = (ListItem) vConvert;
            }

            final MyPuzzle hMyPuzzle = getItem(iPos);

            //  Puzzle icon
            final Bitmap hMyPuzzleIcon = hMyPuzzle.getIcon();
            hListItem.ivPuzzleIcon.setImageBitmap(hMyPuzzleIcon);

            //  Puzzle name
            hListItem.tvPuzzleName.setText(hMyPuzzle.getName());

            //  Change Text color if edit
            if (m_hMyPuzzleSelected != null && hMyPuzzle.equals(m_hMyPuzzleSelected)) {
                hListItem.tvPuzzleName.setTextColor(Color.RED);
            } else {
                hListItem.tvPuzzleName.setTextColor(Color.WHITE);
            }

            //  Image text
            hListItem.tvPuzzleImageCount.setText(String.valueOf(hMyPuzzle.size()));

            return hListItem;
        }

        private final class ListItem extends LinearLayout {

            public final ImageView ivPuzzleIcon;
            public final TextView tvPuzzleName;
            public final TextView tvPuzzleImageCount;

            public ListItem(Context hContext) {
                super(hContext);
                DisplayMetrics hMetrics = getResources().getDisplayMetrics();

                // AbsListView parameters are needed because the row is a direct child of the
                // ListView.
                setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                setOrientation(LinearLayout.HORIZONTAL);
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                final int iDip10 = ResDimens.getDip(hMetrics, 10);
                setPadding(iDip10, iDip10, iDip10, iDip10);

                //  Puzzle icon
                final int iDipIconSize = ResDimens.getDip(hMetrics, 48);
                ivPuzzleIcon = new ImageView(hContext);
                ivPuzzleIcon.setLayoutParams(new LinearLayout.LayoutParams(iDipIconSize, iDipIconSize));
                addView(ivPuzzleIcon);

                //  Text container
                final LinearLayout vgTextContainer = new LinearLayout(hContext);
                vgTextContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                vgTextContainer.setOrientation(LinearLayout.VERTICAL);
                vgTextContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                vgTextContainer.setPadding(iDip10, 0, 0, 0);
                addView(vgTextContainer);

                //  Add texts
                tvPuzzleName = getTextView(hContext);
                tvPuzzleName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                vgTextContainer.addView(tvPuzzleName);

                tvPuzzleImageCount = getTextView(hContext);
                vgTextContainer.addView(tvPuzzleImageCount);
            }

            /**
             * Builds both row texts the same way: white, 16 dip, with a thin black shadow. The
             * name is made bold afterwards.
             */
            private TextView getTextView(Context hContext) {
                final TextView tvText = new TextView(hContext);
                tvText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tvText.setTextColor(Color.WHITE);
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tvText.setShadowLayer(0.5f, 0, 0, Color.BLACK);
                return tvText;
            }
        }
    }

    @Override
    public void onActivityResult(int iRequestCode, int iResultCode, Intent hData) {
        super.onActivityResult(iRequestCode, iResultCode, hData);
        // User selected an image
        if (m_bIsCurrentScreen && hData != null) {
            Uri hUri = hData.getData();
            if (hUri != null) {
                String sImageFilePath;
                // Try to get the path of the file by querying the media store
                Cursor hCursor = m_hActivity.getContentResolver().query(hUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                if (hCursor != null) {
                    if (hCursor.moveToFirst()) {
                        // Picture file path
                        sImageFilePath = hCursor.getString(0);
                        hCursor.close();

                        // Create bitmap for given image. 
                        Bitmap hMyPuzzleIcon = MyPuzzle.createIcon(sImageFilePath);
                        // If no icon could be made from the file, the dialog keeps its current
                        // icon.
                        if (hMyPuzzleIcon != null) {
                            // Set icon bitmap in current displayed dialog add 
                            m_hDialogManager.setMyPuzzleAddIcon(hMyPuzzleIcon);
                        }
                    } else {
                        hCursor.close();
                    }
                }
            }
        }
    }
}
