// Stand-in for the Parse Android SDK (sign-in and data service): access control lists. Only the
// default ACL is kept: with current-user access on, objects saved later belong to the user who
// saved them, and other users' queries, saves and deletes do not see them.
package com.parse;

public class ParseACL {

	static boolean sDefaultCurrentUserAccess;

	public ParseACL() {
	}

	public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
		sDefaultCurrentUserAccess = acl != null && withAccessForCurrentUser;
	}
}
