/*
 * Stand-in for the AdWhirl ad service's layout (the ad service is not rebuilt here).
 * It keeps just what ad/AdContainer uses and shows no ad: no ad manager is ever
 * created, so adWhirlManager and activeRation stay null.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout
{
	public interface AdWhirlInterface
	{
		void adWhirlGeneric();
	}

	public Object adWhirlManager;

	public Object activeRation;

	private AdWhirlInterface m_hAdWhirlInterface;

	public AdWhirlLayout(final Activity hActivity, final String sKey)
	{
		super(hActivity);
	}

	public void setAdWhirlInterface(final AdWhirlInterface hAdWhirlInterface)
	{
		m_hAdWhirlInterface = hAdWhirlInterface;
	}
}
