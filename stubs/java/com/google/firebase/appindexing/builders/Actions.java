// Stand-in for Firebase App Indexing (com.google.firebase.appindexing), which no package registry
// serves: makes the view action of a page.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
	public static Action newView(String name, String url) {
		return new Action("ViewAction", name, url);
	}
}
