/*
 * Maps a resource type and name to its generated integer id at run time, searching the calling
 * context's own package. Each public method fixes one resource type and delegates to a single
 * private lookup. A name that resolves to nothing ends in an exception rather than a zero id.
 */
package res;

import android.content.Context;

public final class Res
{
	// Resources types
	private static final String RESOURCE_TYPE_BOOL = "bool";
	private static final String RESOURCE_TYPE_COLOR = "color";
	private static final String RESOURCE_TYPE_DIMEN = "dimen";
	private static final String RESOURCE_TYPE_DRAWABLE = "drawable";
	private static final String RESOURCE_TYPE_ID = "id";
	private static final String RESOURCE_TYPE_INTEGER = "integer";
	private static final String RESOURCE_TYPE_LAYOUT = "layout";
	private static final String RESOURCE_TYPE_RAW = "raw";
	private static final String RESOURCE_TYPE_STRING = "string";
	
	
	
	/**
	 * Resources.getIdentifier takes the name, then the type, then the package. For example
	 * drawable(ctx, "btn_img_back") searches type "drawable", name "btn_img_back", in
	 * ctx.getPackageName(). The type strings above must match Android's resource type names for
	 * the lookup to find anything.
	 */
	private static int getResourceId(Context hContext, String sResType, String sResName)
    {
    	int iResult = hContext.getResources().getIdentifier(sResName, sResType, hContext.getPackageName());
    	
    	// getIdentifier returns 0 when nothing matches. Turning that into a RuntimeException means
    	// callers never hold a 0 id that would only fail later, when it is used.
    	if (iResult == 0) throw new RuntimeException("Resource " + sResName + " not found in " + hContext.getPackageName());
    	
    	return iResult;
    }
    
    
    public static int bool(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_BOOL, sResName);
    }
    
    
    public static int color(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_COLOR, sResName);
    }
    
    
    public static int dimen(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_DIMEN, sResName);
    }
    
    
    public static int drawable(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_DRAWABLE, sResName);
    }
    
    
    public static int id(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_ID, sResName);
    }
    
    
    public static int integer(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_INTEGER, sResName);
    }
    
    
    public static int raw(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_RAW, sResName);
    }
    
    
    public static int string(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_STRING, sResName);
    }
    
    public static int layout(Context hContext, String sResName)
    {
    	return getResourceId(hContext, RESOURCE_TYPE_LAYOUT, sResName);
    }
}
