// Stand-in for the Parse Android SDK (sign-in and data service): queries over the stand-in's own
// store, with Parse's default limit of 100 rows. Numbers compare by value, whatever their type.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {

	private final String mClassName;
	private final Map<String, Object> mEquals = new LinkedHashMap<String, Object>();
	/** Operator constraints by key, then operator ($gt, $gte, $lte, $in). */
	private final Map<String, Map<String, Object>> mConstraints = new LinkedHashMap<String, Map<String, Object>>();
	private final List<String> mDescending = new ArrayList<String>();
	private int mLimit = 100;
	private int mSkip = 0;

	public ParseQuery(String className) {
		mClassName = className;
	}

	public ParseQuery<T> whereEqualTo(String key, Object value) {
		mConstraints.remove(key);
		mEquals.put(key, value);
		return this;
	}

	public ParseQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
		return addConstraint(key, "$in", new ArrayList<Object>(values));
	}

	public ParseQuery<T> whereGreaterThan(String key, Object value) {
		return addConstraint(key, "$gt", value);
	}

	public ParseQuery<T> whereGreaterThanOrEqualTo(String key, Object value) {
		return addConstraint(key, "$gte", value);
	}

	public ParseQuery<T> whereLessThanOrEqualTo(String key, Object value) {
		return addConstraint(key, "$lte", value);
	}

	public ParseQuery<T> addDescendingOrder(String key) {
		mDescending.add(key);
		return this;
	}

	public ParseQuery<T> setLimit(int limit) {
		mLimit = limit;
		return this;
	}

	public ParseQuery<T> setSkip(int skip) {
		mSkip = skip;
		return this;
	}

	@SuppressWarnings("unchecked")
	public List<T> find() throws ParseException {
		List<T> found = new ArrayList<T>();
		for (ParseObject object : ParseObject.savedObjects(mClassName)) {
			if (matches(object))
				found.add((T) object);
		}
		if (!mDescending.isEmpty()) {
			Collections.sort(found, new Comparator<T>() {
				@Override
				public int compare(T a, T b) {
					for (String key : mDescending) {
						int order = compareValues(b.value(key), a.value(key));
						if (order != 0)
							return order;
					}
					return 0;
				}
			});
		}
		int from = Math.min(Math.max(mSkip, 0), found.size());
		int to = mLimit < 0 ? found.size() : Math.min(found.size(), from + mLimit);
		return new ArrayList<T>(found.subList(from, to));
	}

	/**
	 * The query runs at once on the calling thread here, and only the callback waits for the main
	 * looper; the real call queries on a background thread.
	 */
	public void findInBackground(final FindCallback<T> callback) {
		List<T> objects = null;
		ParseException error = null;
		try {
			objects = find();
		} catch (ParseException e) {
			error = e;
		}
		final List<T> result = objects;
		final ParseException failure = error;
		ParseObject.runOnMainThread(() -> callback.done(result, failure));
	}

	private ParseQuery<T> addConstraint(String key, String operator, Object value) {
		mEquals.remove(key);
		Map<String, Object> constraints = mConstraints.get(key);
		if (constraints == null) {
			constraints = new LinkedHashMap<String, Object>();
			mConstraints.put(key, constraints);
		}
		constraints.put(operator, value);
		return this;
	}

	private boolean matches(ParseObject object) {
		for (Map.Entry<String, Object> equal : mEquals.entrySet()) {
			if (!sameValue(object.value(equal.getKey()), equal.getValue()))
				return false;
		}
		for (Map.Entry<String, Map<String, Object>> key : mConstraints.entrySet()) {
			Object value = object.value(key.getKey());
			for (Map.Entry<String, Object> constraint : key.getValue().entrySet()) {
				String operator = constraint.getKey();
				Object bound = constraint.getValue();
				boolean ok;
				if (operator.equals("$in")) {
					ok = false;
					for (Object candidate : (List<?>) bound)
						ok |= sameValue(value, candidate);
				} else if (value == null || bound == null || !comparable(value, bound)) {
					ok = false;
				} else {
					int order = compareValues(value, bound);
					ok = operator.equals("$gt") ? order > 0 : operator.equals("$gte") ? order >= 0 : order <= 0;
				}
				if (!ok)
					return false;
			}
		}
		return true;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		if (a instanceof ParseObject && b instanceof ParseObject && ((ParseObject) a).mObjectId != null)
			return ((ParseObject) a).mObjectId.equals(((ParseObject) b).mObjectId);
		return a == null ? b == null : a.equals(b);
	}

	private static boolean comparable(Object a, Object b) {
		return (a instanceof Number && b instanceof Number)
				|| (a instanceof Comparable && a.getClass() == b.getClass());
	}

	/** Orders numbers by value and like values naturally; a missing value comes first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (comparable(a, b))
			return ((Comparable) a).compareTo(b);
		return 0;
	}
}
