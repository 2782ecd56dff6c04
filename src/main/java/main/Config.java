/*
 * Development configuration whose only override makes the ad key lookup return null.
 */
package main;

import helper.PuzzleConfig;

public final class Config extends PuzzleConfig.DevConfig
{
	@Override
	public String getAdWhirlKey()
	{
		return null;
	}
}
