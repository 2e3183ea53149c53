/*
 * Holds one app-wide set of strings, created empty on first request and returned as the same
 * instance afterwards.
 */
package com.nordevik.conncardv;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

public class CarDvApplication extends Application {
	private Set<String> mPlayedSet = null;
	
	public Set<String> getGlobalPlayedSet() {
		if (mPlayedSet == null) {
			mPlayedSet = new HashSet<String>();
		}
		return mPlayedSet;
	}
}
