package screen;

import android.app.Activity;

import game.IGame;

public final class ScreenGameMode extends ScreenBase
{
	
	
	public ScreenGameMode(Activity hActivity, IGame hGame)
	{
		super(ID_GAME_MODE, hActivity, hGame);
	}
	
	
	@Override
	public boolean beforeShow(int iSwitchBackScreenId, boolean bReset, Object hData)
	{
		super.beforeShow(iSwitchBackScreenId, bReset, hData);
		
		return true;
	}
	

	
	
	
	
	@Override
	protected void onClick(int iViewId)
	{
		super.onClick(iViewId);
	}
}
