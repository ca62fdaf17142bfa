// Stand-in for the Parse Android SDK (sign-in and data service): result of a background query.
package com.parse;

import java.util.List;

public interface FindCallback<T extends ParseObject> {
	void done(List<T> objects, ParseException e);
}
