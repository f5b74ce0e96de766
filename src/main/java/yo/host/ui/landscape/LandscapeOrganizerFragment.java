package yo.host.ui.landscape;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import rs.lib.display.FloatPoint;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import yo.host.ui.landscape.model.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.thumbnail.ThumbnailLoader;

/**
 * The landscape organizer: the categories and their landscapes with their thumbnails; a tap picks
 * the landscape for the location, the user's own landscapes can be deleted. The result goes out
 * through the view model.
 */
public class LandscapeOrganizerFragment extends Fragment {
	public Signal<Fragment> onCreated = new Signal<>();

	private LinearLayout myList;
	private ThumbnailLoader myThumbnails;
	private FloatPoint myThumbnailSize;
	private String myScrollToId;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LandscapeOrganizerViewModel model = getViewModel();
		if (savedInstanceState == null) {
			model.update(getArguments());
		}
		model.onShow();
		onCreated.dispatch(this);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getContext());
		scroll.setBackgroundColor(0xff202020);
		myList = new LinearLayout(getContext());
		myList.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(myList);
		return scroll;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LandscapeOrganizerViewModel model = getViewModel();
		float density = getResources().getDisplayMetrics().density;
		myThumbnailSize = new FloatPoint(96 * density, 64 * density);
		myThumbnails = new ThumbnailLoader(getContext());
		myThumbnails.setSize(myThumbnailSize);
		myScrollToId = model.getArgs().scrollToLandscapeId;
		// a thumbnail made from a landscape file is shown once it is written
		myThumbnails.thumbReady.add(e -> showGroups(model.getGroups().getValue()));
		model.getGroups().observe(getViewLifecycleOwner(), this::showGroups);
		// a category refilled in the background changes its items in place
		model.getReloadResult().observe(getViewLifecycleOwner(), r -> showGroups(model.getGroups().getValue()));
		model.load();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// shown again with the arguments it was given now
		myScrollToId = hidden ? null : getViewModel().getArgs().scrollToLandscapeId;
		if (!hidden) showGroups(getViewModel().getGroups().getValue());
	}

	@Override
	public void onDestroyView() {
		myThumbnails.release(false);
		myThumbnails.startDisposeTimer();
		super.onDestroyView();
	}

	public boolean onBackPressed() {
		getViewModel().cancel();
		return true;
	}

	public LandscapeOrganizerViewModel getViewModel() {
		return new ViewModelProvider(this).get(LandscapeOrganizerViewModel.class);
	}

	private void showGroups(List<GroupItem> groups) {
		myList.removeAllViews();
		if (groups == null) {
			return;
		}
		LandscapeOrganizerViewModel model = getViewModel();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		View target = null;
		for (GroupItem group : groups) {
			TextView header = new TextView(getContext());
			header.setText(group.loading ? group.title + " \u2026" : group.title);
			header.setTypeface(Typeface.DEFAULT_BOLD);
			header.setTextColor(0xffffffff);
			header.setPadding(pad, pad, pad, pad / 2);
			myList.addView(header);
			for (int i = 0; i < group.items.size(); i++) {
				LandscapeItem item = group.items.get(i);
				LinearLayout line = new LinearLayout(getContext());
				line.setGravity(Gravity.CENTER_VERTICAL);
				line.setPadding(2 * pad, pad / 2, pad, pad / 2);
				ImageView thumbnail = new ImageView(getContext());
				line.addView(thumbnail, new LinearLayout.LayoutParams(Math.round(myThumbnailSize.offsetX), Math.round(myThumbnailSize.offsetY)));
				myThumbnails.loadThumbnail(getContext(), i, item, thumbnail);
				TextView row = new TextView(getContext());
				row.setText(item.isPremium ? item.title + " \uD83D\uDD12" : item.title);
				row.setTextColor(model.isSelected(item) ? 0xff80c0ff : 0xffe0e0e0);
				row.setPadding(pad, 0, pad, 0);
				row.setTag(item);
				row.setOnClickListener(v -> model.select((LandscapeItem) v.getTag()));
				line.addView(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				if (item.deletable) {
					TextView delete = new TextView(getContext());
					delete.setText(Platform.translate("Delete"));
					delete.setTextColor(0xffff8080);
					delete.setOnClickListener(v -> model.delete(item));
					line.addView(delete);
				}
				myList.addView(line);
				if (target == null && item.id.equals(myScrollToId)) target = line;
			}
		}
		if (target != null) scrollOnLayout(target, model.getArgs().scrollToMiddle);
	}

	/**
	 * Scrolls to the row once it is laid out, to the middle of the view or to its top; while the
	 * list below it is too short for that, again as the list fills in.
	 */
	private void scrollOnLayout(View line, boolean middle) {
		ScrollView scroll = (ScrollView) getView();
		line.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int y = Math.max(0, middle ? top - (scroll.getHeight() - (bottom - top)) / 2 : top);
				scroll.scrollTo(0, y);
				if (scroll.getScrollY() == y) {
					myScrollToId = null;
					v.removeOnLayoutChangeListener(this);
				}
			}
		});
	}
}
