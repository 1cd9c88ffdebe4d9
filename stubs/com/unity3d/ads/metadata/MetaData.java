/*
 * Stand-in for Unity Ads' metadata store, which no registry serves here. Values that are set are
 * kept by commit in the app's shared preferences "unityads-metadata", as text.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData
{
    private final Context _context;
    private final Map<String, Object> _values = new HashMap<String, Object>();

    public MetaData(Context context)
    {
        _context = context;
    }

    /**
     * Always true here; in Unity Ads, set can return false.
     */
    public boolean set(String key, Object value)
    {
        _values.put(key, value);
        return true;
    }

    public void commit()
    {
        SharedPreferences.Editor editor = _context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : _values.entrySet())
        {
            editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }
}
