/*
 * Hosts the organizer fragment in a bare container and turns the view model's result into this
 * activity's result: each result sets the result code and intent extras, then finishes the
 * activity. Back is offered to the fragment first.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import yo.host.ui.landscape.model.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.model.state.result.LandscapeOrganizerResult;

/**
 * The organizer in its own activity (the older way): the fragment's result becomes the
 * activity's result.
 */
@Deprecated
public class LandscapeOrganizerActivity extends AppCompatActivity {
	/**
	 * A fixed id lets the fragment manager find the restored fragment after recreation.
	 */
	private static final int CONTAINER_ID = 0x7f0b7001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		container.setId(CONTAINER_ID);
		setContentView(container);
		LandscapeOrganizerFragment fragment;
		if (savedInstanceState == null) {
			fragment = new LandscapeOrganizerFragment();
			fragment.setArguments(getIntent().getExtras());
			// commitNow makes the fragment exist before its view model is requested below.
			getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commitNow();
		} else {
			fragment = (LandscapeOrganizerFragment) getSupportFragmentManager().findFragmentById(CONTAINER_ID);
		}
		// The view model is scoped to the fragment, while the result observer lives as long as
		// this activity.
		new ViewModelProvider(fragment).get(LandscapeOrganizerViewModel.class).getResult().observe(this, this::onResult);
	}

	private void onResult(LandscapeOrganizerResult r) {
		Intent data = new Intent();
		r.fillIntent(data);
		setResult(r.resultCode, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(CONTAINER_ID);
		if (f instanceof LandscapeOrganizerFragment && ((LandscapeOrganizerFragment) f).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
