/*
 * Builds the organizer screen in code inside a ScrollView and keeps it in step with
 * LandscapeOrganizerViewModel. Every change of the groups, every category reload and every
 * finished thumbnail rebuilds the whole list in showGroups, which also finds the row to scroll to.
 * Row taps and the delete link go to the view model. Gallery, camera and edit go to the sky eraser
 * through startActivityForResult, and its saved result is passed back to the view model.
 * Permission answers are forwarded to the PermissionManager made in onCreate.
 */
package yo.host.ui.landscape;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.List;

import rs.lib.display.FloatPoint;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import yo.app.PermissionCallback;
import yo.app.PermissionManager;
import yo.host.model.options.SkyEraserOptions;
import yo.host.ui.landscape.model.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.thumbnail.ThumbnailLoader;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.core.LandscapeFiles;

/**
 * The landscape organizer: the categories and their landscapes with their thumbnails; a tap picks
 * the landscape for the location, the user's own landscapes can be edited and deleted; a picture
 * from the gallery or the camera is made into a landscape in the sky eraser. The result goes out
 * through the view model.
 */
public class LandscapeOrganizerFragment extends Fragment {
	/**
	 * Request codes keep the activity results apart in onActivityResult; REQUEST_STORAGE goes to
	 * the permission manager.
	 */
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_NEW_PHOTO = 3;
	private static final int REQUEST_EDIT = 4;
	private static final int REQUEST_STORAGE = 5;

	/**
	 * Dispatched at the end of onCreate, once the view model holds the arguments.
	 */
	public Signal<Fragment> onCreated = new Signal<>();

	private LinearLayout myList;
	private ThumbnailLoader myThumbnails;
	private FloatPoint myThumbnailSize;
	private PermissionManager myPermissionManager;
	private String myScrollToId;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myPermissionManager = new PermissionManager(this);
		LandscapeOrganizerViewModel model = getViewModel();
		// Arguments are parsed only on a first creation; a recreated fragment keeps the view
		// model's.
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
		// Thumbnail size in pixels: 96 by 64 dp, so at density 2 it is 192 by 128.
		myThumbnailSize = new FloatPoint(96 * density, 64 * density);
		myThumbnails = new ThumbnailLoader(getContext());
		myThumbnails.setSize(myThumbnailSize);
		// Taken once per view; cleared when the scroll is reached or the fragment is hidden.
		myScrollToId = model.getArgs().scrollToLandscapeId;
		// a thumbnail made from a landscape file is shown once it is written
		myThumbnails.thumbReady.add(e -> showGroups(model.getGroups().getValue()));
		// Tied to the view's lifecycle, so the observer stops with onDestroyView.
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
		// The loader is released and left to a timer to dispose, rather than being disposed along
		// with the view.
		myThumbnails.release(false);
		myThumbnails.startDisposeTimer();
		super.onDestroyView();
	}

	public boolean onBackPressed() {
		// Back never leaves directly: cancel posts a canceled result, which the hosting activity
		// turns into its own result.
		getViewModel().cancel();
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled pickers and editors change nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_GALLERY && data != null) {
			openSkyEraser(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, data.getData(), REQUEST_NEW_PHOTO);
		} else if (requestCode == REQUEST_CAMERA) {
			// The camera writes to the fixed file given in EXTRA_OUTPUT, so its uri is rebuilt
			// here rather than read from data.
			openSkyEraser(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, getCameraPhotoUri(), REQUEST_NEW_PHOTO);
		} else if ((requestCode == REQUEST_NEW_PHOTO || requestCode == REQUEST_EDIT) && data != null) {
			// The flag tells an edit of an existing landscape from a new one.
			getViewModel().onPhotoLandscapeSaved(data, requestCode == REQUEST_EDIT);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		myPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The group's action: the user's own landscapes are listed once the storage permission is granted.
	 */
	private void requestStoragePermission(String groupId) {
		myPermissionManager.requestPermissions(REQUEST_STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
			@Override
			public void onResult(int[] grantResults) {
				// Only grantResults[0] decides the reload.
				if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getViewModel().reloadCategory(groupId);
				}
			}
		});
	}

	private void addPhotoButtons() {
		LinearLayout bar = new LinearLayout(getContext());
		Button gallery = new Button(getContext());
		gallery.setText(Platform.translate("Gallery"));
		// Any openable image; the picked uri comes back in onActivityResult under REQUEST_GALLERY.
		gallery.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_GALLERY));
		bar.addView(gallery);
		Button camera = new Button(getContext());
		camera.setText(Platform.translate("Camera"));
		// The write grant lets the camera app write to the file provider uri.
		camera.setOnClickListener(v -> startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, getCameraPhotoUri()).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA));
		bar.addView(camera);
		myList.addView(bar);
	}

	/**
	 * The camera writes its photo to the temp folder, shared through the app's file provider.
	 */
	private Uri getCameraPhotoUri() {
		// The same path every time, so the uri given to the camera matches the one rebuilt after
		// it returns.
		File file = new File(new LandscapeFiles(getContext()).getDirPath(LandscapeFiles.DIR_TEMP), "camera.jpg");
		// The authority must match a FileProvider the app declares, or getUriForFile throws.
		return FileProvider.getUriForFile(getContext(), "yo.app.files", file);
	}

	/**
	 * As the main screen opens it on a shared picture.
	 */
	private void openSkyEraser(String action, Uri uri, int requestCode) {
		Intent intent = new Intent(getContext(), SkyEraserActivity.class);
		intent.setAction(action);
		intent.setData(uri);
		// The editor parameters saved from the last session, if any.
		Bundle params = new SkyEraserOptions().load();
		if (params != null) {
			intent.putExtra("extra_params", params);
		}
		intent.putExtra("param_remove_source", false);
		startActivityForResult(intent, requestCode);
	}

	public LandscapeOrganizerViewModel getViewModel() {
		return new ViewModelProvider(this).get(LandscapeOrganizerViewModel.class);
	}

	private void showGroups(List<GroupItem> groups) {
		// Each call rebuilds the list from scratch with the photo buttons first, so they show even
		// before any groups arrive.
		myList.removeAllViews();
		addPhotoButtons();
		if (groups == null) {
			return;
		}
		LandscapeOrganizerViewModel model = getViewModel();
		// 12 dp of padding in pixels, used for headers and rows.
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		View target = null;
		for (GroupItem group : groups) {
			TextView header = new TextView(getContext());
			// A group that is still loading gets a trailing mark after its title.
			header.setText(group.loading ? group.title + " \u2026" : group.title);
			header.setTypeface(Typeface.DEFAULT_BOLD);
			header.setTextColor(0xffffffff);
			header.setPadding(pad, pad, pad, pad / 2);
			myList.addView(header);
			// The button asks for the storage permission; once it is granted, this group's
			// category is reloaded.
			if (group.actionVisible) {
				Button action = new Button(getContext());
				action.setText(Platform.translate("Allow"));
				action.setOnClickListener(v -> requestStoragePermission(group.id));
				myList.addView(action);
			}
			for (int i = 0; i < group.items.size(); i++) {
				LandscapeItem item = group.items.get(i);
				LinearLayout line = new LinearLayout(getContext());
				line.setGravity(Gravity.CENTER_VERTICAL);
				line.setPadding(2 * pad, pad / 2, pad, pad / 2);
				ImageView thumbnail = new ImageView(getContext());
				line.addView(thumbnail, new LinearLayout.LayoutParams(Math.round(myThumbnailSize.offsetX), Math.round(myThumbnailSize.offsetY)));
				// The position within the group goes to the loader along with the item.
				myThumbnails.loadThumbnail(getContext(), i, item, thumbnail);
				TextView row = new TextView(getContext());
				// Premium items get a marker after the title, and tapping one asks for the
				// purchase through the view model.
				row.setText(item.isPremium ? item.title + " \uD83D\uDD12" : item.title);
				row.setTextColor(model.isSelected(item) ? 0xff80c0ff : 0xffe0e0e0);
				row.setPadding(pad, 0, pad, 0);
				// The item rides on the tag, and the click reads it back.
				row.setTag(item);
				row.setOnClickListener(v -> model.select((LandscapeItem) v.getTag()));
				line.addView(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				if (item.editable) {
					TextView edit = new TextView(getContext());
					edit.setText(Platform.translate("Edit"));
					edit.setTextColor(0xff80c0ff);
					edit.setPadding(0, 0, pad, 0);
					// The item id doubles as the landscape uri the editor opens.
					edit.setOnClickListener(v -> openSkyEraser(SkyEraserActivity.ACTION_EDIT_LANDSCAPE, Uri.parse(item.id), REQUEST_EDIT));
					line.addView(edit);
				}
				if (item.deletable) {
					TextView delete = new TextView(getContext());
					delete.setText(Platform.translate("Delete"));
					delete.setTextColor(0xffff8080);
					delete.setOnClickListener(v -> model.delete(item));
					line.addView(delete);
				}
				myList.addView(line);
				// Only the first row that matches the scroll target is taken.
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
		// The root from onCreateView is the ScrollView.
		ScrollView scroll = (ScrollView) getView();
		line.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// For the middle, the row is centered: scroll height 1000, row top 1500 and bottom
				// 1600 give 1500 - (1000 - 100) / 2 = 1050; rows near the top clamp to 0.
				int y = Math.max(0, middle ? top - (scroll.getHeight() - (bottom - top)) / 2 : top);
				scroll.scrollTo(0, y);
				// ScrollView clamps scrollTo to its content, so a short list stops above y and the
				// listener stays for the next layout. Once y is reached, the target is cleared so
				// the next showGroups does not scroll again.
				if (scroll.getScrollY() == y) {
					myScrollToId = null;
					v.removeOnLayoutChangeListener(this);
				}
			}
		});
	}
}
