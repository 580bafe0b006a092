/*
 * Wraps the app's default SharedPreferences in a single process-wide instance behind static
 * getters and setters. instance(Context) must run before any other static call, or getInstance
 * throws RuntimeException. Setters commit synchronously.
 */
package com.syronor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Preferences manager for easy access to application settings.
 */
public class CustomPrefManager {


	
	private static final String DEBUG_TAG = "CustomPrefManager";
	private SharedPreferences mSharedPref;
	private Context mContext;
	private static CustomPrefManager instance = null;
	
	public CustomPrefManager(final Context c) {
		
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to an Activity.
		mContext = c.getApplicationContext();	
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		
	}

	
	/**
	 * Synchronized so that concurrent first calls create only one instance. Once it exists, later
	 * calls ignore the context passed in.
	 */
	public static final synchronized void instance(final Context c) {
		
		Log.e( DEBUG_TAG," instance called, instance = " + instance );
		
		if ( instance == null ) {
		
			
			instance = new CustomPrefManager(c.getApplicationContext());

		}

		Log.e( DEBUG_TAG," instance = " + instance );

	
	}

	public static CustomPrefManager getInstance() {

		if(instance != null) {

			return  instance;
		}

		else  {

			throw new RuntimeException("CustomPrefManager should be created before accessed.");
		}
	}

	
	public static boolean getBoolean( String key, boolean defValue ) {

		return getInstance().mSharedPref.getBoolean(key, defValue);

	}

	public static void setBoolean( String key, boolean value ) {

		SharedPreferences.Editor mEditor = getInstance().mSharedPref.edit();
		mEditor.putBoolean(key, value);
		mEditor.commit();

	}

	public static String getString( String key, String defValue ) {

		return getInstance().mSharedPref.getString(key, defValue);
	}

	public static void setString( String key, String value ) {

		SharedPreferences.Editor mEditor = getInstance().mSharedPref.edit();
		mEditor.putString(key, value);
		mEditor.commit();

	}

	/**
	 * Writes the "disable_chat" key, the same key that CustomPreferences.disable_chat names.
	 */
	public static void disableChat ( boolean disabled ) {

		setBoolean("disable_chat", disabled);
	}


	
	
	
}
