/*
 * Static helpers that read, write, remove and clear typed values in named private
 * SharedPreferences files. No state is kept between calls: every method looks the file up again
 * through Global.mActivity, so that field must be set before the first call. Writers and removers
 * commit synchronously. Readers without a default argument fall back to fixed values when the key
 * is absent.
 */
package com.syrenor.sphonelibs.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.syrenor.sphonelibs.global.Global;

import java.util.Map;

public class SPDataSet
{
    /**
     * Commits before returning, so a read right after this call sees the new value. The String,
     * int and long overloads below follow the same steps with the matching put method.
     */
    public static void SaveSPData(String file_name, String key, boolean value)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        editor.putBoolean(key, value);
        editor.commit();
        editor.apply();
    }

    public static void SaveSPData(String file_name, String key, String value)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        editor.putString(key, value);
        editor.commit();
        editor.apply();
    }

    public static void SaveSPData(String file_name, String key, int value)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        editor.putInt(key, value);
        editor.commit();
        editor.apply();
    }

    public static void SaveSPData(String file_name, String key, long value)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        editor.putLong(key, value);
        editor.commit();
        editor.apply();
    }

    /**
     * Falls back to an empty string when the key is absent. Use the three-argument overload to
     * choose another fallback.
     */
    public static String ReadSPData_String(String file_name, String key)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        return SP.getString(key, "");
    }

    public static String ReadSPData_String(String file_name, String key,String def_value)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        return SP.getString(key, def_value);
    }

    /**
     * Returns false when the key is absent. As with the other typed getters, a key stored under a
     * different type makes SharedPreferences throw ClassCastException.
     */
    public static boolean ReadSPData_boolean(String file_name, String key)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        return SP.getBoolean(key, false);
    }

    /**
     * Returns 0 when the key is absent, so a stored 0 and a missing key look the same.
     */
    public static int ReadSPData_Int(String file_name, String key)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        return SP.getInt(key,0);
    }

    public static int ReadSPData_Int(String file_name, String key,int default_value)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        return SP.getInt(key,default_value);
    }

    public static long ReadSPData_Long(String file_name, String key)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        return SP.getLong(key,0);
    }


    /**
     * Returns every entry of the file, with each value boxed as the type it was stored with.
     * Callers must cast each entry themselves.
     */
    public static Map<String, ?> ReadAll(String file_name)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        return SP.getAll();
    }

    /**
     * Removing a key that is not present leaves the file unchanged.
     */
    public static void DelItem(String file_name, String key)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * Drops every key in this one named file. Other preference files are untouched.
     */
    public static void Clear(String file_name)
    {
        SharedPreferences SP =  Global.mActivity.getSharedPreferences(file_name, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        editor.clear();
        editor.commit();
    }

}
