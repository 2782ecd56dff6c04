/*
 * Screen that lists installed puzzles and market puzzles under separator rows; the adapter reads
 * straight from a MorePuzzleList. Each time the screen is shown, it returns to default mode and
 * loads the list on a background thread while the screen is locked. All list refreshes are posted
 * to the GUI thread through m_hHandler. When online and due, that same thread syncs with the web:
 * it downloads each market icon and adds the puzzle once its icon arrives. The web data is saved
 * and merged only if every icon was downloaded. A tap opens a puzzle or its market page, and a
 * long press on an installed puzzle enters edit mode for reordering.
 */
package screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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
import android.widget.Toast;

import com.cydazo.puzzlebox.ActivityGame;

import data.MorePuzzle;
import data.MorePuzzleList;

import game.IGame;

import helper.Global;
import helper.PuzzleConfig;

import java.util.List;

import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class ScreenMorePuzzleList extends ScreenBase {

    /**
     * These are view ids for both button containers, and onClick switches on them.
     */
    private static final int BUTTON_ID_BACK = 0;
    private static final int BUTTON_ID_MY_PUZZLE = 1;
    private static final int BUTTON_ID_EDIT_CANCEL = 2;
    private static final int BUTTON_ID_EDIT_UP = 3;
    private static final int BUTTON_ID_EDIT_DOWN = 4;

    private final MorePuzzleList m_hMorePuzzleList;
    private final TitleView m_hTitle;
    private final ListView m_lvList;
    private final ViewAdapter m_hAdapter;
    /**
     * This is the installed puzzle being reordered; null means default mode. While it is set, taps
     * are ignored and its row shows its name in red.
     */
    private MorePuzzle m_hMorePuzzleSelected;

    /**
     * Both containers sit in the same FrameLayout slot. switchDefaultMode and switchEditMode keep
     * exactly one of them visible.
     */
    private final ButtonContainer m_vgButtonContainer;
    private final ButtonContainer m_vgButtonContainerEdit;

    public ScreenMorePuzzleList(Activity hActivity, IGame hGame) {
        super(ID_MORE_PUZZLE_LIST, hActivity, hGame);
        m_hMorePuzzleList = new MorePuzzleList(hActivity);

        DisplayMetrics hMetrics = getResources().getDisplayMetrics();

        //  Add title
        m_hTitle = new TitleView(hActivity, hMetrics);
        addView(m_hTitle);

        //  Create container
        final FrameLayout vgContent = new FrameLayout(hActivity);
        // A height of 0 with weight 1 lets the list fill everything between the title and the 48
        // dip button row.
        vgContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        addView(vgContent);

        //  Add list
        m_lvList = new ListView(hActivity);
        m_lvList.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        m_lvList.setCacheColorHint(Color.TRANSPARENT);
        m_lvList.setOnItemClickListener(m_hOnItemClick);
        m_lvList.setOnItemLongClickListener(m_hOnItemLongClick);
        m_lvList.setFocusable(false);
        m_hAdapter = new ViewAdapter();
        m_lvList.setAdapter(m_hAdapter);
        vgContent.addView(m_lvList);

        //  Add buttons
        final int iDipButtonHeight = ResDimens.getDip(hMetrics, 48);
        // The FrameLayout stacks the default and edit containers on top of each other in one 48
        // dip row.
        final FrameLayout vgButtonContainerRoot = new FrameLayout(hActivity);
        vgButtonContainerRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iDipButtonHeight));
        addView(vgButtonContainerRoot);

        m_vgButtonContainer = new ButtonContainer(hActivity, iDipButtonHeight);
        m_vgButtonContainer.createButton(BUTTON_ID_BACK, "btn_img_back", m_hOnClick);
        m_vgButtonContainer.createButton(BUTTON_ID_MY_PUZZLE, "btn_img_my_puzzle", m_hOnClick);
        vgButtonContainerRoot.addView(m_vgButtonContainer);

        m_vgButtonContainerEdit = new ButtonContainer(hActivity, iDipButtonHeight);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_CANCEL, "btn_img_cancel", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_UP, "btn_img_arrow_up", m_hOnClick);
        m_vgButtonContainerEdit.createButton(BUTTON_ID_EDIT_DOWN, "btn_img_arrow_down", m_hOnClick);
        vgButtonContainerRoot.addView(m_vgButtonContainerEdit);
    }

    @Override
    public boolean beforeShow(int iComeFromScreenId, boolean bReset, Object hData) {
        super.beforeShow(iComeFromScreenId, bReset, hData);
        // Default mode is set first, so a selection from an earlier visit is cleared before the
        // list reloads.
        switchDefaultMode();
        loadMorePuzzleList();
        return true;
    }

    @Override
    public void onShow() {
        super.onShow();
        // Only the list animates in; the title and buttons appear without animation.
        m_lvList.startAnimation(m_hAnimIn);
    }

    private void loadMorePuzzleList() {
        // The screen stays locked until the posted runnable below has refreshed the adapter. Until
        // then onItemClick ignores taps, because it checks isScreenLocked.
        m_hGame.lockScreen();
        new Thread(new Runnable() {
            @Override
            public void run() {
                //  Installed puzzles and the market puzzles kept on SD
                m_hMorePuzzleList.initMorePuzzleInstalled(m_hActivity);
                // Both loads run off the GUI thread. The adapter is not notified until the posted
                // runnable runs, and that runnable calls update() on the GUI thread.
                m_hMorePuzzleList.initMorePuzzleMarketFromSD(m_hActivity);
                // The refresh and the unlock are posted because views may only be touched on the
                // GUI thread.
                m_hHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_hAdapter.notifyDataSetChanged();
                        m_hGame.unlockScreen();
                    }
                });

                // The web sync goes on in this background thread after the screen is unlocked, so
                // the user can already use the list while it runs.
                if (Global.hasInternetConnection(m_hActivity) && m_hMorePuzzleList.isTimeToSynchWithWeb(m_hActivity)) {
                    synchWithWeb();
                }
            }
        }).start();
    }

    private void synchWithWeb() {
        final List<MorePuzzle> arrMorePuzzleMarketWeb = m_hMorePuzzleList.loadMorePuzzleMarketFromWeb(m_hActivity);
        // With a null result nothing is added or saved, and synchWithWebSucceeded is not reached.
        if (arrMorePuzzleMarketWeb == null) {
            return;
        }

        //  Show each market puzzle as its icon arrives (the list is changed on the gui thread only)
        for (final MorePuzzle hMorePuzzleMarket : arrMorePuzzleMarketWeb) {
            // Each icon is downloaded on this background thread. A puzzle whose icon fails to
            // download is never posted for adding.
            if (m_hMorePuzzleList.downloadIcon(m_hActivity, hMorePuzzleMarket)) {
                m_hHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list changes only on the GUI thread, and the adapter is refreshed
                        // only when addMorePuzzleMarketFromWeb reports a change.
                        if (m_hMorePuzzleList.addMorePuzzleMarketFromWeb(m_hActivity, hMorePuzzleMarket)) {
                            m_hAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        // The data is written to SD and recorded as synced only when every icon is present.
        // Otherwise only the puzzles posted above remain in memory.
        if (m_hMorePuzzleList.isEveryIconDownloaded(m_hActivity, arrMorePuzzleMarketWeb)) {
            m_hMorePuzzleList.saveMorePuzzleMarketToSD(m_hActivity, arrMorePuzzleMarketWeb);
            m_hHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The merge runs on the GUI thread, because the adapter reads the same list
                    // there.
                    m_hMorePuzzleList.syncMorePuzzleMarketWithWebData(m_hActivity, arrMorePuzzleMarketWeb);
                    m_hMorePuzzleList.synchWithWebSucceeded(m_hActivity);
                    m_hAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onClick(int iViewId) {
        // The edit cases unlock the screen themselves; the cases that switch screens do not.
        super.onClick(iViewId);
        switch (iViewId) {
            case BUTTON_ID_BACK:
                m_hGame.switchScreen(ID_PUZZLE);
                break;

            case BUTTON_ID_MY_PUZZLE:
                m_hGame.switchScreen(ID_MY_PUZZLE_LIST);
                break;

            case BUTTON_ID_EDIT_CANCEL:
                // Cancel leaves edit mode and clears the selection, so taps start puzzles again.
                switchDefaultMode();
                m_hGame.unlockScreen();
                break;

            case BUTTON_ID_EDIT_UP: {
                // A result of -1 skips the refresh and the scroll. Any other result is the
                // puzzle's new position, which the list then selects.
                final int iPosUp = m_hMorePuzzleList.moveInstalledUp(m_hActivity, m_hMorePuzzleSelected);
                if (iPosUp != -1) {
                    m_hAdapter.notifyDataSetChanged();
                    m_lvList.setSelection(iPosUp);
                }
                m_hGame.unlockScreen();
                break;
            }

            case BUTTON_ID_EDIT_DOWN: {
                final int iPosDown = m_hMorePuzzleList.moveInstalledDown(m_hActivity, m_hMorePuzzleSelected);
                if (iPosDown != -1) {
                    m_hAdapter.notifyDataSetChanged();
                    m_lvList.setSelection(iPosDown);
                }
                m_hGame.unlockScreen();
                break;
            }

            default:
                throw new RuntimeException("Invalid view id");
        }
    }

    /**
     * Clearing the selection re-enables taps. The refresh repaints the previously red row in
     * white.
     */
    private void switchDefaultMode() {
        m_hMorePuzzleSelected = null;
        m_hTitle.setTitle(ResString.screen_more_puzzle_list_title);
        m_vgButtonContainer.setVisibility(View.VISIBLE);
        m_vgButtonContainerEdit.setVisibility(View.GONE);
        m_hAdapter.notifyDataSetChanged();
    }

    /**
     * This does not set the selection: the long-press handler assigns m_hMorePuzzleSelected before
     * calling it.
     */
    private void switchEditMode() {
        m_hTitle.setTitle(ResString.screen_my_puzzle_title_edit);
        m_vgButtonContainer.setVisibility(View.GONE);
        m_vgButtonContainerEdit.setVisibility(View.VISIBLE);
        m_hAdapter.notifyDataSetChanged();
    }

    private void start(MorePuzzle hMorePuzzle) {
        // An installed puzzle whose id is this app's package opens this app's mode screen, not a
        // new activity.
        if (hMorePuzzle.getType() == MorePuzzle.TYPE_INSTALLED) {
            if (hMorePuzzle.getId().equals(m_hActivity.getPackageName())) {
                //  This puzzle: choose the mode
                m_hGame.switchScreen(ID_GAME_MODE);
            } else {
                //  Another installed puzzle: it tells this one to quit
                final Intent hIntent = new Intent();
                // The target is this app's ActivityGame class name, looked up inside the other
                // package.
                hIntent.setClassName(hMorePuzzle.getId(), ActivityGame.class.getName());
                m_hActivity.startActivity(hIntent);
            }
        } else {
            final Intent hIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hMorePuzzle.getMarketUri()));
            // When no app can handle the market URI, a long toast names the configured market
            // instead.
            if (isIntentAvailable(m_hActivity, hIntent)) {
                m_hActivity.startActivity(hIntent);
            } else {
                final String sMarketName = PuzzleConfig.getMarketDisplayName(PuzzleConfig.getMarketId(m_hActivity));
                Toast.makeText(m_hActivity, String.format(ResString.toast_market_not_installed, sMarketName), Toast.LENGTH_LONG).show();
            }
        }
    }

    private final AdapterView.OnItemClickListener m_hOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> hAdapter, View v, int iPos, long lId) {
            // Taps count only while this is the current screen, it is unlocked and it is not in
            // edit mode.
            if (iPos >= 0 && m_bIsCurrentScreen && !m_hGame.isScreenLocked() && m_hMorePuzzleSelected == null) {
                final MorePuzzle hMorePuzzle = m_hAdapter.getItem(iPos);
                // A null item starts nothing.
                if (hMorePuzzle != null) {
                    start(hMorePuzzle);
                }
            }
        }
    };

    private final AdapterView.OnItemLongClickListener m_hOnItemLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> hAdapterView, View hView, int iPos, long lId) {
            //  Only the installed puzzles keep an order of their own
            final MorePuzzle hMorePuzzle = m_hAdapter.getItem(iPos);
            // Long-pressing the puzzle that is already selected changes nothing. Long-pressing
            // another installed puzzle moves the selection to it.
            if (hMorePuzzle != null && hMorePuzzle.getType() == MorePuzzle.TYPE_INSTALLED && hMorePuzzle != m_hMorePuzzleSelected) {
                m_hMorePuzzleSelected = hMorePuzzle;
                switchEditMode();
            }
            // Returning true marks the long press as handled, so no item click follows it.
            return true;
        }
    };

    private final class ViewAdapter extends BaseAdapter {

        @Override
        public void notifyDataSetChanged() {
            // Every refresh first calls update() on the list, so size, item types and separators
            // reflect its latest contents before the ListView queries them.
            m_hMorePuzzleList.update();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return m_hMorePuzzleList.size();
        }

        @Override
        public MorePuzzle getItem(int iPos) {
            return m_hMorePuzzleList.get(iPos);
        }

        @Override
        public long getItemId(int iId) {
            // The position doubles as the row id.
            return iId;
        }

        @Override
        public int getViewTypeCount() {
            // The ListView only hands back a recycled view of the same type, which the casts in
            // getView rely on.
            return MorePuzzleList.NUMBER_TYPE;
        }

        @Override
        public int getItemViewType(int iPos) {
            return m_hMorePuzzleList.getItemViewType(iPos);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are enabled one by one through isEnabled, so rows the list marks as disabled
            // cannot be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int iPos) {
            return m_hMorePuzzleList.isEnabled(iPos);
        }

        @Override
        public View getView(int iPos, View vConvert, ViewGroup vgParent) {
            // Separator rows reuse a plain 20 dip text view and show only their section title.
            if (getItemViewType(iPos) == MorePuzzleList.TYPE_SEPARATOR) {
                final TextView tvSeparator = vConvert == null ? createTextView(m_hActivity, 20) : (TextView) vConvert;
                tvSeparator.setText(m_hMorePuzzleList.getSeparatorTitle(iPos));
                return tvSeparator;
            }

            // Item rows reuse a ListItem and overwrite its icon, texts and color each time it is
            // bound.
            final ListItem hListItem = vConvert == null ? new ListItem(m_hActivity) : (ListItem) vConvert;
            final MorePuzzle hMorePuzzle = getItem(iPos);

            // The icon is fetched from the puzzle each time its row is bound.
            hListItem.ivPuzzleIcon.setImageBitmap(hMorePuzzle.getIcon(m_hActivity));
            hListItem.tvPuzzleName.setText(hMorePuzzle.getPuzzleName());
            hListItem.tvDeveloperName.setText(hMorePuzzle.getDeveloperName());

            //  Change Text color if edit
            hListItem.tvPuzzleName.setTextColor(hMorePuzzle == m_hMorePuzzleSelected ? Color.RED : Color.WHITE);

            return hListItem;
        }

        /**
         * This is the shared style for separators and row texts: single line, bold white, size in
         * dip, with a thin black shadow.
         */
        private TextView createTextView(Context hContext, int iTextSize) {
            final TextView tvText = new TextView(hContext);
            tvText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvText.setSingleLine();
            tvText.setTextColor(Color.WHITE);
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iTextSize);
            tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            tvText.setShadowLayer(0.5f, 0, 0, Color.BLACK);
            return tvText;
        }

        /**
         * Each row shows a 48 dip icon beside a column holding the puzzle name and the developer
         * name, with 10 dip padding.
         */
        private final class ListItem extends LinearLayout {

            public final ImageView ivPuzzleIcon;
            public final TextView tvPuzzleName;
            public final TextView tvDeveloperName;

            public ListItem(Context hContext) {
                super(hContext);
                DisplayMetrics hMetrics = getResources().getDisplayMetrics();

                // It uses AbsListView.LayoutParams because the row is a direct child of the
                // ListView.
                setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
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
                vgTextContainer.setPadding(iDip10, 0, 0, 0);
                addView(vgTextContainer);

                tvPuzzleName = createTextView(hContext, 16);
                vgTextContainer.addView(tvPuzzleName);

                tvDeveloperName = createTextView(hContext, 14);
                vgTextContainer.addView(tvDeveloperName);
            }
        }
    }
}
