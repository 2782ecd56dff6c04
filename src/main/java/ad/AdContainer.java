/*
 * Fixed-height black strip that hosts one AdWhirlLayout banner. setAdWhirlKey picks a key, builds
 * a new AdWhirlLayout with this container as its interface, and swaps it in as the only child.
 * check rebuilds the layout with the last chosen key when the device is online but no layout,
 * manager or active ration exists.
 */
package ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;

import helper.Constants;
import helper.Global;

import java.util.Random;

import main.PuzzleTypeConfig;

import res.ResDimens;

public final class AdContainer extends LinearLayout implements AdWhirlLayout.AdWhirlInterface
{
	private final int m_iDipAdHeight; 
	
	private AdWhirlLayout m_hAdWhirlLayout;
	private String m_sAdWhirlKey;

	// Share of requests that use the puzzle's own AdWhirl key.
	private static final int HOW_MANY_PERCENT_FOR_PUZZLE = 60;
	private static final int MAX_PERCENT = 100;

	public AdContainer(final Context hContext)
	{
		super(hContext);

		// Pixel height derived from 52 dip for the current display metrics. It is used for both
		// this container and the child layout.
		m_iDipAdHeight = ResDimens.getDip(getResources().getDisplayMetrics(), 52);
		setBackgroundColor(Color.BLACK);
		
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, m_iDipAdHeight));
	}

	public void setAdWhirlKey(final Activity hActivity, final String sAdWhirlKeyPuzzle)
	{
		if (doSetAdWhirlKeyPuzzle(sAdWhirlKeyPuzzle))
		{
			m_sAdWhirlKey = sAdWhirlKeyPuzzle;
		}
		else
		{
			m_sAdWhirlKey = PuzzleTypeConfig.AD_WHIRL_KEY;
		}
		
		m_hAdWhirlLayout = new AdWhirlLayout(hActivity, m_sAdWhirlKey);
		m_hAdWhirlLayout.setAdWhirlInterface(this);
		m_hAdWhirlLayout.setBackgroundColor(Color.BLACK);
		
		try
		{
			// Clearing first keeps a single child when check calls this again.
			removeAllViews();
			addView(m_hAdWhirlLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, m_iDipAdHeight));
		}
		catch (Exception ex)
		{
			if (Constants.debug())
			{
				ex.printStackTrace();
			}
		}
		
	}

	private boolean doSetAdWhirlKeyPuzzle(String sAdWhirlKeyPuzzle)
	{
		if (TextUtils.isEmpty(sAdWhirlKeyPuzzle))
		{
			return false;
		}
		else
		{
			final Random hRandom = new Random();
			
			// nextInt(100) yields 0 to 99, so 60 of the 100 values pick the puzzle key: 42 returns
			// true, 75 returns false.
			int iCurrent = hRandom.nextInt(MAX_PERCENT);

			if (iCurrent < HOW_MANY_PERCENT_FOR_PUZZLE) // 60%
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	@Override
	public void adWhirlGeneric()
	{
	}

	public void check(final Activity hActivity)
	{
		// The stored key goes through the random choice again. While it is still null, the config
		// key is used.
		if (Global.hasInternetConnection(hActivity) && (m_hAdWhirlLayout == null || m_hAdWhirlLayout.adWhirlManager == null || m_hAdWhirlLayout.activeRation == null))
		{
			setAdWhirlKey(hActivity, m_sAdWhirlKey);
		}
	}
}
