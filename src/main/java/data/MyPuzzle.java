/*
 * Manages one user-made puzzle as a directory named by its id. The directory holds a serialized
 * MyPuzzleData file plus an image file and a thumbnail file for each MyPuzzleImage. The data
 * object and its image list are transient and shared by reference, so add, moveUp, moveDown and
 * remove edit the same list that saveToSD serializes. Creating a puzzle writes the data file at
 * once, and loading reads it back through a stream that resolves only a fixed set of class names.
 * syncWithSD drops entries whose image file is gone and deletes directory files that no entry
 * owns.
 */
package data;

import android.graphics.Bitmap;

import helper.BitmapHelper;
import helper.Global;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

public final class MyPuzzle implements Serializable
{
    private static final long serialVersionUID = -5054248460404509340L;
    /**
     * Edge size handed to BitmapHelper when building an icon from an image file.
     */
    private static final transient int ICON_SIZE = 72;
    private static final transient String MY_PUZZLE_DATA = "my_puzzle.dat";

    private final String m_sId;
    /**
     * Only m_sId is serialized with this object; loadData rebuilds the transient data and list
     * from the data file.
     */
    private transient MyPuzzleData m_hMyPuzzleData;
    /**
     * Same list instance as the one held by m_hMyPuzzleData, so edits here reach the saved data.
     */
    private transient LinkedList<MyPuzzleImage> m_arrMyPuzzleImage;

    public MyPuzzle(String sName, Bitmap hIcon)
    {
    	m_sId = UUID.randomUUID().toString();
    	m_hMyPuzzleData = new MyPuzzleData(m_sId, sName, hIcon);
    	m_arrMyPuzzleImage = m_hMyPuzzleData.getMyPuzzleImageList();

    	// MyPuzzleData's constructor already stored the name and icon; these calls set them again
    	// before the first save writes the data file.
    	setName(sName);
    	setIcon(hIcon);
    	saveToSD();
    }
    
    /**
     * Expects a valid data file for this id to exist, because the result of loadFromSD is used
     * directly on the next line.
     */
    public MyPuzzle(String sMyPuzzleId)
    {
    	m_sId = sMyPuzzleId;
        m_hMyPuzzleData = loadFromSD(sMyPuzzleId);
    	m_arrMyPuzzleImage = m_hMyPuzzleData.getMyPuzzleImageList();
    }

    /**
     * Rereads the data file only when the transient data is missing, as after this object was
     * deserialized. Returns false when no valid file could be read, in which case the list is left
     * as it was.
     */
    public boolean loadData()
    {
    	boolean bOk = false;
        if (m_hMyPuzzleData == null)
        {
        	m_hMyPuzzleData = loadFromSD(m_sId);	
        }
        if (m_hMyPuzzleData != null)
        {
        	m_arrMyPuzzleImage = m_hMyPuzzleData.getMyPuzzleImageList();	
        	bOk = true;
        }
        return bOk;
    }
    
    public String getId()
    {
    	return m_sId;
    }
    
    public void setName(String sMyPuzzleName)
    {
        m_hMyPuzzleData.setName(sMyPuzzleName);
    }

    public String getName()
    {
        return m_hMyPuzzleData.getName();
    }
    
    public void setIcon(Bitmap hMyPuzzleIcon)
    {
        m_hMyPuzzleData.setIcon(hMyPuzzleIcon);
    }
    
    public void clearIcon()
    {
    	m_hMyPuzzleData.clearIconTemp();
    }
    
    public Bitmap getIcon()
    {
    	return m_hMyPuzzleData.getIcon();
    }
    
    public int size()
    {
        return m_arrMyPuzzleImage.size();
    }
    
    public MyPuzzleImage get(int iIndex)
    {
        return m_arrMyPuzzleImage.get(iIndex);
    }
    
    /**
     * Changes only the in-memory list; the file reflects it after the next saveToSD.
     */
    public void add(MyPuzzleImage hMyPuzzleImage)
    {
        m_arrMyPuzzleImage.add(hMyPuzzleImage);
    }

    /**
     * Swaps the entry with the matching id with its predecessor and saves. Returns the new index,
     * or -1 when the entry is first or not found. For example, moving c in [a,b,c] gives [a,c,b]
     * and returns 1.
     */
    public int moveUp(MyPuzzleImage hMyPuzzleImage)
    {
    	int iNewPos = -1;
    	String sId = hMyPuzzleImage.getId();
    	int iSize = m_arrMyPuzzleImage.size();
    	for (int i = 0; i < iSize; ++i)
    	{
    		MyPuzzleImage hMyPuzzleImageLoop = m_arrMyPuzzleImage.get(i);
            if (hMyPuzzleImageLoop.getId().equals(sId))
            {
            	if (i > 0)
            	{
	            	m_arrMyPuzzleImage.remove(i);
	            	iNewPos = i - 1;
	            	m_arrMyPuzzleImage.add(iNewPos, hMyPuzzleImageLoop);
	            	saveToSD();
            	}
            	break;
            }
    	}
    	return iNewPos;
    }
    
    public int moveDown(MyPuzzleImage hMyPuzzleImage)
    {
    	int iNewPos = -1;
    	String sId = hMyPuzzleImage.getId();
    	// The loop stops before the last index, so the last entry is never moved and yields -1.
    	// For example, moving a in [a,b,c] gives [b,a,c] and returns 1.
    	int iSize = m_arrMyPuzzleImage.size() - 1;
    	for (int i = 0; i < iSize; ++i)
    	{
    		MyPuzzleImage hMyPuzzleImageLoop = m_arrMyPuzzleImage.get(i);
            if (hMyPuzzleImageLoop.getId().equals(sId))
            {
            	m_arrMyPuzzleImage.remove(i);
            	iNewPos = i + 1;
            	m_arrMyPuzzleImage.add(iNewPos, hMyPuzzleImageLoop);
            	saveToSD();
            	break;
            }
    	}
    	return iNewPos;
    }
    
    public void remove(MyPuzzleImage hMyPuzzleImage, boolean bDeleteData)
    {
    	String sId = hMyPuzzleImage.getId();
        // Breaking right after the removal ends the loop before the iterator touches the changed
        // list.
        for (MyPuzzleImage hMyPuzzleImageLoop : m_arrMyPuzzleImage)
        {
            if (hMyPuzzleImageLoop.getId().equals(sId))
            {
            	m_arrMyPuzzleImage.remove(hMyPuzzleImageLoop);
            	saveToSD();
                break;
            }
        }
        // The image files are deleted whether or not a matching entry was found in the list.
        if (bDeleteData)
        {
            hMyPuzzleImage.deleteFromSD();
        }
    }
    
    public void clearThumbnail()
    {
        for (MyPuzzleImage hMyPuzzleImageLoop : m_arrMyPuzzleImage)
        {
        	hMyPuzzleImageLoop.clearThumbnail();
        }
    }
    
    /**
     * Reading through loadFromSD deletes a data file that fails to parse or names another id, so
     * this check can remove files.
     */
    public static synchronized boolean isOnSD(String sMyPuzzleId)
    {
        MyPuzzleData hMyPuzzleData = loadFromSD(sMyPuzzleId);
        return hMyPuzzleData == null ? false : hMyPuzzleData.getId().equals(sMyPuzzleId);
    }
    
    public void syncWithSD()
    {
    	boolean bSave = false;
        //Installed MyPuzzleImage file list
        HashSet<String> arrInstalledMyPuzzleImage = new HashSet<String>();
        // The data file itself counts as owned, so the cleanup pass below keeps it.
        arrInstalledMyPuzzleImage.add(MY_PUZZLE_DATA);
        
        ArrayList<MyPuzzleImage> arrToDelete = new ArrayList<MyPuzzleImage>();
        for (MyPuzzleImage hMyPuzzleImageLoop : m_arrMyPuzzleImage)
        {
            String sMyPuzzleImageId = hMyPuzzleImageLoop.getId();
            // Only entries whose image file exists add their two filenames. The others are
            // collected and removed after the loop, so the list is not changed while it is being
            // iterated.
            if (hMyPuzzleImageLoop.isImageOnSD())
            {
                arrInstalledMyPuzzleImage.add(MyPuzzleImage.getImageFilename(sMyPuzzleImageId));
                arrInstalledMyPuzzleImage.add(MyPuzzleImage.getThumbnailFilename(sMyPuzzleImageId));
            }
            else
            {
            	arrToDelete.add(hMyPuzzleImageLoop);
            }
        }
        for (MyPuzzleImage hMyPuzzleImageLoop : arrToDelete)
        {
            hMyPuzzleImageLoop.deleteFromSD();
            m_arrMyPuzzleImage.remove(hMyPuzzleImageLoop);
            bSave = true;
        }
        if (bSave)
        {
        	saveToSD();
        }
        
        // Every file in the puzzle directory not named in the owned set is deleted, including a
        // leftover temporary data file.
        File hFileDir = MyPuzzle.getMyPuzzleDir(m_sId);
        File[] arrMyPuzzleDir = hFileDir.listFiles();
        if (arrMyPuzzleDir != null)
        {
            for (File hFileImageLoop : arrMyPuzzleDir)
            {
                if (arrInstalledMyPuzzleImage.contains(hFileImageLoop.getName()) == false)
                {
                    hFileImageLoop.delete();
                }
            }
        }
    }

    public void saveToSD()
    {
        File hFileDir = MyPuzzle.getMyPuzzleDir(m_sId);
        //write to a temp file first, then rename it over the data file
        File hFileTemp = new File(hFileDir, MY_PUZZLE_DATA + ".tmp");
        ObjectOutputStream hObjectOut = null;
        try
        {
        	// Creates the puzzle directory if needed. The object stream is closed before the
        	// rename so the data is written out first, and any failure is rethrown unchecked.
        	hFileTemp.getParentFile().mkdirs();
        	hFileTemp.createNewFile();
            hObjectOut = new ObjectOutputStream(new FileOutputStream(hFileTemp));
            hObjectOut.writeObject(m_hMyPuzzleData);
            hObjectOut.close();
            hFileTemp.renameTo(new File(hFileDir, MY_PUZZLE_DATA));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
        finally
        {
            Global.closeOutputStream(hObjectOut);
        }
    }
    
    /**
     * Returns null when the file is missing. A file that cannot be read, or that names a different
     * id, is deleted and null is returned.
     */
    private static synchronized MyPuzzleData loadFromSD(String sMyPuzzleId)
    {
    	MyPuzzleData hMyPuzzleData = null;
        File hFileDir = MyPuzzle.getMyPuzzleDir(sMyPuzzleId);
        File hFile = new File(hFileDir, MY_PUZZLE_DATA);
        if (hFile.exists())
        {
            ObjectInputStream hIn = null;
            FileInputStream hFileIn = null;
            try
            {
                hFileIn = new FileInputStream(hFile);
                hIn = new ObjectInputStream(new BufferedInputStream(hFileIn, 4096))
                {
                    // Only the data class, the image class, LinkedList, String and byte arrays may
                    // be resolved. Any other class name aborts the read with
                    // InvalidClassException, which the catch below turns into deleting the file.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass hDesc) throws IOException, ClassNotFoundException
                    {
                        String sName = hDesc.getName();
                        if (sName.equals(MyPuzzleData.class.getName())
                                || sName.equals(MyPuzzleImage.class.getName())
                                || sName.equals(LinkedList.class.getName())
                                || sName.equals(String.class.getName())
                                || sName.equals(byte[].class.getName()))
                        {
                            return super.resolveClass(hDesc);
                        }
                        throw new InvalidClassException(sName, "Unexpected class in " + MY_PUZZLE_DATA);
                    }
                };
                hMyPuzzleData = (MyPuzzleData)hIn.readObject();
                if (hMyPuzzleData.getId().equals(sMyPuzzleId) == false)
                {
                	hFile.delete();
                	hMyPuzzleData = null;
                }
            }
            catch (Exception ex)
            {
            	hFile.delete();
                hMyPuzzleData = null;
            }
            finally
            {
                Global.closeInputStream(hIn);
                Global.closeInputStream(hFileIn);
            }
        }
        return hMyPuzzleData;
    }

    /**
     * Deletes each file listed in the directory, then the directory itself, which succeeds only if
     * it is empty by then.
     */
    public void deleteFromSD()
    {
        File hFileDir = MyPuzzle.getMyPuzzleDir(m_sId);
        File[] arrFile = hFileDir.listFiles();
        if (arrFile != null)
        {
            for (File hFileLoop : arrFile)
            {
                hFileLoop.delete();
            }
        }
        hFileDir.delete();
    }
    
    /**
     * Creates the directory under MyPuzzleList's root on every call, so image and data files can
     * be written without a separate setup step.
     */
    public static synchronized File getMyPuzzleDir(String sMyPuzzleId)
    {
        File hFileDir = new File(MyPuzzleList.getMyPuzzleRootDir(), sMyPuzzleId);
        hFileDir.mkdirs();
    	return hFileDir;
    }
    
    public static synchronized Bitmap createIcon(String sImageFilePath)
    {
    	return BitmapHelper.createBitmapFromImageFile(sImageFilePath, ICON_SIZE);
    }
}
