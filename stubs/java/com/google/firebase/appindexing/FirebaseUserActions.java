// Stand-in for Firebase App Indexing (com.google.firebase.appindexing), which no package registry
// serves: the actions started and not yet ended are kept in memory.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
	private static final FirebaseUserActions ourInstance = new FirebaseUserActions();
	private final List<Action> myActive = new ArrayList<>();

	public static FirebaseUserActions getInstance() {
		return ourInstance;
	}

	public synchronized Task<Void> start(Action action) {
		myActive.add(action);
		return Tasks.forResult(null);
	}

	public synchronized Task<Void> end(Action action) {
		myActive.remove(action);
		return Tasks.forResult(null);
	}

	/** The actions started and not yet ended. */
	public synchronized List<Action> getActive() {
		return new ArrayList<>(myActive);
	}
}
