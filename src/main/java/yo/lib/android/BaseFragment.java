/*
 * Gives the app's fragments a final onCreateView that logs the call, with the fragment tag when
 * one is set, and hands off to doCreateView, which subclasses override. findView looks up an id
 * first in the fragment's own view and then in its activity's, so a fragment whose doCreateView
 * returns null still reaches views laid out by its activity.
 */
package yo.lib.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import rs.lib.Logger;

/**
 * The base of the app's fragments. doCreateView gives the fragment's view; a fragment that returns
 * null drives views its activity's layout holds, and findView looks there.
 */
public abstract class BaseFragment extends Fragment {
	private String myLogTag = "BaseFragment";
	private String myFragmentTag;

	public BaseFragment() {
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug(myLogTag + ".onCreateView()" + (myFragmentTag == null ? "" : " tag=" + myFragmentTag));
		return doCreateView(inflater, container, savedInstanceState);
	}

	protected View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public View findView(int id) {
		View root = getView();
		if (root != null) {
			View v = root.findViewById(id);
			if (v != null) {
				return v;
			}
		}
		// Falls back to the activity's views; answers null when the fragment has no activity.
		return getActivity() == null ? null : getActivity().findViewById(id);
	}

	public Intent getIntent() {
		return getActivity() == null ? null : getActivity().getIntent();
	}

	public void setLogTag(String tag) {
		myLogTag = tag;
	}

	public void setFragmentTag(String tag) {
		myFragmentTag = tag;
	}
}
