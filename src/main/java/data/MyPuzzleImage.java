/*
 * One image inside a user puzzle, named by a random id and stored as two files, id.img and id.tbn,
 * in the owning puzzle's directory. Only the ids, grid size, and moves and time records with their
 * names are serialized; the thumbnail Bitmap is a transient cache. The factory writes the image
 * file at creation and returns null if that fails. getThumbnail reuses a saved thumbnail when its
 * size fits and otherwise rebuilds it from the image file.
 */
package data;

import android.graphics.Bitmap;

import helper.BitmapHelper;
import helper.Constants;
import helper.L;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

public final class MyPuzzleImage implements Serializable
{
    private static final long serialVersionUID = -1849015583151580493L;
    private static final transient String IMAGE_EXT = ".img";
    private static final transient String THUMBNAIL_EXT = ".tbn";

    private final String m_sId;
    private final String m_sMyPuzzleId;
    private transient Bitmap m_hThumbnail;

    private final int m_iGridSize;
    private String m_sMovesName;
    private int m_iMoves = 0;
    private String m_sTimeInMsName;
    private long m_lTimeInMs = 0;

    /**
     * Any exception from construction, including a failed image write, is swallowed and yields
     * null; the stack trace is printed only in debug builds.
     */
    public static MyPuzzleImage createMyPuzzleImage(String sMyPuzzleId, Bitmap hImage, int iGridSize)
    {
    	MyPuzzleImage hMyPuzzleImage = null;
    	try
    	{
    		hMyPuzzleImage = new MyPuzzleImage(sMyPuzzleId, hImage, iGridSize);
    	}
    	catch (Exception ex)
    	{
    		if (Constants.debug())
    		{
    			ex.printStackTrace();
    		}
    	}
        return hMyPuzzleImage;
    }
    
    private MyPuzzleImage(String sMyPuzzleId, Bitmap hImage, int iGridSize)
    {
        m_sId = UUID.randomUUID().toString();
        m_sMyPuzzleId = sMyPuzzleId;
        m_iGridSize = iGridSize;
        // The image is written before the object is handed out, so a returned instance has its
        // image file on disk at creation.
        boolean bSave = BitmapHelper.saveBitmapAsByteArray(getImageFile(), hImage);
        if (bSave == false)
        {
            throw new RuntimeException();
        }
    }

    public String getId()
    {
        return m_sId;
    }

    public int getGridSize()
    {
        return m_iGridSize;
    }

    /**
     * Stores a moves count with its paired name; nothing here compares it with an earlier value.
     */
    public void setMoves(String sMovesName, int iMoves)
    {
        m_sMovesName = sMovesName;
        m_iMoves = iMoves;
    }
    
    public String getMovesName()
    {
        return m_sMovesName;
    }

    public int getMoves()
    {
        return m_iMoves;
    }

    public void setTimeInMs(String sTimeName, long lTime)
    {
        m_sTimeInMsName = sTimeName;
        m_lTimeInMs = lTime;
    }
    
    public String getTimeInMsName()
    {
        return m_sTimeInMsName;
    }
    
    public long getTimeInMs()
    {
        return m_lTimeInMs;
    }
    
    /**
     * The lookup order is the memory cache, then the thumbnail file, then a fresh scale of the
     * full image.
     */
    public Bitmap getThumbnail(int iThumbnailSize)
    {
        if (m_hThumbnail != null)
        {
        	return m_hThumbnail;
        }
        
        File hThumbnailFile = getThumbnailFile();
        m_hThumbnail = BitmapHelper.loadBitmapFromByteArrayFile(hThumbnailFile);
        if (m_hThumbnail != null)
        {
        	// A match on either edge is enough. For example, a 100x60 thumbnail is kept for size
        	// 100 or 60 but rebuilt for 80.
        	if ((m_hThumbnail.getHeight() == iThumbnailSize) || (m_hThumbnail.getWidth() == iThumbnailSize))
        	{
        		//OK
        		return m_hThumbnail;
        	}
        	//thumbnail is wrong size, delete it and recreate it
            hThumbnailFile.delete();
            L.v(getClass().getSimpleName(), "delete thumbnail, because wrong size");
        }
        Bitmap hImage = BitmapHelper.loadBitmapFromByteArrayFile(getImageFile());
        createThumbnail(hImage, iThumbnailSize);
        return m_hThumbnail;
    }
    
    public void clearThumbnail()
    {
    	m_hThumbnail = null;
    }
    
    public Bitmap getImage()
    {
        return BitmapHelper.loadBitmapFromByteArrayFile(getImageFile());
    }
    
    public void createThumbnail(Bitmap hImage, int iThumbnailSize)
    {
    	// A null scale result throws. A failed save throws only in debug builds; otherwise the
    	// thumbnail stays cached in memory only.
    	m_hThumbnail = BitmapHelper.scaleBitmap(hImage, iThumbnailSize);
        if (m_hThumbnail == null)
        {
            throw new RuntimeException("Unable to load image");
        }
        boolean bSave = BitmapHelper.saveBitmapAsByteArray(getThumbnailFile(), m_hThumbnail);
        if (bSave == false && Constants.debug())
        {
            throw new RuntimeException("Unable to save thumbnail");
        }
    }
    
    public void deleteFromSD()
    {
        getImageFile().delete();
        getThumbnailFile().delete();
    }
    
    public boolean isImageOnSD()
    {
        return getImageFile().exists();
    }
    
    /**
     * MyPuzzle.syncWithSD uses these naming rules to decide which files in the directory to keep.
     */
    public static synchronized String getImageFilename(String sMyPuzzleImageId)
    {
        return sMyPuzzleImageId + IMAGE_EXT;
    }
    
    public static synchronized String getThumbnailFilename(String sMyPuzzleImageId)
    {
        return sMyPuzzleImageId + THUMBNAIL_EXT;
    }

    /**
     * Resolving the file also creates the puzzle directory through getMyPuzzleDir.
     */
    private File getImageFile()
    {
        return new File(MyPuzzle.getMyPuzzleDir(m_sMyPuzzleId), getImageFilename(m_sId));
    }
    
    private File getThumbnailFile()
    {
        return new File(MyPuzzle.getMyPuzzleDir(m_sMyPuzzleId), getThumbnailFilename(m_sId));
    }
}
