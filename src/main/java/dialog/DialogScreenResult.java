/*
 * Builds and fills the end-of-game result dialog. The constructor lays out a title, a player-name
 * field, two blocks of result lines and a single Next button once; onShow later fills them from a
 * ScreenPlayBase.ResultData according to the game mode. In progress and my-puzzle modes the new
 * moves and time are compared with the stored records, and beating either one marks a new record,
 * colours that line and shows the name field. Pressing Next stores the entered name when a record
 * was set, then hands control back through the dismiss listener given to onShow, so onShow must
 * run before the button is used.
 */
package dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cfg.Option;

import res.ResDimens;
import res.ResString;

import screen.ScreenPlayBase;

import view.ButtonContainer;
import view.TitleView;

public final class DialogScreenResult extends DialogScreenBase {
    /**
     * Id given to the only button; the click listener accepts this id and throws on any other.
     */
    private static final int      BUTTON_ID_NEXT = 0;
    /**
     * Longest player name the input field accepts; a LengthFilter cuts off longer typed or pasted
     * text.
     */
    private static final int      MAX_NAME_LENGTH = 20;

    private final Activity        m_hActivity;
    private final String          m_sMoves;
    private final String          m_sTime;
    private final TitleView       m_hTitle;
    private final EditText        m_etUsername;
    private final TextView        m_tvRecordTitle;
    private final TextView        m_tvBestMovesOld;
    private final TextView        m_tvBestTimeOld;
    private final TextView        m_tvBestMovesNew;
    private final TextView        m_tvBestTimeNew;

    /**
     * Supplied by each onShow call and invoked by the Next button; it stays null until the first
     * onShow, so a press before then throws a NullPointerException.
     */
    private DialogInterface.OnDismissListener m_hOnDismiss;

    /**
     * Set by the last onShow. It is true only in record-keeping modes when the new moves or time
     * beat the stored ones, and it decides whether Next saves the name.
     */
    private boolean               m_bNewRecord = false;

    private final View.OnClickListener m_hOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case BUTTON_ID_NEXT:
                // Only a new record shows the name field, so only then is the name saved. An empty
                // field falls back to the default name rather than storing an empty string.
                if (m_bNewRecord) {
                    String sUsername = m_etUsername.getText().toString();
                    if (TextUtils.isEmpty(sUsername))
                        sUsername = ResString.default_user_name;
                    SharedPreferences hPref = PreferenceManager.getDefaultSharedPreferences(m_hActivity);
                    // commit() writes synchronously, so the name is stored before the dismiss
                    // callback runs, and the next record's name field reads it back as its
                    // prefill.
                    hPref.edit().putString(ScreenPlayBase.PREF_KEY_PLAYER_NAME, sUsername).commit();
                }
                // Passes the dialog manager, not this view, as the DialogInterface that the
                // caller's listener receives.
                m_hOnDismiss.onDismiss(m_hDialogManager);
                break;
            default:
                throw new RuntimeException("Invalid view id");
            }
        }
    };

    /**
     * Creates every child view once. onShow only changes text, colours and visibility, so the same
     * layout is reused for each result.
     */
    @SuppressWarnings("deprecation")
    public DialogScreenResult(Activity hActivity, DialogManager hDialogManager) {
        super(hActivity, hDialogManager);
        m_hActivity = hActivity;
        m_sMoves = ResString.dialog_screen_result_label_moves;
        m_sTime = ResString.dialog_screen_result_label_time;

        // ContentView
        DisplayMetrics hMetrics = getResources().getDisplayMetrics();
        // Title
        m_hTitle = new TitleView(hActivity, hMetrics);
        addView(m_hTitle);
        // EditText
        m_etUsername = new EditText(hActivity);
        m_etUsername.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        // Selecting all on focus lets the player type over the prefilled name instead of deleting
        // it first.
        m_etUsername.setSelectAllOnFocus(true);
        m_etUsername.setSingleLine(true);
        m_etUsername.setRawInputType(InputType.TYPE_CLASS_TEXT);
        m_etUsername.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_etUsername.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_NAME_LENGTH) });
        m_etUsername.setText(ResString.default_user_name);
        addView(m_etUsername);
        // Text
        LinearLayout vgTextContainer = new LinearLayout(hActivity);
        // Zero height with weight 1 lets the text block take the vertical space left between the
        // name field and the button row.
        vgTextContainer.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1.0f));
        vgTextContainer.setOrientation(LinearLayout.VERTICAL);
        vgTextContainer.setGravity(Gravity.CENTER);
        final int iDip20 = ResDimens.getDip(hMetrics, 20);
        vgTextContainer.setPadding(iDip20, 0, iDip20, 0);
        addView(vgTextContainer);
        // Text - Overall
        m_tvRecordTitle = createTextView(hActivity, 25, 1.0f);
        m_tvRecordTitle.setText(ResString.dialog_screen_result_label_record);
        vgTextContainer.addView(m_tvRecordTitle);
        m_tvBestMovesOld = createTextView(hActivity, 16, 0.5f);
        vgTextContainer.addView(m_tvBestMovesOld);
        m_tvBestTimeOld = createTextView(hActivity, 16, 0.5f);
        // Bottom padding separates the record block from the "your result" block below it.
        m_tvBestTimeOld.setPadding(0, 0, 0, iDip20);
        vgTextContainer.addView(m_tvBestTimeOld);
        // Text - Current
        TextView tvYourResultTitle = createTextView(hActivity, 25, 1.0f);
        tvYourResultTitle.setText(ResString.dialog_screen_result_label_your_result);
        vgTextContainer.addView(tvYourResultTitle);
        m_tvBestMovesNew = createTextView(hActivity, 16, 0.5f);
        vgTextContainer.addView(m_tvBestMovesNew);
        m_tvBestTimeNew = createTextView(hActivity, 16, 0.5f);
        vgTextContainer.addView(m_tvBestTimeNew);
        // ButtonContainer
        ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
        vgButtonContainer.createButton(BUTTON_ID_NEXT, "btn_img_next", m_hOnClick);
        addView(vgButtonContainer);
    }

    /**
     * Builds a full-width, single-line, bold white label with its text size in dip. The black
     * shadow has no offset, so it outlines the text; the radius sets how thick the outline is, 1.0
     * for headings and 0.5 for value lines.
     */
    private TextView createTextView(Context hContext, int iTextSize, float fShadowRadius) {
        TextView tvText = new TextView(hContext);
        tvText.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        tvText.setSingleLine(true);
        tvText.setTextColor(Color.WHITE);
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iTextSize);
        tvText.setShadowLayer(fShadowRadius, 0.0f, 0.0f, Color.BLACK);
        tvText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return tvText;
    }

    /**
     * Stores the listener for the Next button and fills the views for the mode. Hot-seat and
     * unknown modes throw a RuntimeException, so callers may pass only the three handled modes.
     */
    public void onShow(ScreenPlayBase.ResultData hResultData, DialogInterface.OnDismissListener hOnDismiss) {
        m_hOnDismiss = hOnDismiss;
        switch (hResultData.iGameMode) {
        case Option.GAME_MODE_PROGRESS:
        case Option.GAME_MODE_MY_PUZZLE:
            setResultForDefaultMode(hResultData);
            break;
        case Option.GAME_MODE_CASUAL:
            setResultForCasualMode(hResultData);
            break;
        case Option.GAME_MODE_HOT_SEAT:
            throw new RuntimeException("TODO");
        default:
            throw new RuntimeException("Invalid game mode");
        }
    }

    /**
     * Casual mode keeps no records. The record block and name field are hidden, both result lines
     * are reset to white, and m_bNewRecord is cleared so Next saves no name.
     */
    private void setResultForCasualMode(ScreenPlayBase.ResultData hResultData) {
        long lTimeInMsNew = hResultData.lTimeInMsNew;
        int iMovesNew = hResultData.iMovesNew;
        m_tvRecordTitle.setVisibility(View.GONE);
        m_tvBestMovesOld.setVisibility(View.GONE);
        m_tvBestTimeOld.setVisibility(View.GONE);
        m_tvBestMovesNew.setTextColor(Color.WHITE);
        m_tvBestTimeNew.setTextColor(Color.WHITE);
        m_tvBestMovesNew.setText(new StringBuilder(m_sMoves).append(": ").append(iMovesNew).toString());
        // Milliseconds are divided by 1000 and printed with three decimals, so 12345 ms shows as
        // ": 12.345 s". String.format uses the default locale, which may print a comma as the
        // decimal mark.
        m_tvBestTimeNew.setText(new StringBuilder(m_sTime).append(String.format(": %.3f s", lTimeInMsNew/1000.0f)).toString());
        m_hTitle.setTitle(ResString.dialog_screen_result_title_result);
        m_etUsername.setVisibility(View.GONE);
        m_bNewRecord = false;
    }

    /**
     * An old value of zero or below means no record exists and is shown as "---". Otherwise the
     * value is followed by the record holder's name in parentheses.
     */
    private void setResultForDefaultMode(ScreenPlayBase.ResultData hResultData) {
        String sMovesOldName = hResultData.sMovesNameRecord;
        int iMovesOld = hResultData.iMovesRecord;
        String sTimeInMsOldName = hResultData.sTimeInMsNameRecord;
        long lTimeInMsOld = hResultData.lTimeInMsRecord;
        long lTimeInMsNew = hResultData.lTimeInMsNew;
        int iMovesNew = hResultData.iMovesNew;
        // Show views
        m_tvRecordTitle.setVisibility(View.VISIBLE);
        m_tvBestMovesOld.setVisibility(View.VISIBLE);
        m_tvBestTimeOld.setVisibility(View.VISIBLE);
        // Old moves
        if (iMovesOld <= 0)
            m_tvBestMovesOld.setText(new StringBuilder(m_sMoves).append(": ---").toString());
        else
            m_tvBestMovesOld.setText(new StringBuilder(m_sMoves).append(": ").append(iMovesOld).append(" (").append(sMovesOldName).append(")").toString());
        // Old time
        if (lTimeInMsOld <= 0)
            m_tvBestTimeOld.setText(new StringBuilder(m_sTime).append(": ---").toString());
        else
            m_tvBestTimeOld.setText(new StringBuilder(m_sTime).append(String.format(": %.3f s", lTimeInMsOld/1000.0f)).append(" (").append(sTimeInMsOldName).append(")").toString());
        // New
        // New moves
        m_tvBestMovesNew.setText(new StringBuilder(m_sMoves).append(": ").append(iMovesNew).toString());
        // New time
        m_tvBestTimeNew.setText(new StringBuilder(m_sTime).append(String.format(": %.3f s", lTimeInMsNew/1000.0f)).toString());
        // New record?
        m_bNewRecord = false;
        // New moves
        if (iMovesOld <= 0 || iMovesNew < iMovesOld) {
            // A new record needs either no old record or a strictly lower value. With 30 old
            // moves, 28 new moves sets a record but 30 does not. Moves and time are judged
            // separately, and either one is enough.
            m_bNewRecord = true;
            // Beaten values are drawn in red and the others are set back to white, because the
            // views keep their colours from earlier results.
            m_tvBestMovesNew.setTextColor(0xffe34343);
        } else
            m_tvBestMovesNew.setTextColor(Color.WHITE);
        // New time
        if (lTimeInMsOld <= 0 || lTimeInMsNew < lTimeInMsOld) {
            m_bNewRecord = true;
            m_tvBestTimeNew.setTextColor(0xffe34343);
        } else
            m_tvBestTimeNew.setTextColor(Color.WHITE);
        // New record?
        if (m_bNewRecord) {
            m_hTitle.setTitle(ResString.dialog_screen_result_title_new_record);
            m_etUsername.setVisibility(View.VISIBLE);
            // Get name from previous game
            SharedPreferences hPref = PreferenceManager.getDefaultSharedPreferences(m_hActivity);
            // Prefills the name saved after the last record, or the default name if none has been
            // stored.
            m_etUsername.setText(hPref.getString(ScreenPlayBase.PREF_KEY_PLAYER_NAME, ResString.default_user_name));
        } else {
            m_hTitle.setTitle(ResString.dialog_screen_result_title_result);
            m_etUsername.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean unlockScreenOnDismiss() {
        return false;
    }

    /**
     * Clears the texts that onShow sets. The record heading is not cleared because it keeps the
     * fixed text set in the constructor.
     */
    @Override
    public void cleanUp() {
        super.cleanUp();
        m_hTitle.setTitle(null);
        m_tvBestMovesOld.setText(null);
        m_tvBestTimeOld.setText(null);
        m_tvBestMovesNew.setText(null);
        m_tvBestTimeNew.setText(null);
        m_etUsername.setText(null);
    }
}
