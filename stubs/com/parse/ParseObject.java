// Stand-in for the Parse Android SDK (sign-in and data service): no Parse server can be reached,
// so saved objects live in this process's own store. Saves and deletes take effect at once; the
// background forms report back on the main thread.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParseObject {

	/** Saved copies by class name, then object id, in the order they were first saved. */
	private static final Map<String, Map<String, ParseObject>> sStore = new HashMap<String, Map<String, ParseObject>>();

	private final String mClassName;
	private final Map<String, Object> mData = new HashMap<String, Object>();
	String mObjectId;
	/** Object id of the user the default ACL gave this object to, or null for a public object. */
	private String mOwnerId;

	public ParseObject(String className) {
		mClassName = className;
	}

	/**
	 * A null value is stored here; the real put throws IllegalArgumentException for it.
	 */
	public void put(String key, Object value) {
		mData.put(key, value);
	}

	public int getInt(String key) {
		Object value = mData.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String key) {
		Object value = mData.get(key);
		return value instanceof Boolean && (Boolean) value;
	}

	public void save() throws ParseException {
		synchronized (sStore) {
			Map<String, ParseObject> table = sStore.get(mClassName);
			if (table == null) {
				table = new LinkedHashMap<String, ParseObject>();
				sStore.put(mClassName, table);
			}
			if (mObjectId == null) {
				mObjectId = newObjectId();
				ParseUser user = ParseUser.getCurrentUser();
				if (ParseACL.sDefaultCurrentUserAccess && user != null)
					mOwnerId = user.mObjectId;
			} else if (!table.containsKey(mObjectId) || !isVisible(table.get(mObjectId))) {
				throw new ParseException(ParseException.OBJECT_NOT_FOUND, "object not found for update");
			}
			ParseObject saved = new ParseObject(mClassName);
			copyInto(saved);
			table.put(mObjectId, saved);
		}
	}

	public void saveInBackground() {
		try {
			save();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves at once here; the real call queues the save and retries it once the network is back.
	 */
	public void saveEventually() {
		saveInBackground();
	}

	public void deleteInBackground() {
		synchronized (sStore) {
			Map<String, ParseObject> table = sStore.get(mClassName);
			if (table != null && mObjectId != null && isVisible(table.get(mObjectId)))
				table.remove(mObjectId);
		}
	}

	Object value(String key) {
		return mData.get(key);
	}

	void copyInto(ParseObject target) {
		target.mData.putAll(mData);
		target.mObjectId = mObjectId;
		target.mOwnerId = mOwnerId;
	}

	/** Copies of the saved objects of a class that the current user may see. */
	static List<ParseObject> savedObjects(String className) {
		List<ParseObject> objects = new ArrayList<ParseObject>();
		synchronized (sStore) {
			Map<String, ParseObject> table = sStore.get(className);
			if (table != null) {
				for (ParseObject saved : table.values()) {
					if (isVisible(saved)) {
						ParseObject copy = new ParseObject(className);
						saved.copyInto(copy);
						objects.add(copy);
					}
				}
			}
		}
		return objects;
	}

	private static boolean isVisible(ParseObject saved) {
		if (saved == null || saved.mOwnerId == null)
			return saved != null;
		ParseUser user = ParseUser.getCurrentUser();
		return user != null && saved.mOwnerId.equals(user.mObjectId);
	}

	static String newObjectId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
