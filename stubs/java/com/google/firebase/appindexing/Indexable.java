// Stand-in for Firebase App Indexing (com.google.firebase.appindexing), which no package registry
// serves: an entry of the on-device index, a name and a URL.
package com.google.firebase.appindexing;

public interface Indexable {
	String getName();

	String getUrl();
}
