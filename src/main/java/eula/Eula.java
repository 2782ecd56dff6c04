/*
 * Shows a full-screen licence dialog until the current licence version has been accepted. showEula
 * reads the accepted version from a private preferences file and, if it differs, posts a
 * DialogEula to be shown; the dialog renders HTML text from a classpath resource in a WebView. OK
 * stores the current version and closes the dialog. Cancel stores the refused marker, closes the
 * dialog and finishes the activity, so the dialog appears again on the next call.
 */
package eula;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import helper.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import res.Res;
import res.ResDimens;
import res.ResString;

import view.ButtonContainer;
import view.TitleView;

public final class Eula {
    /**
     * Stored on Cancel and used as the default when nothing is stored, so both cases show the
     * dialog again.
     */
    private static final int    EULA_VERSION_REFUSED = -1;
    /**
     * Only a stored value equal to this skips the dialog.
     */
    private static final int    EULA_VERSION = 1;
    private static final String PREF_FILE_EULA = "pref_file_eula";
    private static final String PREF_KEY_EULA_VERSION_ACCEPTED = "PREF_KEY_EULA_VERSION_ACCEPTED";
    private static final int    BUTTON_ID_CANCEL = 0;
    private static final int    BUTTON_ID_OK = 1;

    public static void showEula(Activity hActivity) {
        // Get accepted EULA version from SharedPrefs
        SharedPreferences hPref = hActivity.getSharedPreferences(PREF_FILE_EULA, Activity.MODE_PRIVATE);
        // On a first run the key is missing and -1 is returned, which differs from 1, so the
        // dialog is shown.
        int iVersion = hPref.getInt(PREF_KEY_EULA_VERSION_ACCEPTED, EULA_VERSION_REFUSED);
        if (EULA_VERSION != iVersion) {
            final DialogEula hDialogEula = new DialogEula(hActivity, hPref);
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, such as the UI thread. Posting defers show until the current
            // message, for example onCreate, has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    hDialogEula.show();
                }
            });
        }
    }

    /**
     * A non-cancelable, untitled, full-screen dialog: back cannot close it, so the only way out is
     * one of its two buttons.
     */
    final static class DialogEula extends Dialog {
        final Activity          m_hActivity;
        final SharedPreferences m_hPref;
        private final View.OnClickListener m_hOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case BUTTON_ID_OK:
                    // commit() writes synchronously, so the acceptance is stored before the dialog
                    // closes.
                    m_hPref.edit().putInt(PREF_KEY_EULA_VERSION_ACCEPTED, EULA_VERSION).commit();
                    dismiss();
                    break;
                case BUTTON_ID_CANCEL:
                    m_hPref.edit().putInt(PREF_KEY_EULA_VERSION_ACCEPTED, EULA_VERSION_REFUSED).commit();
                    dismiss();
                    // After a refusal, finishing the activity closes the screen that called
                    // showEula.
                    m_hActivity.finish();
                    break;
                default:
                    throw new RuntimeException("Invalid view id");
                }
            }
        };

        public DialogEula(Activity hActivity, SharedPreferences hPref) {
            super(hActivity);
            m_hActivity = hActivity;
            m_hPref = hPref;

            // Remove title bar
            setCancelable(false);
            // requestWindowFeature must be called before content is set, which happens at the end
            // of this constructor.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // View
            RelativeLayout vgRoot = new RelativeLayout(hActivity);
            vgRoot.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
            // Background
            ImageView ivBackground = new ImageView(hActivity);
            ivBackground.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
            ivBackground.setImageResource(Res.drawable(hActivity, "background"));
            ivBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            vgRoot.addView(ivBackground);
            // ContentView
            LinearLayout vgContentRoot = new LinearLayout(hActivity);
            vgContentRoot.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
            vgContentRoot.setOrientation(LinearLayout.VERTICAL);
            vgContentRoot.setGravity(Gravity.CENTER);
            vgRoot.addView(vgContentRoot);
            // Title
            DisplayMetrics hMetrics = hActivity.getResources().getDisplayMetrics();
            TitleView hTitle = new TitleView(hActivity, hMetrics);
            hTitle.setTitle(ResString.eula_title);
            vgContentRoot.addView(hTitle);
            // Content
            WebView wvContent = new WebView(hActivity);
            wvContent.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f));
            final int iDip10 = ResDimens.getDip(hMetrics, 10);
            wvContent.setPadding(iDip10, iDip10, iDip10, iDip10);
            wvContent.setBackgroundColor(Color.BLACK);
            // The file is passed as HTML, so its markup is rendered rather than shown as plain
            // text.
            wvContent.loadData(getEulaText(), "text/html", "UTF-8");
            vgContentRoot.addView(wvContent);
            // Buttons
            ButtonContainer vgButtonContainer = new ButtonContainer(hActivity);
            vgButtonContainer.createButton(BUTTON_ID_CANCEL, "btn_img_cancel", m_hOnClick);
            vgButtonContainer.createButton(BUTTON_ID_OK, "btn_img_ok", m_hOnClick);
            vgContentRoot.addView(vgButtonContainer);
            // Set fullscreen
            Window hWindow = getWindow();
            // The transparent background and match-parent size let the root layout, with its own
            // background image, fill the screen.
            hWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // Somehow get rid of the default background
            WindowManager.LayoutParams hLayoutParams = hWindow.getAttributes();
            hLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            hLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            hLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            hWindow.setAttributes(hLayoutParams);
            // Set contentView
            hWindow.setContentView(vgRoot);
        }

        private final String getEulaText() {
            // For package eula this resolves to "/eula/eula", looked up from the classpath root.
            String sFilePath = "/"+Eula.class.getPackage().getName()+"/eula";
            StringBuffer sbEula = new StringBuffer();
            InputStream hInputStream = Eula.class.getResourceAsStream(sFilePath);
            BufferedReader hReader = null;
            try {
                hReader = new BufferedReader(new InputStreamReader(hInputStream));
                String sLine;
                // Each line gets a newline appended, because readLine strips it.
                while ((sLine = hReader.readLine()) != null)
                    sbEula.append(sLine).append("\n");
            } catch (IOException e) {
                // Read errors are rethrown unchecked, so a failed read aborts the dialog's
                // construction.
                throw new RuntimeException(e);
            } finally {
                // Runs whether reading succeeded or failed, so the reader is passed for closing in
                // both cases.
                Global.closeReader(hReader);
            }
            return sbEula.toString();
        }

    }
}
