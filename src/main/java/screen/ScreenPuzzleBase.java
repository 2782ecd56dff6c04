/*
 * Base for screens that work on a puzzle, keeping the one the game returns when the screen is
 * constructed.
 */
package screen;

import android.app.Activity;

import data.Puzzle;

import game.IGame;

public abstract class ScreenPuzzleBase extends ScreenBase
{
	protected final Puzzle m_hPuzzle;

	public ScreenPuzzleBase(int iScreenId, Activity hActivity, IGame hGame)
	{
		super(iScreenId, hActivity, hGame);

		m_hPuzzle = hGame.getPuzzle();
	}
}
