/*
 * Builds and stores the data behind a two-section list: puzzles installed on the device for the
 * same market, and puzzles from a web listing that are not installed. The installed section comes
 * from a package query, keeps a user-chosen order in a serialized file on external storage, and is
 * reordered by the move methods. The market section is read from a serialized cache or fetched
 * from a pipe-separated web file; icons are then downloaded, stale icons deleted, and the result
 * merged and saved, with a stored day of year deciding when to fetch again. Callers fill the
 * internal lists and call update() to copy them into the lists that size(), get() and
 * getItemViewType() read. The nested MorePuzzleProgress keeps per-puzzle image counts and
 * next-unsolved indexes in one serialized file.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import helper.Constants;
import helper.Global;
import helper.L;
import helper.PuzzleConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import main.PuzzleTypeConfig;

import res.ResString;

/**
 * Not thread-confined: the web, icon and market-file methods are synchronized on the instance, but
 * the installed-list methods and the list accessors are not, so callers must keep those on one
 * thread.
 */
public final class MorePuzzleList
{
	/**
	 * View types returned by getItemViewType; a separator row is index 0 and the row right after
	 * the installed puzzles.
	 */
	public static final int TYPE_SEPARATOR = 0;
	public static final int TYPE_PUZZLE = 1;
	/**
	 * Count of distinct view types, matching the two constants above.
	 */
	public static final int NUMBER_TYPE = 2;
	
	private static final int BUFFER_SIZE = 8192;
	private static final String MORE_PUZZLE_DIR = "MorePuzzle";
	private final static String MORE_PUZZLE_INSTALLED_FILE_NAME = "more_puzzle_installed.dat";
	/**
	 * Stores the day of year of the last successful web sync, or -1 to force a new sync.
	 */
	private static final String PREF_KEY_SYNCH_MORE_PUZZLE_MARKET_YEAR_DAY = "PREF_KEY_SYNCH_MORE_PUZZLE_MARKET_YEAR_DAY";
	private static final String WEB_MORE_PUZZLE_MARKET_BASE_URL = PuzzleConfig.WEB_BASE_URL + MORE_PUZZLE_DIR + "/";
	/**
	 * A single pipe; it is wrapped in a regex character class when splitting, because a bare pipe
	 * means alternation in a regex.
	 */
	private static final String WEB_DATA_SEPARATOR = "|";
	private static final String WEB_DATA_COMMENT_TAG = "//";
	
	/**
	 * The Intern lists are edited by the init, sync and move methods; the Extern lists are what
	 * the list accessors read, and they change only when update() copies the Intern lists over.
	 */
	private final List<MorePuzzle> m_arrMorePuzzleInstalledIntern = new ArrayList<MorePuzzle>();
	private final List<MorePuzzle> m_arrMorePuzzleInstalledExtern = new ArrayList<MorePuzzle>();
	private final List<MorePuzzle> m_arrMorePuzzleMarketIntern = new ArrayList<MorePuzzle>();
	private final List<MorePuzzle> m_arrMorePuzzleMarketExtern = new ArrayList<MorePuzzle>();
	
	/**
	 * Every file path and every filter on installed puzzles uses this market id, so data for
	 * different markets never mix.
	 */
	private final int m_iMarketId;
	private final String m_sSeparatorInstalled;
	private final String m_sSeparatorMarket;
	
	/**
	 * The installed separator title is fixed text, while the market separator title is the display
	 * name of this app's market.
	 */
	public MorePuzzleList(Context hContext)
	{
		m_iMarketId = PuzzleConfig.getMarketId(hContext);
		m_sSeparatorInstalled = ResString.separator_installed;
		m_sSeparatorMarket = PuzzleConfig.getMarketDisplayName(m_iMarketId);
	}

	//--------------------------------------------------------------------------------------------
	// Manage market time sync
	//--------------------------------------------------------------------------------------------

	public boolean isTimeToSynchWithWeb(Context hContext)
	{
		// Only the day of year is compared, so the result is true once per new day value; -1 never
		// equals a yearDay, which ranges 0 to 365, so a reset date always forces a sync.
		Time hTime = new Time();
		hTime.setToNow();
		SharedPreferences hPref = PreferenceManager.getDefaultSharedPreferences(hContext);
		return hTime.yearDay != hPref.getInt(PREF_KEY_SYNCH_MORE_PUZZLE_MARKET_YEAR_DAY, -1);
	}
	
	/**
	 * Call after a web load has been merged and saved, so isTimeToSynchWithWeb returns false until
	 * the day of year changes.
	 */
	public void synchWithWebSucceeded(Context hContext)
	{
		Time hTime = new Time();
		hTime.setToNow();
		SharedPreferences hPref = PreferenceManager.getDefaultSharedPreferences(hContext);
		hPref.edit().putInt(PREF_KEY_SYNCH_MORE_PUZZLE_MARKET_YEAR_DAY, hTime.yearDay).commit();
		if (Constants.debug())
		{
			L.v("Sync with web succeeded");
		}
	}
	
	/**
	 * Used on every failure path below so the next isTimeToSynchWithWeb call returns true and the
	 * market data is fetched again.
	 */
	public void resetSyncWithWebDate(Context hContext)
	{
		SharedPreferences hPref = PreferenceManager.getDefaultSharedPreferences(hContext);
		hPref.edit().putInt(PREF_KEY_SYNCH_MORE_PUZZLE_MARKET_YEAR_DAY, -1).commit();
	}
	
	//--------------------------------------------------------------------------------------------
	// Get installed list
	//--------------------------------------------------------------------------------------------

	public void initMorePuzzleInstalled(Context hContext)
	{
		// Each app that answers the puzzle-start action is a candidate; it is kept only if a
		// package context can be created, its market id equals ours, and its id, developer name
		// and puzzle name are all non-empty.
		PackageManager hPackageManager = hContext.getPackageManager();
		Intent hIntent = new Intent(PuzzleTypeConfig.START_PUZZLE_ACTION);
		// GET_INTENT_FILTERS does not filter the results; the same package can come back for
		// several activities, and the map keyed by package name below keeps just one entry for it.
		List<ResolveInfo> arrResolveInfoMorePuzzleInstalled = hPackageManager.queryIntentActivities(hIntent, PackageManager.GET_INTENT_FILTERS);

		Map<String, MorePuzzle> mapMorePuzzleInstalled = new HashMap<String, MorePuzzle>();

		boolean bSaveMorePuzzleProgress = false;
		for (ResolveInfo hResolveInfoLoop : arrResolveInfoMorePuzzleInstalled)
		{
			String sMorePuzzleInstalledId = hResolveInfoLoop.activityInfo.packageName;
			
			Context hMorePuzzleInstalledContext = null;
			try
			{
				hMorePuzzleInstalledContext = hContext.createPackageContext(sMorePuzzleInstalledId, 0);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				if (Constants.debug())
				{
					e.printStackTrace();
				}
			}
			if (hMorePuzzleInstalledContext == null)
			{
				continue;
			}
			
			// A null market id means the other package gives no market configuration, so it is
			// skipped rather than compared.
			Integer iMorePuzzleInstalledMarketId = PuzzleConfig.getMarketId(hMorePuzzleInstalledContext);
			if (iMorePuzzleInstalledMarketId == null)
			{
				continue;
			}
			if (m_iMarketId != iMorePuzzleInstalledMarketId)
			{
				continue;
			}
			
			if (Constants.debug())
			{
				L.v("Installed: " + sMorePuzzleInstalledId);
			}

			String sPuzzleId = hMorePuzzleInstalledContext.getPackageName();
			if (TextUtils.isEmpty(sPuzzleId))
			{
				continue;
			}
			String sDeveloperName = PuzzleConfig.getDeveloperName(hMorePuzzleInstalledContext);
			if (TextUtils.isEmpty(sDeveloperName))
			{
				continue;
			}
			String sPuzzleName = PuzzleConfig.getPuzzleName(hMorePuzzleInstalledContext);
			if (TextUtils.isEmpty(sPuzzleName))
			{
				continue;
			}

			MorePuzzle hMorePuzzleInstalled = new MorePuzzle(sPuzzleId, sDeveloperName, sPuzzleName);

			// Progress data lives on external storage, so image counts are only recorded when it
			// is mounted.
			if (Global.isSDCardAvailable())
			{
				int iPuzzleImageCount = MorePuzzleProgress.getImageCount(hContext, sPuzzleId);
				// getImageCount returns 0 for an unknown puzzle, so 0 means no count has been
				// stored yet; the count is read once from the other package and kept, and later
				// calls skip this read.
				if (iPuzzleImageCount == 0)
				{
					MorePuzzleProgress.setImageCount(hContext, sPuzzleId,
							Puzzle.getImageCount(hMorePuzzleInstalledContext, sPuzzleId));
					bSaveMorePuzzleProgress = true;
				}
			}
	
			mapMorePuzzleInstalled.put(sPuzzleId, hMorePuzzleInstalled);
		}
		
		// Progress is written once after the loop, and only if at least one image count was added.
		if (bSaveMorePuzzleProgress)
		{
			MorePuzzleProgress.saveProgressData(hContext);
		}

		List<MorePuzzle> arrMorePuzzleInstalledSD = loadMorePuzzleInstalledFromSD(hContext);
		if (arrMorePuzzleInstalledSD != null)
		{
			// A change in the number of installed puzzles means the market section may list a
			// puzzle that is now installed or miss one that was removed, so the next web sync is
			// forced.
			if (mapMorePuzzleInstalled.size() != arrMorePuzzleInstalledSD.size())
			{
				resetSyncWithWebDate(hContext);
			}
		}
		
		// Restores the saved order: with saved order [B, A, C] and installed {A, B, D}, the result
		// is [B, A, D]; C is dropped and D is appended. The result is then saved so the file
		// always reflects the current set.
		synchCurrentDataWithOrder(mapMorePuzzleInstalled, arrMorePuzzleInstalledSD, m_arrMorePuzzleInstalledIntern);
		saveMorePuzzleInstalledToSD(hContext);
		
		if (Constants.debug())
		{
			// Debug-only check that the merge kept exactly one entry per installed puzzle.
			if (mapMorePuzzleInstalled.size() != m_arrMorePuzzleInstalledIntern.size())
			{
				throw new RuntimeException("Invalid size");
			}
		}
		
		if (Global.isSDCardAvailable())
		{
			// Drops progress entries of puzzles that are no longer installed and saves only if
			// something was removed.
			if (MorePuzzleProgress.removeNotInstalledData(hContext, mapMorePuzzleInstalled.keySet()))
			{
				MorePuzzleProgress.saveProgressData(hContext);
			}
		}
	}
	
	// Keeps the old order for entries still present and appends the new ones
	private void synchCurrentDataWithOrder(Map<String, MorePuzzle> mapCurrentDataWithoutOrder,
			List<MorePuzzle> arrOldDataWithOrder,
			List<MorePuzzle> arrDes)
	{
		// Holds ids in final order; contains() on a list makes the merge quadratic in the list
		// length.
		List<String> arrMorePuzzleInstalled = new ArrayList<String>();
		if (arrOldDataWithOrder != null)
		{
			for (MorePuzzle hMorePuzzleInstalledFromSDLoop : arrOldDataWithOrder)
			{
				String sMorePuzzleInstalledIdFromSD = hMorePuzzleInstalledFromSDLoop.getId();
				// Duplicate ids in the old list are kept once, at their first position.
				if (arrMorePuzzleInstalled.contains(sMorePuzzleInstalledIdFromSD))
				{
					continue;
				}
				if (mapCurrentDataWithoutOrder.containsKey(sMorePuzzleInstalledIdFromSD))
				{
					arrMorePuzzleInstalled.add(sMorePuzzleInstalledIdFromSD);
				}
			}
		}

		// New ids follow HashMap iteration order, so the relative order of newly added entries is
		// not defined.
		for (String sPuzzleIdLoop : mapCurrentDataWithoutOrder.keySet())
		{
			if (!arrMorePuzzleInstalled.contains(sPuzzleIdLoop))
			{
				arrMorePuzzleInstalled.add(sPuzzleIdLoop);
			}
		}

		// The destination is cleared only after the old list has been read, so passing the same
		// list as old and destination still works.
		arrDes.clear();
		for (String sPuzzleIdLoop : arrMorePuzzleInstalled)
		{
			arrDes.add(mapCurrentDataWithoutOrder.get(sPuzzleIdLoop));
		}
	}

	//--------------------------------------------------------------------------------------------
	// Manage installed list
	//--------------------------------------------------------------------------------------------
	
	public int moveInstalledUp(Context hContext, MorePuzzle hMorePuzzleInstalled)
	{
		// Returns the new index, or -1 when the puzzle is not in the list or is already first; for
		// [A, B, C], moving C yields [A, C, B] and returns 1. Every successful move is saved at
		// once.
		String sId = hMorePuzzleInstalled.getId();
		int iSize = m_arrMorePuzzleInstalledIntern.size();
		for (int i = 0; i < iSize; i++)
		{
			MorePuzzle hMorePuzzleInstalledLoop = m_arrMorePuzzleInstalledIntern.get(i);
			if (!hMorePuzzleInstalledLoop.getId().equals(sId))
			{
				continue;
			}
			// The first item cannot move up; the loop then runs on and, since ids are unique, ends
			// with -1.
			if (i <= 0)
			{
				continue;
			}
			m_arrMorePuzzleInstalledIntern.remove(i);
			int iNewPos = i - 1;
			m_arrMorePuzzleInstalledIntern.add(iNewPos, hMorePuzzleInstalledLoop);
			saveMorePuzzleInstalledToSD(hContext);
			return iNewPos;
		}
		return -1;
	}

	public int moveInstalledDown(Context hContext, MorePuzzle hMorePuzzleInstalled)
	{
		String sId = hMorePuzzleInstalled.getId();
		// The loop stops before the last index, so the last item is never matched and the method
		// returns -1 for it; for [A, B, C], moving A yields [B, A, C] and returns 1.
		int iSize = m_arrMorePuzzleInstalledIntern.size() - 1;
		for (int i = 0; i < iSize; i++)
		{
			MorePuzzle hMorePuzzleInstalledLoop = m_arrMorePuzzleInstalledIntern.get(i);
			if (!hMorePuzzleInstalledLoop.getId().equals(sId))
			{
				continue;
			}
			m_arrMorePuzzleInstalledIntern.remove(i);
			int iNewPos = i + 1;
			m_arrMorePuzzleInstalledIntern.add(iNewPos, hMorePuzzleInstalledLoop);
			saveMorePuzzleInstalledToSD(hContext);
			return iNewPos;
		}
		return -1;
	}

	//--------------------------------------------------------------------------------------------
	// Manage installed list file on SD
	//--------------------------------------------------------------------------------------------

	@SuppressWarnings("resource")
	private void saveMorePuzzleInstalledToSD(Context hContext)
	{
		// Writes the serialized list to a .tmp file and then renames it onto the real name, so a
		// failed write leaves the previous file in place. Without mounted storage nothing is
		// saved.
		File hDir = getMorePuzzleDir(hContext, m_iMarketId);
		File hFileTmp = new File(hDir, MORE_PUZZLE_INSTALLED_FILE_NAME + ".tmp");
		if (Constants.debug())
		{
			L.v("Save more puzzle installed list to SD: " + hFileTmp.getAbsolutePath());
		}

		if (!Global.isSDCardAvailable())
		{
			if (Constants.debug())
			{
				L.v("SD Card unmounted or not present");
			}
			return;
		}
		
		ObjectOutputStream hObjectOut = null;
		try
		{
			hFileTmp.getParentFile().mkdirs();
			hFileTmp.createNewFile();
			hObjectOut = new ObjectOutputStream(
					new FileOutputStream(hFileTmp));
			hObjectOut.writeObject(m_arrMorePuzzleInstalledIntern);
			// The rename result is not checked here; in release builds errors are swallowed and
			// the old file stays.
			hFileTmp.renameTo(new File(hDir, MORE_PUZZLE_INSTALLED_FILE_NAME));
		}
		catch(IOException e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(hFileTmp.getAbsolutePath(), e);
			}
		}
		catch(Exception e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(e);
			}
		}
		finally
		{
			Global.closeOutputStream(hObjectOut);
		}
	}
	
	/**
	 * Returns null when storage is unmounted, when the file is missing, or when it cannot be read;
	 * a corrupt or incompatible file is deleted so the next save starts fresh.
	 */
	@SuppressWarnings({"unchecked", "resource"})
	private List<MorePuzzle> loadMorePuzzleInstalledFromSD(Context hContext)
	{
		File hDir = getMorePuzzleDir(hContext, m_iMarketId);
		File hFile = new File(hDir, MORE_PUZZLE_INSTALLED_FILE_NAME);
		if (Constants.debug())
		{
			L.v("Load more puzzle installed list from SD: " + hFile.getAbsolutePath());
		}

		if (!Global.isSDCardAvailable())
		{
			if (Constants.debug())
			{
				L.v("SD Card unmounted or not present");
			}
			return null;
		}

		if (!hFile.exists())
		{
			if (Constants.debug())
			{
				L.v("File does not exists: " + hFile.getAbsolutePath());
			}
			return null;
		}
		
		ObjectInputStream hObjectInput = null;
        try
        {
			hObjectInput = new ObjectInputStream(
			        new BufferedInputStream(
			        		new FileInputStream(hFile), BUFFER_SIZE));
			// The cast checks only the outer type; element types are not checked until an element
			// is used.
			return (ArrayList<MorePuzzle>) hObjectInput.readObject();
        }
        catch(ClassCastException e)
        {
        	if (Constants.debug())
        	{
        		e.printStackTrace();
        	}
            // A file that does not hold a list is removed so the next start does not fail on it
            // again.
            hFile.delete();
        }
        catch (ClassNotFoundException | IOException e)
        {
        	if (Constants.debug())
        	{
        		e.printStackTrace();
        	}
            hFile.delete();
        }
        catch(Exception e)
        {
        	// Any other failure is rethrown in release builds as well.
        	throw new RuntimeException(e);
        }
        finally
        {
        	Global.closeInputStream(hObjectInput);
        }
		return null;
	}

	//--------------------------------------------------------------------------------------------
	// Get market list from SD
	//--------------------------------------------------------------------------------------------
	
	public void initMorePuzzleMarketFromSD(Context hContext)
	{
		// Rebuilds the market section from the cached file, skipping installed puzzles and puzzles
		// whose icon file is missing. A missing cache or any missing icon forces the next web
		// sync.
		m_arrMorePuzzleMarketIntern.clear();
		
		List<MorePuzzle> arrMorePuzzleMarket = loadMorePuzzleMarketFromSD(hContext);
		if (arrMorePuzzleMarket == null)
		{
			resetSyncWithWebDate(hContext);
			return;
		}

		// Each kept puzzle is inserted at a random index below the current size, so the on-screen
		// order is shuffled on every load; with two items present, nextInt(2) puts the new one at
		// index 0 or 1, before the last item.
		Random hRandom = new Random();
		boolean bResetSyncWithWebDate = true;
		for (MorePuzzle hMorePuzzleMarketLoop : arrMorePuzzleMarket)
		{
			if (hMorePuzzleMarketLoop.isInstalled(hContext))
			{
				continue;
			}

			String sIconPath = hMorePuzzleMarketLoop.getIconPath();
			if (TextUtils.isEmpty(sIconPath) ||
					!(new File(sIconPath).exists()))
			{
				if (Constants.debug())
				{
					L.v("No icon on SD: " + sIconPath);
				}
				// The flag makes sure the preference is written only once, no matter how many
				// icons are missing.
				if (bResetSyncWithWebDate)
				{
					resetSyncWithWebDate(hContext);
					bResetSyncWithWebDate = false;
				}
				continue;
			}

			if (m_arrMorePuzzleMarketIntern.isEmpty())
			{
				m_arrMorePuzzleMarketIntern.add(hMorePuzzleMarketLoop);
			}
			else
			{
				m_arrMorePuzzleMarketIntern.add(hRandom.nextInt(m_arrMorePuzzleMarketIntern.size()), hMorePuzzleMarketLoop);
			}
		}
	}

	//--------------------------------------------------------------------------------------------
	// Manage market file on SD
	//--------------------------------------------------------------------------------------------
	
	private final static String MORE_PUZZLE_MARKET_FILE_NAME = "web_data.dat";

	@SuppressWarnings("resource")
	synchronized public boolean saveMorePuzzleMarketToSD(Context hContext, List<MorePuzzle> arrMorePuzzleMarket)
	{
		File hDir = getMorePuzzleDir(hContext, m_iMarketId);
		File hFileTmp = new File(hDir, MORE_PUZZLE_MARKET_FILE_NAME + ".tmp");
		if (Constants.debug())
		{
			L.v("Save more puzzle market list to SD: " + hFileTmp.getAbsolutePath());
		}

		if (!Global.isSDCardAvailable())
		{
			if (Constants.debug())
			{
				L.v("SD Card unmounted or not present");
			}
	    	resetSyncWithWebDate(hContext);
			return false;
		}
		
		ObjectOutputStream hObjectOut = null;
		try
		{
			hFileTmp.getParentFile().mkdirs();
			hFileTmp.createNewFile();
			hObjectOut = new ObjectOutputStream(
					new FileOutputStream(hFileTmp));
			hObjectOut.writeObject(arrMorePuzzleMarket);
			// The rename result is the return value, so a stale cache left in place is reported as
			// failure.
			boolean bSuccess = hFileTmp.renameTo(new File(hDir, MORE_PUZZLE_MARKET_FILE_NAME));
			if (!bSuccess)
			{
		    	resetSyncWithWebDate(hContext);
			}
			return bSuccess;
		}
		catch(IOException e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(e);
			}
	    	resetSyncWithWebDate(hContext);
			return false;
		}
		catch(Exception e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(e);
			}
	    	resetSyncWithWebDate(hContext);
			return false;
		}
		finally
		{
			Global.closeOutputStream(hObjectOut);
		}
	}

	/**
	 * Keeps web entries that are not installed and whose icon file exists, then merges them into
	 * the market section, keeping the current order for known ids and appending new ones. An entry
	 * with a missing or empty icon path is left out and forces a resync.
	 */
	synchronized public void syncMorePuzzleMarketWithWebData(Context hContext, List<MorePuzzle> arrMorePuzzleMarketWeb)
	{
		if (Constants.debug())
		{
			L.v("Sync more puzzle market data");
		}
		
		Map<String, MorePuzzle> mapCurrentDataWithoutOrder = new HashMap<String, MorePuzzle>();
		boolean bResyncWithWeb = false;
		for (MorePuzzle hMorePuzzleMarketWebLoop : arrMorePuzzleMarketWeb)
		{
			if (hMorePuzzleMarketWebLoop.isInstalled(hContext))
			{
				continue;
			}

			String sIconPath = hMorePuzzleMarketWebLoop.getIconPath();
			if (TextUtils.isEmpty(sIconPath))
			{
				bResyncWithWeb = true;
				continue;
			}
			if (!(new File(sIconPath).exists()))
			{
				bResyncWithWeb = true;
				continue;
			}
			
			mapCurrentDataWithoutOrder.put(hMorePuzzleMarketWebLoop.getId(), hMorePuzzleMarketWebLoop);
		}
		
		if (bResyncWithWeb)
		{
			resetSyncWithWebDate(hContext);
		}

		// A snapshot of the current order is taken before the merge replaces the list content.
		List<MorePuzzle> arrOldDataWithOrder = new ArrayList<MorePuzzle>(m_arrMorePuzzleMarketIntern);
		synchCurrentDataWithOrder(mapCurrentDataWithoutOrder, arrOldDataWithOrder, m_arrMorePuzzleMarketIntern);
	}

	/**
	 * Returns null when storage is unmounted, the file is missing or it cannot be read. A file
	 * with the wrong content is deleted, but on an I/O error the file is kept, and debug builds
	 * throw.
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	synchronized private List<MorePuzzle> loadMorePuzzleMarketFromSD(Context hContext)
	{
		File hDir = getMorePuzzleDir(hContext, m_iMarketId);
		File hFile = new File(hDir, MORE_PUZZLE_MARKET_FILE_NAME);
		if (Constants.debug())
		{
			L.v("Load more puzzle market list from SD: " + hFile.getAbsolutePath());
		}

		if (!Global.isSDCardAvailable())
		{
			if (Constants.debug())
			{
				L.v("SD Card unmounted or not present");
			}
			return null;
		}
		
		if (!hFile.exists())
		{
			if (Constants.debug())
			{
				L.v("File does not exists");
			}
			return null;
		}

		ObjectInputStream hObjectInput = null;
        try
        {
			hObjectInput = new ObjectInputStream(
			        new BufferedInputStream(
			        		new FileInputStream(hFile), BUFFER_SIZE));
			return (ArrayList<MorePuzzle>) hObjectInput.readObject();
        }
        catch(ClassCastException e)
        {
        	if (Constants.debug())
        	{
        		e.printStackTrace();
        	}
            hFile.delete();
        }
        catch (ClassNotFoundException e)
        {
        	if (Constants.debug())
        	{
        		e.printStackTrace();
        	}
            hFile.delete();
        }
        catch (IOException e)
        {
        	if (Constants.debug())
        	{
        		throw new RuntimeException(hFile.getAbsolutePath(), e);
        	}
        }
        catch(Exception e)
        {
        	if (Constants.debug())
        	{
        		throw new RuntimeException(hFile.getAbsolutePath(), e);
        	}
        }
        finally
        {
        	Global.closeInputStream(hObjectInput);
        }
		return null;
	}
	
	//--------------------------------------------------------------------------------------------
	// Get list from web
	//--------------------------------------------------------------------------------------------
	
	synchronized public List<MorePuzzle> loadMorePuzzleMarketFromWeb(Context hContext)
	{
		// Reads the market listing line by line and returns the parsed entries, or null on any
		// failure, so callers can tell an empty listing from a failed fetch. On success, icons not
		// named by the listing are deleted.
		if (Constants.debug())
		{
			L.v("Load list from web");
		}

		Map<String, MorePuzzle> mapMorePuzzleMarket = new HashMap<String, MorePuzzle>();
		List<String> arrMorePuzzleMarketIconFilePath = new ArrayList<String>();

		BufferedReader hReader = null;
		try
		{
			// The file name is chosen by market id, so each market has its own listing on the
			// server.
			URL hUrl = new URL(WEB_MORE_PUZZLE_MARKET_BASE_URL + PuzzleConfig.getMarketFileNameWeb(m_iMarketId));
			hReader = new BufferedReader(new InputStreamReader(hUrl.openStream()), BUFFER_SIZE);
			
			while (true)
			{
				String sLine = hReader.readLine();
				if (sLine == null)
				{
					if (Constants.debug())
					{
						L.v("Load list from web done");
					}
					cleanupIcons(hContext, arrMorePuzzleMarketIconFilePath);
					// The list comes from HashMap values, so its order does not match the order of
					// lines in the file.
					return new ArrayList<MorePuzzle>(mapMorePuzzleMarket.values());
				}
				
				sLine = sLine.trim();
			
				if (TextUtils.isEmpty(sLine))
				{
					continue;
				}
				if (sLine.startsWith(WEB_DATA_COMMENT_TAG))
				{
					continue;
				}
				
				// Line format: developer|icon version|puzzle name|puzzle id|market uri
				String[] arrSource = sLine.split("[" + WEB_DATA_SEPARATOR + "]");
				// Fields after the fifth are ignored. String.split drops trailing empty fields, so
				// a line such as a|2|b|c| yields four fields and is skipped.
				if (arrSource.length < 5)
				{
					continue;
				}
		
				String sDeveloperName = arrSource[0].trim();
				if (TextUtils.isEmpty(sDeveloperName))
				{
					continue;
				}
				
				String sIconVersion = arrSource[1].trim();
				if (TextUtils.isEmpty(sIconVersion))
				{
					continue;
				}
				
				String sPuzzleName = arrSource[2].trim();
				if (TextUtils.isEmpty(sPuzzleName))
				{
					continue;
				}
				
				String sPuzzleId = arrSource[3].trim();
				if (TextUtils.isEmpty(sPuzzleId))
				{
					continue;
				}
				
				String sMarketUri = arrSource[4].trim();
				if (TextUtils.isEmpty(sMarketUri))
				{
					continue;
				}
				
				// Duplicates are keyed by market URI, so the first line with a given URI wins and
				// later ones are skipped.
				if (mapMorePuzzleMarket.containsKey(sMarketUri))
				{
					continue;
				}
				
				// The icon name is the puzzle id followed by the icon version, e.g. id c with
				// version 2 gives file c2; a new version therefore gets a new file name, and
				// isEveryIconDownloaded builds the same name.
				String sIconFilePath = new File(getMorePuzzleIconDir(hContext, m_iMarketId), sPuzzleId + sIconVersion).getAbsolutePath();
				MorePuzzle hMorePuzzleMarket = new MorePuzzle(sPuzzleId, sDeveloperName, sPuzzleName, sMarketUri, sIconVersion, sIconFilePath);
		
				if (hMorePuzzleMarket.isInstalled(hContext))
				{
					continue;
				}
		
				// Only paths of entries kept in the result are collected, so icons of installed or
				// dropped puzzles are deleted by cleanupIcons.
				arrMorePuzzleMarketIconFilePath.add(sIconFilePath);
		
				mapMorePuzzleMarket.put(sMarketUri, hMorePuzzleMarket);
				if (Constants.debug())
				{
					L.v("Parse: " + sPuzzleId);
				}
			}
		}
		catch(SocketTimeoutException e)
		{
			if (Constants.debug())
			{
				e.printStackTrace();
			}
			// Timeouts, unknown hosts and refused connections are expected offline states and
			// return null in all builds.
			return null;
		}
		catch(UnknownHostException e)
		{
			if (Constants.debug())
			{
				e.printStackTrace();
			}
			return null;
		}
		catch(ConnectException e)
		{
			if (Constants.debug())
			{
				e.printStackTrace();
			}
			return null;
		}
		catch(FileNotFoundException e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(e);
			}
			return null;
		}
		catch(Exception e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(e);
			}
			return null;
		}
		finally
		{
			Global.closeReader(hReader);
		}
	}

    /**
     * Deletes every plain file in the icon directory whose absolute path is not in the given list,
     * including leftover .tmp files.
     */
    synchronized private void cleanupIcons(Context hContext, List<String> arrMorePuzzleMarketIconFilePath)
    {
		if (Constants.debug())
		{
			L.v("Clean up icon files");
		}
		
		if (!Global.isSDCardAvailable())
		{
			if (Constants.debug())
			{
				L.v("SD Card unmounted or not present");
			}
			return;
		}
		
		File hDir = getMorePuzzleIconDir(hContext, m_iMarketId);
		// listFiles returns null when the directory cannot be read, in which case nothing is
		// deleted.
		File arrFile[] = hDir.listFiles();
		if (arrFile == null)
		{
			return;
		}
		for (File hFileLoop : arrFile)
		{
			if (hFileLoop.isDirectory())
			{
				continue;
			}
			
			String sIconFileName = hFileLoop.getName();
			// Matching is done on absolute paths, which is how the listing builds its icon paths.
			if (arrMorePuzzleMarketIconFilePath.contains(hFileLoop.getAbsolutePath()))
			{
				continue;
			}
			
			if (Constants.debug())
			{
				L.v("Delete icon: " + sIconFileName);
			}
	        hFileLoop.delete();
		}
	}

	/**
	 * Returns true if the icon file already exists or was downloaded and renamed into place; false
	 * otherwise.
	 */
	synchronized public boolean downloadIcon(Context hContext, MorePuzzle hMorePuzzleMarketWeb)
	{
		String sFileName = hMorePuzzleMarketWeb.getIconPath();
		File hFile = new File(sFileName);
		File hFileTemp = new File(sFileName + ".tmp");
		
		// An existing file counts as done without checking its content, since a new icon version
		// has a new file name.
		if (hFile.exists())
		{
			if (Constants.debug())
			{
				L.v("Don't donwload, icon already exists: " + hMorePuzzleMarketWeb.getId());
			}
			return true;
		}

		if (Constants.debug())
		{
			L.v("Download icon: " + hMorePuzzleMarketWeb.getId());
		}
		
		if (!Global.isSDCardAvailable())
		{
			if (Constants.debug())
			{
				L.v("SD Card unmounted or not present");
			}
			return false;
		}
		
		BufferedInputStream hBufferedInput = null;
		BufferedOutputStream hBufferedOutput = null;
		try
		{
			hFileTemp.getParentFile().mkdirs();
			hFileTemp.createNewFile();

			// The download URL uses the puzzle id only, while the local file name also carries the
			// icon version.
			URL hUrl = new URL(WEB_MORE_PUZZLE_MARKET_BASE_URL + hMorePuzzleMarketWeb.getId());
			hBufferedInput = new BufferedInputStream(
		    		hUrl.openStream(), BUFFER_SIZE);
		    hBufferedOutput = new BufferedOutputStream(
		    		new FileOutputStream(hFileTemp), BUFFER_SIZE);
	        byte[] arrBuffer = new byte[BUFFER_SIZE];
	        while (true)
	        {
	            int iByteRead = hBufferedInput.read(arrBuffer);
	            if (iByteRead == -1)
	            {
	                break;
	            }
	            hBufferedOutput.write(arrBuffer, 0, iByteRead);
	        }

	        // The data is written to a .tmp file first, so a broken download never leaves a
	        // partial file under the final name.
	        if (hFileTemp.renameTo(hFile))
	        {
				if (Constants.debug())
				{
					L.v("Download icon succeeded: " + hFile.getAbsolutePath());
				}
				return true;
	        }
		}
		catch(IOException e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(hFileTemp.getAbsolutePath(), e);
			}
		}
		catch(Exception e)
		{
			if (Constants.debug())
			{
				throw new RuntimeException(hFileTemp.getAbsolutePath(), e);
			}
		}
		finally
		{
			Global.closeInputStream(hBufferedInput);
			Global.closeOutputStream(hBufferedOutput);
		}
		return false;
	}

	/**
	 * Returns true only if every entry has its versioned icon file; an empty list yields true, and
	 * unmounted storage yields false.
	 */
	synchronized public boolean isEveryIconDownloaded(Context hContext, List<MorePuzzle> arrMorePuzzleMarketWeb)
	{
		if (Constants.debug())
		{
			L.v("Check if every icon is downloaded");
		}
		
		if (!Global.isSDCardAvailable())
		{
			if (Constants.debug())
			{
				L.v("SD Card unmounted or not present");
			}
			return false;
		}

		File hDir = getMorePuzzleIconDir(hContext, m_iMarketId);

		for (MorePuzzle hMorePuzzleMarketWebLoop : arrMorePuzzleMarketWeb)
		{
			// Builds the same id plus version file name as loadMorePuzzleMarketFromWeb does.
			File hFile = new File(hDir, hMorePuzzleMarketWebLoop.getId() + hMorePuzzleMarketWebLoop.getIconVersion());
			if (!hFile.exists())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends to the end of the market section and returns false for an installed puzzle or an id
	 * already present. The change is not saved and becomes visible only after update().
	 */
	public boolean addMorePuzzleMarketFromWeb(Context hContext,
			MorePuzzle hMorePuzzleMarket)
	{
		if (hMorePuzzleMarket.isInstalled(hContext))
		{
			return false;
		}

		String sMorePuzzleMarketId = hMorePuzzleMarket.getId();
		for (MorePuzzle hMorePuzzleMarketLoop : m_arrMorePuzzleMarketIntern)
		{
			if (sMorePuzzleMarketId.equals(hMorePuzzleMarketLoop.getId()))
			{
				return false;
			}
		}

		m_arrMorePuzzleMarketIntern.add(hMorePuzzleMarket);
		return true;
	}

	//--------------------------------------------------------------------------------------------
	// Interface
	//--------------------------------------------------------------------------------------------

	public int size()
	{
		// Two extra rows for the two separator headers, which are counted even when a section is
		// empty; with 3 installed and 4 market puzzles the size is 9.
		return m_arrMorePuzzleInstalledExtern.size() + 2 + m_arrMorePuzzleMarketExtern.size();
	}

	public String getSeparatorTitle(int iIndex)
	{
		// Any index other than 0 returns the market title, so the caller must pass only separator
		// indexes.
		return iIndex == 0 ? m_sSeparatorInstalled : m_sSeparatorMarket;
	}

	public int getItemViewType(int iIndex)
	{
		if (iIndex == 0)
		{
			return TYPE_SEPARATOR;
		}
		// With 3 installed puzzles, rows 1 to 3 are puzzles and row 4 is the market separator.
		if (iIndex == m_arrMorePuzzleInstalledExtern.size() + 1)
		{
			return TYPE_SEPARATOR;
		}
		
		return TYPE_PUZZLE;
	}

	public boolean isEnabled(int iIndex)
	{
		switch (getItemViewType(iIndex))
		{
			case TYPE_PUZZLE:
				return true;
				
			case TYPE_SEPARATOR:
				return false;
				
			default:
				throw new RuntimeException("Invalid index");
		}
	}
	
	public MorePuzzle get(int iIndex)
	{
		// Skips the first separator; index 0 returns null. With 3 installed, get(2) returns
		// installed item 1.
		iIndex--;
		if (iIndex < 0)
		{
			return null;
		}

		int iSizeInstalled = m_arrMorePuzzleInstalledExtern.size();
		if (iIndex < iSizeInstalled)
		{
			return m_arrMorePuzzleInstalledExtern.get(iIndex);
		}
		// Skips the second separator and the installed rows: with 3 installed, get(5) gives
		// 5-1-1-3 = 0, the first market item, while get(4) gives -1 and returns null.
		iIndex--;
		iIndex -= iSizeInstalled;
		if (iIndex < 0)
		{
			return null;
		}

		int iSizeMarket = m_arrMorePuzzleMarketExtern.size();
		if (iIndex < iSizeMarket)
		{
			return m_arrMorePuzzleMarketExtern.get(iIndex);
		}

		return null;
	}

	/**
	 * Copies the Intern lists into the Extern lists so the list accessors see all changes at once;
	 * call it after any init, move, add or sync.
	 */
	public void update()
	{
		m_arrMorePuzzleInstalledExtern.clear();
		for (MorePuzzle hMorePuzzleInstalledLoop : m_arrMorePuzzleInstalledIntern)
		{
			m_arrMorePuzzleInstalledExtern.add(hMorePuzzleInstalledLoop);
		}
		
		m_arrMorePuzzleMarketExtern.clear();
		for (MorePuzzle hMorePuzzleMarketLoop : m_arrMorePuzzleMarketIntern)
		{
			m_arrMorePuzzleMarketExtern.add(hMorePuzzleMarketLoop);
		}
	}

	//--------------------------------------------------------------------------------------------
	// Directories
	//--------------------------------------------------------------------------------------------
	
	synchronized private File getMorePuzzleIconDir(Context hContext, int iMarketId)
	{
		// Creates the directory on each call, so callers can write into it without checking.
		File hDir = new File(getMorePuzzleDir(hContext, iMarketId), "icon");
		hDir.mkdirs();
		return hDir;
	}
	
	synchronized private static File getMorePuzzleDir(Context hContext, int iMarketId)
	{
		// The market display name is part of the path, so each market keeps its own files and
		// icons.
		File hDir = new File(PuzzleConfig.ROOT_DIR_HIDDEN + MORE_PUZZLE_DIR + "/" + PuzzleConfig.getMarketDisplayName(iMarketId));
		hDir.mkdirs();
		return hDir;
	}

	//--------------------------------------------------------------------------------------------
	// Progress of all MorePuzzles collected in single file
	//--------------------------------------------------------------------------------------------
	
	public final static class MorePuzzleProgress
	{
		private final static String PROGRESS_DATA_FILE_NAME = "progress_data.dat";
		private final static int BUFFER_SIZE = 8192;
		
		/**
		 * Loaded lazily by init and shared by all callers; it is static, so every MorePuzzleList
		 * instance sees the same progress data.
		 */
		private static ProgressData s_hProgressData;

    	/**
    	 * Loads the data once, on the first call of any getter or setter; later calls reuse it.
    	 */
    	synchronized private static void init(Context hContext)
    	{
    		if (s_hProgressData == null)
    		{
				int iMarketId = PuzzleConfig.getMarketId(hContext);
				s_hProgressData = loadProgressData(hContext, iMarketId);
				// iMarketId is transient and is not stored in the file, so it is set after every
				// load for saveProgressData to find the directory.
				s_hProgressData.iMarketId = iMarketId;
    		}
    	}
		
    	/**
    	 * Returns 0 for a puzzle with no stored count.
    	 */
    	synchronized public static int getImageCount(Context hContext, String sPuzzleId)
    	{
    		init(hContext);
    		Integer iCount = s_hProgressData.mapImageCount.get(sPuzzleId);
    		return iCount == null ? 0 : iCount.intValue();
    	}
    	
    	/**
    	 * Changes only the data in memory; call saveProgressData to persist it.
    	 */
    	synchronized public static void setImageCount(Context hContext, String sPuzzleId, int iImageCount)
    	{
    		init(hContext);
    		s_hProgressData.mapImageCount.put(sPuzzleId, iImageCount);
    		if (Constants.debug())
    		{
    			L.v("Set image count and save progress data to disc");
    		}
    	}

    	synchronized public static int getImageIndexNextUnsolved(Context hContext, String sPuzzleId)
    	{
    		init(hContext);
			Integer iImageIndexNextUnsolved = s_hProgressData.mapImageIndexNextUnsolved.get(sPuzzleId);
    		return iImageIndexNextUnsolved == null ? 0 : iImageIndexNextUnsolved.intValue();
    	}
    	
    	synchronized public static void setImageIndexNextUnsolved(Context hContext, String sPuzzleId, int iImageIndexNextUnsolved)
    	{
    		init(hContext);
    		s_hProgressData.mapImageIndexNextUnsolved.put(sPuzzleId, iImageIndexNextUnsolved);
    		if (Constants.debug())
    		{
    			L.v("Set image index next unsolved and save progress data to disc");
    		}
    	}

    	/**
    	 * Removes count and next-unsolved entries for every id not in the set and returns true if
    	 * any was removed, leaving the save to the caller. Removing while iterating is allowed,
    	 * because ConcurrentHashMap views do not throw on concurrent changes.
    	 */
    	synchronized public static boolean removeNotInstalledData(Context hContext, Set<String> setPuzzleIdInstalled)
    	{
    		init(hContext);
    		boolean bSave = false;
    		for (String sPuzzleIdLoop : s_hProgressData.mapImageCount.keySet())
    		{
    			if (setPuzzleIdInstalled.contains(sPuzzleIdLoop))
    			{
    				continue;
    			}
    			// Only keys that have an image count are checked, so a next-unsolved entry without
    			// a count is kept.
    			s_hProgressData.mapImageCount.remove(sPuzzleIdLoop);
    			s_hProgressData.mapImageIndexNextUnsolved.remove(sPuzzleIdLoop);
    			bSave = true;
    		}
    		return bSave;
    	}

		/**
		 * Never returns null: a missing, unreadable or wrongly typed file gives an empty
		 * ProgressData, and a corrupt file is deleted. Debug builds throw if storage is not
		 * mounted.
		 */
		@SuppressWarnings("resource")
		private synchronized static ProgressData loadProgressData(Context hContext, int iMarketId)
		{
			File hDir = getMorePuzzleDir(hContext, iMarketId);
			File hFile = new File(hDir, PROGRESS_DATA_FILE_NAME);
	    	if (Constants.debug())
	    	{
	    		L.v("Load puzzle progress data from SD: " + hFile.getAbsolutePath());
	    	}
	
	    	if (!Global.isSDCardAvailable())
			{
	    		if (Constants.debug())
				{
					L.v("SD Card unmounted or not present");
					throw new RuntimeException("Shouldn't reach here!");
				}
	    		return new ProgressData();
			}
	    	
	        if (!hFile.exists())
	        {
	    		if (Constants.debug())
				{
					L.v("Puzzle progress data file not exists, create new one");
				}
	            return new ProgressData();
	        }

	        ObjectInputStream hObjectInput = null;
	        try
	        {
	        	hObjectInput = new ObjectInputStream(
			              new BufferedInputStream(
			            		  new FileInputStream(hFile), BUFFER_SIZE));
	            return (ProgressData) hObjectInput.readObject();
	        }
	        catch(ClassCastException e)
	        {
	        	if (Constants.debug())
	        	{
	        		e.printStackTrace();
	        	}
	            hFile.delete();
	        }
	        catch (ClassNotFoundException | IOException e)
	        {
	        	if (Constants.debug())
	        	{
	        		e.printStackTrace();
	        	}
	            hFile.delete();
	        }
	        catch(Exception e)
	        {
	        	throw new RuntimeException(e);
	        }
	        finally
	        {
	        	Global.closeInputStream(hObjectInput);
	        }
	        // Reached only after a read failure that deleted the file, so progress starts empty.
	        return new ProgressData();
		}

		/**
		 * Writes the shared data to a .tmp file and renames it over the old file. Without mounted
		 * storage it returns without saving, and I/O errors are only logged in debug builds.
		 */
		@SuppressWarnings("resource")
		public static synchronized void saveProgressData(Context hContext)
		{
			// Relies on the data already being loaded by an earlier getter or setter, since the
			// directory comes from its market id.
			File hDir = getMorePuzzleDir(hContext, s_hProgressData.iMarketId);
			File hFileTmp = new File(hDir, PROGRESS_DATA_FILE_NAME + ".tmp");
	    	if (Constants.debug())
	    	{
	    		L.v("Save puzzle progress data to SD: " + hFileTmp.getAbsolutePath());
	    	}
			
	    	if (!Global.isSDCardAvailable())
			{
	    		if (Constants.debug())
	    		{
		    		L.v("SD Card unmounted or not present");
	    		}
				return;
			}
	    	
	    	if (s_hProgressData == null)
	    	{
	    		return;
	    	}

	    	ObjectOutputStream hObjectOut = null;
	        try
	        {
				hFileTmp.getParentFile().mkdirs();
				hFileTmp.createNewFile();
    			hObjectOut = new ObjectOutputStream(new FileOutputStream(hFileTmp));
    			hObjectOut.writeObject(s_hProgressData);
	        	// The rename result is not checked, so after a failed rename the old file is still
	        	// the one read on next load.
	        	hFileTmp.renameTo(new File(hDir, PROGRESS_DATA_FILE_NAME));
	        }
	        catch (IOException e)
	        {
	        	if (Constants.debug())
	        	{
	        		L.e(hFileTmp.getAbsolutePath(), e);
	        	}
	        }
	        catch(Exception e)
	        {
	        	if (Constants.debug())
	        	{
	        		throw new RuntimeException(e);
	        	}
	        }
	        finally
	        {
	        	Global.closeOutputStream(hObjectOut);
	        }
		}
		
		/**
		 * Serialized as a whole with Java serialization; both maps are keyed by puzzle id.
		 */
		private static final class ProgressData implements Serializable
		{
			/**
			 * Fixed so files written earlier still deserialize after the class is rebuilt.
			 */
			private static final long serialVersionUID = -6165992871652814258L;
	
			public final ConcurrentMap<String, Integer> mapImageCount = new ConcurrentHashMap<String, Integer>();
			public final ConcurrentMap<String, Integer> mapImageIndexNextUnsolved = new ConcurrentHashMap<String, Integer>();
			/**
			 * Not written to the file; init sets it after every load.
			 */
			public transient int iMarketId;
		}
	}
}
