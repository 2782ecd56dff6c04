/*
 * Holds three public static strings, not final, naming a folder, a start action and an ad key.
 */
package main;

public final class PuzzleTypeConfig
{
	public static String FOLDER_NAME = "PuzzleBoxMature";
	public static String START_PUZZLE_ACTION = "com.cydazo.puzzlebox.mature.START";
	public static String AD_WHIRL_KEY = "YOUR_ADWHIRL_KEY";
}
