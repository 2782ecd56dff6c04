package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import helper.Constants;
import helper.Global;
import helper.L;
import helper.PuzzleConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;

import main.PuzzleTypeConfig;

/**
 * Puzzle verify util
 */
public final class PuzzleVerifier {

	private static final String PREF_KEY_VERIFY_WEEK_NUMBER = "PREF_KEY_VERIFY_WEEK_NUMBER";
	
	/** Web base **/
	private static final String WEB_DATA_SEPARATOR = ":";
	private static final String WEB_DATA_COMMENT_TAG = "//";
	
	private static final String WEB_DEV_DATA_DIR = "Developer";
	private static final String WEB_DEV_CHECK_FILE = "check.txt";
	private static final String WEB_DEV_BASE_URL = PuzzleConfig.WEB_BASE_URL + WEB_DEV_DATA_DIR + "/";
	private static final String WEB_DEV_FILE_PREF = PuzzleTypeConfig.FOLDER_NAME +  "_";
	private static final String WEB_DEV_FILE_EXT = ".txt";
	
	/**
	 * Verify puzzle has an agreement from publisher
	 * 
	 * @param ctx Context
	 * @param puzzle the puzzle to check
	 * @return {@code true} puzzle is valid, {@code false} otherwise
	 */
	public static synchronized boolean verifiy(final Context ctx, Puzzle puzzle) {
		if (puzzle == null) {
			return false;
		}
		
		final String developerName = puzzle.getDeveloperName();
		if (TextUtils.isEmpty(developerName)) {
			return false;
		}
		
		final String puzzleId = puzzle.getId();
		
		// Check the SDCard (first load)
		HashSet<String> puzzleIds = loadRegisteredPuzzleIdFromSD(developerName);
		
		// A hit in the stored list succeeds without waiting for the web. The refresh runs at most
		// once per distinct week number.
		if (puzzleIds != null && puzzleIds.contains(puzzleId)) {
			// Success
			updatePuzzleIdInBackground(ctx, developerName);
			return true;
		} else {
			// Load from web (second load)
			puzzleIds = loadRegisteredPuzzleIdFromWeb(ctx, developerName);
			// A null set means the list could not be checked: there is no connection, or the load
			// failed and the check file was unreachable too. Such puzzles are allowed.
			if (puzzleIds == null) {
				// Cannot check, allow
				return true;
			}
			
			// An empty set can come back when the load failed but the check file still answered,
			// so the load is tried once more. If it is empty again, nothing is saved and the
			// method returns false.
			if (puzzleIds.isEmpty()) {
				// Empty result, recheck
				puzzleIds = loadRegisteredPuzzleIdFromWeb(ctx, developerName);
				if (puzzleIds == null) {
					return true;
				}
			}
			
			// Save on SD
			saveRegisteredPuzzleIdToSD(developerName, puzzleIds);
			
			return puzzleIds.contains(puzzleId);
		}
	}
	
	/**
	 * Update puzzle data if it is time
	 * 
	 * @param ctx Context
	 * @param developerName name of the developer
	 */
	private static synchronized void updatePuzzleIdInBackground(final Context ctx, 
			final String developerName) {
		if (isTimeToUpdate(ctx)) {
			// Update in a background thread
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Setup
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					
					// This runs on the new thread but still takes the class lock, so verify calls
					// wait while this web load runs.
					final HashSet<String> puzzleIds = loadRegisteredPuzzleIdFromWeb(ctx, developerName);
					if (puzzleIds == null) {
						return;
					}
					final boolean ok = saveRegisteredPuzzleIdToSD(developerName, puzzleIds);
					if (ok) {
						final Time d = new Time();
						d.setToNow();
						final int currentWeekNumber = d.getWeekNumber();
						final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
						// The week is stored only after a successful save, so a failed refresh is
						// tried again on the next verify.
						pref.edit().putInt(PREF_KEY_VERIFY_WEEK_NUMBER, currentWeekNumber).commit();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Checking if it is time to update puzzle data files
	 * 
	 * @param ctx Context
	 * @return {@code true} if the week changed since the last update
	 */
	private static synchronized boolean isTimeToUpdate(final Context ctx) {
		final Time d = new Time();
		d.setToNow();
		final int currentWeekNumber = d.getWeekNumber();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		final int lastWeekNumber = pref.getInt(PREF_KEY_VERIFY_WEEK_NUMBER, -1);
		
		// Only the week number is stored and compared. The default of -1 makes the first call
		// always due.
		return currentWeekNumber != lastWeekNumber;
	}
	
	/**
	 * Load the list of available puzzle on web 
	 * 
	 * @param ctx Context
	 * @return all available puzzle id, {@code null} error occurs
	 */
	@SuppressWarnings("unused")
	private static synchronized HashSet<String> loadRegisteredPuzzleIdFromWeb(final Context ctx, 
			final String developerName) {
		L.v("Load registered addon id from web: " + developerName);
		
		// No internet connection, cannot load
		if (!Global.hasInternetConnection(ctx)) {
			return null;
		}
		
		final HashSet<String> puzzleIds = new HashSet<String>();
		
		// Setup
		BufferedReader reader = null;
		boolean hasError = false;
		
		try {
			final URI fileUri = new URI(WEB_DEV_BASE_URL);
			final String filePath = fileUri.getPath()
									+ WEB_DEV_FILE_PREF
									+ developerName
									+ WEB_DEV_FILE_EXT;
			// The multi-argument URI constructor quotes characters that are illegal in a path. A
			// developer name with a space is sent as %20.
			final URI realUri = new URI(fileUri.getScheme(), null, fileUri.getHost(), fileUri.getPort(),
					filePath, null, null
					);
			
			// Build connection objects
			final InputStreamReader inputStream = new InputStreamReader(realUri.toURL().openStream());
			reader = new BufferedReader(inputStream, 1024);
			
			// Read the file
			for (;;) {
				final String temp = reader.readLine();
				if (temp == null) {
					break;
				}
				
				final String line = temp.trim();
				if (TextUtils.isEmpty(line) ||
					line.startsWith(WEB_DATA_COMMENT_TAG)) {
					continue;
				}
				
				// Only the text before the first separator is the id. For example, "abc:Title"
				// gives "abc". A bare ":" splits to an empty array, which the length check skips.
				final String[] words = line.split(WEB_DATA_SEPARATOR);
				if (words.length < 1) {
					continue;
				}
				
				final String puzzleId = words[0].trim();
				if (!TextUtils.isEmpty(puzzleId)) {
					puzzleIds.add(puzzleId);
				}
			}
		} catch (SocketException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			hasError = true;
		} catch (SocketTimeoutException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			hasError = true;
		} catch (UnknownHostException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			hasError = true;
		} catch (FileNotFoundException e) {
			if (Constants.debug()) {
				// Debug builds throw here instead of treating a missing file as a load error.
				throw new RuntimeException(developerName, e);
			}
			hasError = true;
		} catch (Exception e) {
			if (Constants.debug()) {
				throw new RuntimeException(developerName, e);
			}
			hasError = true;
		} finally {
			Global.closeReader(reader);
		}
		
		// Loading failed and the server is down, cannot check
		if (hasError && !isServerRunning()) {
			return null;
		}
		
		return puzzleIds;
	}
	
	/**
	 * Check if the web server is alive to serve
	 * 
	 * @return
	 * <ul>
	 * <li>{@code true} server running
	 * <li>{@code false} server not running
	 * </ul>
	 */
	private static synchronized boolean isServerRunning() {
		// Try to load the check file
		try {
			final URL actualUrl = new URL(WEB_DEV_BASE_URL + WEB_DEV_CHECK_FILE);
			// Opening the stream is enough to count the server as running. Nothing is read from
			// it.
			actualUrl.openStream();
		} catch (UnknownHostException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			return false;
		} catch (ConnectException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			return false;
		} catch (SocketTimeoutException e) {
			if (Constants.debug()) {
				e.printStackTrace();
			}
			return false;
		} catch (FileNotFoundException e) {
			if (Constants.debug()) {
				throw new RuntimeException(e);
			}
			return false;
		} catch (Exception e) {
			if (Constants.debug()) {
				throw new RuntimeException(e);
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * Load the list of available puzzle on SDCard
	 * 
	 * @param developerName name of the developer
	 * @return puzzle id list, {@code null} error occurs
	 */
	@SuppressWarnings({
			"rawtypes", 
			"unchecked" })
	private static synchronized HashSet<String> loadRegisteredPuzzleIdFromSD(final String developerName) {
		final File dir = getDeveloperDir();
		final File file = new File(dir, developerName);
		L.v("Load registered puzzle id from SD: " + file.getAbsolutePath());
		
		if (!Global.isSDCardAvailable()) {
			if (Constants.debug()) {
				L.v("SD Card unmounted or not present");
			}
			return null;
		} else if (!file.exists()) {
			L.v("File does not exsits: " + file.getAbsolutePath());
			return null;
		} else {
			ObjectInputStream objectInput = null;
			try {
				objectInput = new ObjectInputStream(
									new BufferedInputStream(
											new FileInputStream(file), 8192));
				// The cast does not check element types. A file holding another type raises
				// ClassCastException and is deleted.
				return (HashSet) objectInput.readObject();
			} catch (ClassCastException e) {
				if (Constants.debug()) {
					e.printStackTrace();
				}
				file.delete();
			} catch (ClassNotFoundException e) {
				if (Constants.debug()) {
					e.printStackTrace();
				}
				file.delete();
			} catch (IOException e) {
				// On read errors the file is kept. Only a class or type mismatch deletes it.
				if (Constants.debug()) {
					throw new RuntimeException(file.getAbsolutePath(), e);
				}
			} catch (Exception e) {
				if (Constants.debug()) {
					throw new RuntimeException(file.getAbsolutePath(), e);
				}
			} finally {
				Global.closeInputStream(objectInput);
			}
		}
		
		return null;
	}
	
	/**
	 * Save the given puzzle id list to SDCard
	 * 
	 * @param developerName name of the developer
	 * @param puzzleIds puzzle id list to save
	 * @return
	 * <ul>
	 * <li>{@code true} save OK
	 * <li>{@code false} error occurs
	 * </ul>
	 */
	private static synchronized boolean saveRegisteredPuzzleIdToSD(
			final String developerName, 
			final HashSet<String> puzzleIds) {
		final File dir = getDeveloperDir();
		// The list is written to a .tmp file and then renamed to the name the loader reads.
		final File tmp = new File(dir, developerName + ".tmp");
		L.v("Save registered puzzle id to SD: " + tmp.getAbsolutePath());
		
		if (!Global.isSDCardAvailable()) {
			if (Constants.debug()) {
				L.v("SD Card unmounted or not present");
			}
		} else if (puzzleIds == null ||
				puzzleIds.isEmpty()) {
			if (Constants.debug()) {
				L.v("No registred puzzle id data");
			}
		} else {
			ObjectOutputStream writer = null;
			try {
				tmp.getParentFile().mkdirs();
				tmp.createNewFile();
				
				writer = new ObjectOutputStream(
								new FileOutputStream(tmp));
				writer.writeObject(puzzleIds);
				
				final File real = new File(dir, developerName);
				if (tmp.renameTo(real)) {
					return true;
				}
			} catch (IOException e) {
				if (Constants.debug()) {
					throw new RuntimeException(tmp.getAbsolutePath(), e);
				}
			} catch (Exception e) {
				if (Constants.debug()) {
					throw new RuntimeException(tmp.getAbsolutePath(), e);
				}
			} finally {
				Global.closeOutputStream(writer);
			}
		}
		
		return false;
	}
	
	/**
	 * Get the where developer data files store the SDCard
	 * 
	 * @return the developer dir
	 */
	private static synchronized File getDeveloperDir() {
		final File dir = new File(PuzzleConfig.ROOT_DIR_HIDDEN + "Developer");
		// This is called on every load and save. If the directory already exists, the result of
		// mkdirs is ignored.
		dir.mkdirs();
		return dir;
	}
	
}
