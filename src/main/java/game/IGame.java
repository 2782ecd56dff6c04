/*
 * Declares what screens and dialogs reach the game through: current puzzle, handler, dialog
 * manager, screen locking, screen switching with optional reset flag and data, and quitting.
 */
package game;

import android.os.Handler;

import data.Puzzle;

import dialog.DialogManager;

public interface IGame
{
	Puzzle getPuzzle();

	Handler getHandler();

	DialogManager getDialogManager();

	void lockScreen();

	void unlockScreen();

	boolean isScreenLocked();

	void switchScreen(int iScreenId);

	void switchScreen(int iScreenId, Object hData);

	void switchScreen(int iScreenId, boolean bResetScreen);

	void switchScreen(int iScreenId, boolean bResetScreen, Object hData);

	void quit();
}
