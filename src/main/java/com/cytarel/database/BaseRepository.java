/*
 * Every repository constructor first makes sure the bundled database is installed; an IOException
 * is only logged, so construction still succeeds.
 */
package com.cytarel.database;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public abstract class BaseRepository {
	
	public enum CenterType {
		SERVICE_CENTER, STORE
	}
	
	private String tag = getClass().getName();
	
	public BaseRepository(Context context) {
		try {
			DatabaseManager.installDatabase(context);
		} catch (IOException e) {
			Log.d(tag, e.getMessage());
		}
	}

}
