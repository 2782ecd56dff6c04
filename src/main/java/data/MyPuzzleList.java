/*
 * Keeps an ordered list of MyPuzzle entries and stores it as a serialized LinkedList in a file
 * inside a folder under PuzzleConfig.ROOT_DIR_HIDDEN. The synchronized methods change an internal
 * list and then call saveToSD. loadFromSD rebuilds that list from the file, and synchWithSD
 * reconciles it with the puzzle directories in the same folder. Readers use get and size on a
 * separate copy, which only update refreshes, so update must run after any change before that
 * change is visible.
 */
package data;

import helper.Constants;
import helper.Global;
import helper.PuzzleConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class MyPuzzleList
{
	// Keep list intern to be able to thread save it and update it later to an
	// extern list called mArrMyPuzzleExtern
	private final LinkedList<MyPuzzle> mArrMyPuzzleIntern = new LinkedList<MyPuzzle>();
	private final static String MY_PUZZLE_LIST_FILE_NAME = "my_puzzle_list.dat";
	private final static String MY_PUZZLE_FOLDER_NAME = "MyPuzzle";
	private final static int BUFFER_SIZE = 8192;
	
	/**
	 * This copy is read by get and size without locking and changes only in update, so it can lag
	 * behind the internal list.
	 */
	private final LinkedList<MyPuzzle> mArrMyPuzzleExtern = new LinkedList<MyPuzzle>();
	
	public synchronized void loadFromSD()
	{
		// The list is cleared first, so a missing or unreadable file leaves it empty.
		mArrMyPuzzleIntern.clear();
		List<MyPuzzle> arrMyPuzzle;
		
		final File hFile = new File(getMyPuzzleRootDir(), MY_PUZZLE_LIST_FILE_NAME);
		
		if (hFile.exists()) 
		{
			ObjectInputStream hObjectIn = null;
			FileInputStream hFileIn = null;
			
			try 
			{
				hFileIn = new FileInputStream(hFile);
				hObjectIn = new ObjectInputStream(new BufferedInputStream(hFileIn, BUFFER_SIZE));
				// The unchecked cast expects the LinkedList that saveToSD writes.
				arrMyPuzzle = (LinkedList<MyPuzzle>) (hObjectIn.readObject());
				
				// keep only puzzles whose data can be loaded
				List<MyPuzzle> arrToRemove = new ArrayList<MyPuzzle>();
				for (MyPuzzle hMyPuzzleLoop : arrMyPuzzle)
				{
					if (hMyPuzzleLoop.loadData())
					{
						mArrMyPuzzleIntern.add(hMyPuzzleLoop);
					}    						
					else
					{
						arrToRemove.add(hMyPuzzleLoop);
					}
				}
				
				// Rewrites the file so that entries whose data failed to load are not read again
				// on the next load.
				if (0 < arrToRemove.size())
				{
					saveToSD();
				}
				
			}
			catch (ClassCastException ex)
			{
				if (Constants.debug())
				{
					ex.printStackTrace();
				}
				// Ok, delete corrupt file
				hFile.delete();
			}
			catch (ClassNotFoundException | IOException ex)
			{
				if (Constants.debug())
				{
					ex.printStackTrace();
				}
				// Don't care here, delete file
				hFile.delete();
			}
			catch (Exception ex)
			{
				// Any other exception is rethrown unchecked instead of deleting the file.
				throw new RuntimeException(ex);
			}
			finally
			{
				Global.closeInputStream(hObjectIn);
				Global.closeInputStream(hFileIn);
			}            		
		}   	
	}
	
	/**
	 * First drops entries whose puzzle is no longer on SD, deleting their files. Then it scans the
	 * root folder: an unlisted directory that passes isOnSD is appended as a new MyPuzzle, and for
	 * any other unlisted directory only its direct files are deleted. The list is saved only if it
	 * changed.
	 */
	public synchronized void synchWithSD()
	{
		boolean bSave = false;
		String sMyPuzzleId;
		List<MyPuzzle> arrToDelete = new ArrayList<MyPuzzle>();
		Collection<String> arrInstalledMyPuzzleId = new HashSet<String>();
		
		for (MyPuzzle hMyPuzzleLoop : mArrMyPuzzleIntern)
		{	
			sMyPuzzleId = hMyPuzzleLoop.getId();
			if (!MyPuzzle.isOnSD(sMyPuzzleId))
			{
				// Delete it, somehow has been manually deleted in folder
				arrToDelete.add(hMyPuzzleLoop);
			}
			else
			{
				// Add it to be able to check for unknown directories
				arrInstalledMyPuzzleId.add(sMyPuzzleId);
			}
			
		}
		
		// Removal happens in a second loop because removing inside the first for-each would throw
		// ConcurrentModificationException.
		for (MyPuzzle hMyPuzzleLoop : arrToDelete)
		{
			hMyPuzzleLoop.deleteFromSD();
			mArrMyPuzzleIntern.remove(hMyPuzzleLoop);
			bSave = true;
		}
		
		File[] arrMyPuzzleRootDir = getMyPuzzleRootDir().listFiles();
		// listFiles gives null when the folder cannot be listed, and the method then returns here
		// without reaching saveToSD.
		if (arrMyPuzzleRootDir == null)
		{
			return;
		}
		
		// Install unknown files
		for (File hFileLoop : arrMyPuzzleRootDir)
		{
			if (hFileLoop.isDirectory())
			{
				sMyPuzzleId = hFileLoop.getName();
				if (!arrInstalledMyPuzzleId.contains(sMyPuzzleId))
				{
					if (!MyPuzzle.isOnSD(sMyPuzzleId))
					{
						File[] arrFile = hFileLoop.listFiles();
						if (arrFile != null)
						{
							for (File hFileLoopToDelete : arrFile)
							{
								hFileLoopToDelete.delete();
							}
						}
					}
					else
					{
						MyPuzzle hMyPuzzle = new MyPuzzle(sMyPuzzleId);
						mArrMyPuzzleIntern.add(hMyPuzzle);
						bSave = true;						
					}					
				}			
			}
		}
		
		if (bSave)
		{
			// IF something has been deleted or added then we need to save it
			saveToSD();          	
		}		
	}
	
	
	/**
	 * The list is written to a ".tmp" file and then renamed to the list file, so a failure while
	 * writing leaves the existing list file untouched.
	 */
	public synchronized void saveToSD()
	{

		final File hDirectory = getMyPuzzleRootDir();
		final File hFileTemp = new File(hDirectory, MY_PUZZLE_LIST_FILE_NAME + ".tmp");

		ObjectOutputStream hObjectOut = null;
		FileOutputStream hFileOut = null;

		try 
		{
			hFileTemp.getParentFile().mkdirs();
			hFileTemp.createNewFile();

			hFileOut = new FileOutputStream(hFileTemp);
			hObjectOut = new ObjectOutputStream(hFileOut);
			hObjectOut.writeObject(mArrMyPuzzleIntern);
			// The stream is closed before the rename so that all buffered bytes reach the temp
			// file.
			hObjectOut.close();

			final File hFileNew = new File(hDirectory, MY_PUZZLE_LIST_FILE_NAME);
			hFileTemp.renameTo(hFileNew);
		} 
		catch (Exception ex) 
		{
			throw new RuntimeException(ex);
		}
		finally
		{			
			Global.closeOutputStream(hObjectOut);
			Global.closeOutputStream(hFileOut);
		}		
	}
	
	
    public synchronized void add(MyPuzzle hMyPuzzle)
    {
    	// New puzzles go to the front of the list.
    	mArrMyPuzzleIntern.addFirst(hMyPuzzle);
    	saveToSD();
    }
    
    public synchronized void remove(MyPuzzle hMyPuzzle)
    {
    	String sId = hMyPuzzle.getId();
    	boolean bFound = false;
    	// Entries are matched by id rather than identity, and the break right after remove avoids
    	// ConcurrentModificationException.
    	for (MyPuzzle hMyPuzzleLoop : mArrMyPuzzleIntern)
    	{
    		if (hMyPuzzleLoop.getId().equals(sId))
    		{
    			mArrMyPuzzleIntern.remove(hMyPuzzleLoop);
    			bFound = true;
    			break;
    		}
    	}
    	if (bFound)
    	{
    		saveToSD();
    	}
    	// The puzzle's files are deleted even when no entry matched.
    	hMyPuzzle.deleteFromSD();
    }
    
    /**
     * Returns the new index, or -1 when the id is absent or already at index 0. For example, an
     * entry at index 2 is reinserted at 1, and the method returns 1.
     */
    public synchronized int moveUp(MyPuzzle hMyPuzzle)
    {
        int iSize = mArrMyPuzzleIntern.size();    
    	String sId = hMyPuzzle.getId();
    	for (int i = 0; i < iSize; ++i)
    	{
			MyPuzzle hMyPuzzleLoop = mArrMyPuzzleIntern.get(i);
			if (!hMyPuzzleLoop.getId().equals(sId))
			{
				continue;
			}
    		else if (0 < i)
    		{
    			mArrMyPuzzleIntern.remove(i);
    			mArrMyPuzzleIntern.add(i - 1, hMyPuzzleLoop);
    			saveToSD();
    			return i - 1;
    		}
    	}
		return -1;
    }
    
    public synchronized int moveDown(MyPuzzle hMyPuzzle)
    {
    	String sId = hMyPuzzle.getId();
        // Stopping one short excludes the last entry. With size 4, i runs from 0 to 2, so an entry
        // at 2 moves to 3, and the last entry gives -1.
        int iSize = mArrMyPuzzleIntern.size() -1;    	
    	for (int i = 0; i < iSize; ++i)
    	{
			MyPuzzle hMyPuzzleLoop = mArrMyPuzzleIntern.get(i);
			if (!hMyPuzzleLoop.getId().equals(sId))
			{
				continue;
			}
    		else 
    		{
    			mArrMyPuzzleIntern.remove(i);
    			mArrMyPuzzleIntern.add(i + 1, hMyPuzzleLoop);
    			saveToSD();
    			return i + 1;
    		}
    	}
		return -1;
    }
    
    /**
     * This is static synchronized, so it locks on the class rather than the instance, and it calls
     * mkdirs on every call.
     */
    public synchronized static File getMyPuzzleRootDir()
    {
    	File hFileDir = new File(PuzzleConfig.ROOT_DIR_HIDDEN + MY_PUZZLE_FOLDER_NAME);
    	hFileDir.mkdirs();
    	return hFileDir;
    }   
    
    
    
    // Access to extern list -----------------------------------------------------------------------------------
    public MyPuzzle get(int iIndex)
    {
        // The index refers to the list as it was at the last update.
        return mArrMyPuzzleExtern.get(iIndex);
    }
    
    public int size()
    {
        return mArrMyPuzzleExtern.size();
    }
    
    /**
     * Copies the internal list into the external one while holding the instance lock.
     */
    public synchronized void update()
    {
    	mArrMyPuzzleExtern.clear();
    	for (MyPuzzle hMyPuzzleLoop : mArrMyPuzzleIntern)
    	{
    		mArrMyPuzzleExtern.add(hMyPuzzleLoop);
    	}
    }  
    
}
