/*
 * Describes one puzzle entry of one of two kinds. An installed entry is built from only an id and
 * two names. A market entry also carries a market URI, an icon version and an icon file path. The
 * icon bitmap is decoded on first request and cached in a transient field, so a deserialized copy
 * decodes it again. The id also serves as an Android package name when checking whether that
 * package's game activity can be resolved on the device.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydazo.puzzlebox.ActivityGame;

import helper.BitmapHelper;

import java.io.Serializable;
import java.util.List;

public class MorePuzzle implements Serializable
{
    public static final int TYPE_INSTALLED = 0;
    public static final int TYPE_MARKET = 1;
    private static final long serialVersionUID = -6466868954056643923L;

    private final int m_iType;
    private final String m_sId;
    private final String m_sDeveloperName;
    private final String m_sPuzzleName;
    private final String m_sMarketUriApp;
    private final String m_sIconVersion; 
    private final String m_sIconPath; 
    /**
     * Transient because a Bitmap is not serializable; it stays null until getIcon decodes it.
     */
    private transient Bitmap m_hIcon;
    
    public MorePuzzle(String sId, String sDeveloperName, String sPuzzleName)
    {
    	m_iType = TYPE_INSTALLED;
        m_sId = sId;
        m_sDeveloperName = sDeveloperName;
        m_sPuzzleName = sPuzzleName;
        m_sMarketUriApp = null;
        m_sIconVersion = null; 
        m_sIconPath = null; 
    }
    
    public MorePuzzle(String sId, String sDeveloperName, String sPuzzleName, String sMarketUriApp, String sIconVersion, String sIconPath)
    {
    	m_iType = TYPE_MARKET;
        m_sId = sId;
        m_sDeveloperName = sDeveloperName;
        m_sPuzzleName = sPuzzleName;
        m_sMarketUriApp = sMarketUriApp; 
        m_sIconVersion = sIconVersion; 
        m_sIconPath = sIconPath; 
    }

    public int getType()
    {
        return m_iType;
    }
    
    public String getId()
    {
        return m_sId;
    }
    
    public String getDeveloperName()
    {
        return m_sDeveloperName;
    }
    
    public String getPuzzleName()
    {
        return m_sPuzzleName;
    }
    
    public String getIconVersion()
    {
        return m_sIconVersion;
    }
    
    public String getMarketUri()
    {
        return m_sMarketUriApp;
    }

    public String getIconPath()
    {
        return m_sIconPath;
    }
    
    public Bitmap getIcon(Context hContext)
    {
        // A null cache triggers decoding, so if decoding returns null the next call tries again.
        // Market entries with an icon path decode that file; every other entry loads its icon from
        // the URI PuzzleHelper builds from the id.
        if (m_hIcon == null)
        {
            if (m_sIconPath != null)
            {
                m_hIcon = BitmapFactory.decodeFile(m_sIconPath);
            }
            else
            {
                m_hIcon = BitmapHelper.createBitmapFromUri(hContext, PuzzleHelper.getIconUri(m_sId)); 
            }
        }
        return m_hIcon;
    }
    
    public boolean isInstalled(Context hContext)
    {
    	PackageManager hPackageManager = hContext.getPackageManager();
    	Intent hIntent = new Intent();
        // Targets the ActivityGame class name inside the package named by m_sId; a non-empty match
        // list means that package exposes the activity.
        hIntent.setClassName(m_sId, ActivityGame.class.getName());
        List<ResolveInfo> arrReceiver = hPackageManager.queryIntentActivities(hIntent, PackageManager.GET_INTENT_FILTERS);
        return arrReceiver.size() > 0;
    }
}
