// Stand-in for Firebase App Indexing (com.google.firebase.appindexing), which no package registry
// serves: the index is kept in memory, by URL, and each update succeeds at once.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
	private static final FirebaseAppIndex ourInstance = new FirebaseAppIndex();
	private final Map<String, Indexable> myEntries = new LinkedHashMap<>();

	public static FirebaseAppIndex getInstance() {
		return ourInstance;
	}

	public synchronized Task<Void> update(Indexable... indexables) {
		for (Indexable indexable : indexables) {
			myEntries.put(indexable.getUrl(), indexable);
		}
		return Tasks.forResult(null);
	}
}
