/*
 * Serializable record written as a puzzle's data file, holding its id, name, icon as a byte array
 * and ordered list of images. The icon Bitmap lives in a transient cache that getIcon rebuilds
 * from the bytes after loading or after clearIconTemp.
 */
package data;

import android.graphics.Bitmap;

import helper.BitmapHelper;

import java.io.Serializable;
import java.util.LinkedList;

public final class MyPuzzleData implements Serializable
{
    private static final long serialVersionUID = -1657128707882810207L;

    private final String m_sId;
    /**
     * Serialized icon bytes; this is the only icon form that survives saving.
     */
    private byte[] m_arrIcon;
    private transient Bitmap m_hIconTemp;
    private String m_sName;
    /**
     * Handed out by reference through getMyPuzzleImageList, so callers edit this list directly.
     */
    private final LinkedList<MyPuzzleImage> m_arrMyPuzzleImage = new LinkedList<MyPuzzleImage>();

    public MyPuzzleData(String sMyPuzzleId, String sMyPuzzleName, Bitmap hMyPuzzleIcon)
    {
        m_sId = sMyPuzzleId;
        m_sName = sMyPuzzleName;
        setIcon(hMyPuzzleIcon);
    }

    public String getId()
    {
        return m_sId;
    }

    public void setIcon(Bitmap hMyPuzzleIcon)
    {
    	m_hIconTemp = hMyPuzzleIcon;
        m_arrIcon = BitmapHelper.getByteArray(hMyPuzzleIcon);
    }

    public Bitmap getIcon()
    {
        if (m_hIconTemp == null)
        {
        	m_hIconTemp = BitmapHelper.loadBitmap(m_arrIcon);
        }
        return m_hIconTemp;
    }

    public void clearIconTemp()
    {
    	m_hIconTemp = null;
    }
    
    public void setName(String sMyPuzzleName)
    {
        m_sName = sMyPuzzleName;
    }

    public String getName()
    {
        return m_sName;
    }
    
    public LinkedList<MyPuzzleImage> getMyPuzzleImageList()
    {
    	return m_arrMyPuzzleImage;
    }
}
