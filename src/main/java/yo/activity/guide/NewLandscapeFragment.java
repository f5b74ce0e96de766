/*
 * Fragment that lists landscape categories as vertical rows, each row a horizontal strip of square
 * thumbnails. onCreateView sizes the ThumbnailLoader, observes the view model's categories and
 * asks it to load. Each update hides the progress bar and rebinds the outer adapter. A tap on a
 * thumbnail passes the item to the view model and clears pendingSelection, which is handed to the
 * loader when the view is destroyed.
 */
package yo.activity.guide;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import rs.lib.Logger;
import rs.lib.display.FloatPoint;

import yo.app.R;
import yo.host.ui.landscape.GroupItem;
import yo.host.ui.landscape.LandscapeItem;
import yo.host.ui.landscape.thumbnail.ThumbnailLoader;
import yo.host.ui.landscape.thumbnail.ThumbnailSizeCalculator;

public class NewLandscapeFragment extends androidx.fragment.app.Fragment  {
	private ThumbnailLoader landscapeManager;
	private RecyclerView categoryList;
	private View progressBar;

	private CategoryAdapter categoryAdapter;
	/**
	 * One pool is shared by every horizontal row, so thumbnail views scrolled out of one row can
	 * be reused by another; all rows inflate the same item layout.
	 */
	private RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
	private int thumbnailSize;
	private NewLandscapesViewModel viewModel;
	/**
	 * Stays true until any landscape is tapped; ThumbnailLoader.release receives its value in
	 * onDestroyView.
	 */
	private boolean pendingSelection = true;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.new_landscapes_fragment, container, false);
		// Computed on each view creation and used both for the loader's target size and for each
		// thumbnail cell's width and height.
		thumbnailSize = ThumbnailSizeCalculator.getThumbnailSize(getActivity());
		landscapeManager = new ThumbnailLoader(getActivity());
		landscapeManager.setSize(new FloatPoint(thumbnailSize, thumbnailSize));
		landscapeManager.thumbReady.add(event -> {
			openLandscape(event);
		});
		progressBar = view.findViewById(R.id.progress_bar);

		categoryList = view.findViewById(R.id.categories);
		categoryList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		// ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
		// configuration changes while the observer follows the fragment lifecycle.
		viewModel = ViewModelProviders.of(this).get(NewLandscapesViewModel.class);
		viewModel.getCategories().observe(this, categories -> onCategoriesChanged(categories));
		// Starting with an empty list lets the RecyclerView take an adapter before data arrives;
		// load is called last so a result delivered at once finds the observer and adapter ready.
		categoryAdapter = new CategoryAdapter(Collections.emptyList());
		categoryList.setAdapter(categoryAdapter);
		viewModel.load();
		return view;
	}

	private static void openLandscape(ThumbnailLoader.ThumbnailEvent e) {
		int position = e.index;
		LandscapeItem item = e.item;
	}

	private void onCategoriesChanged(List<GroupItem> categories) {
		showCategories(categories);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.logWithTag("NewLandscapeFragment", "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		viewModel.resume();
	}

	@Override
	public void onStop() {
		// The view model is paused here and resumed in onResume, so it only runs while the
		// fragment is started.
		viewModel.pause();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Logger.logWithTag("NewLandscapeFragment", "onDestroyView");
		landscapeManager.release(pendingSelection);
		super.onDestroyView();
	}

	private void setLoading(boolean isLoading) {
		// The progress bar and the category list are shown exclusively; in this class only false
		// is ever passed.
		progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		categoryList.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	private void showCategories(List<GroupItem> categories) {
		setLoading(false);
		// Replaces the list reference and redraws every row; an empty list shows no rows.
		categoryAdapter.categories = categories;
		categoryAdapter.notifyDataSetChanged();
	}

	private class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
		private List<GroupItem> categories;

		public CategoryAdapter(List<GroupItem> categories) {
			this.categories = categories;
		}

		public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.new_landscapes_category_view_item, parent, false);
			return new CategoryViewHolder(view);
		}

		public void onBindViewHolder(CategoryViewHolder holder, int position) {
			holder.bind(position, categories.get(position));
		}

		@Override
		public int getItemCount() {
			return categories.size();
		}
	}

	/**
	 * The layout manager, shared pool and scroll listener are set once per holder; bind only swaps
	 * data, so a recycled holder keeps them.
	 */
	private class CategoryViewHolder extends RecyclerView.ViewHolder {
		private final TextView title;
		private final RecyclerView landscapeList;

		public CategoryViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.title);
			landscapeList = itemView.findViewById(R.id.list);
			landscapeList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
			landscapeList.setRecycledViewPool(sharedViewPool);
			landscapeList.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					// keep the vertical list still while a horizontal row is scrolling
					categoryList.setLayoutFrozen(newState != RecyclerView.SCROLL_STATE_IDLE);
				}
			});
		}

		public void bind(int position, GroupItem categoryItem) {
			title.setText(categoryItem.title);
			// The first bind creates an adapter; later binds on a recycled holder reuse it and
			// replace its list instead of allocating a new one.
			if (landscapeList.getAdapter() == null) {
				LandscapeAdapter adapter = new LandscapeAdapter(categoryItem.landscapes);
				landscapeList.setAdapter(adapter);
			} else {
				((LandscapeAdapter) landscapeList.getAdapter()).setLandscapes(categoryItem.landscapes);
			}
		}
	}

	private class LandscapeAdapter extends RecyclerView.Adapter<LandscapeViewHolder> {
		private List<LandscapeItem> landscapes = Collections.emptyList();

		public LandscapeAdapter(List<LandscapeItem> landscapes) {
			this.landscapes = landscapes;
		}

		public LandscapeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.new_landscapes_landscape_view_item, parent, false);

			ViewGroup.LayoutParams params = view.getLayoutParams();
			// Each cell is forced to a square of thumbnailSize pixels, matching the size given to
			// the loader.
			params.width = Math.round(thumbnailSize);
			params.height = Math.round(thumbnailSize);

			return new LandscapeViewHolder(view);
		}

		public void onBindViewHolder(LandscapeViewHolder holder, int position) {
			holder.bind(position, landscapes.get(position));
		}

		@Override
		public int getItemCount() {
			return landscapes.size();
		}

		public void setLandscapes(List<LandscapeItem> landscapes) {
			this.landscapes = landscapes;
			notifyDataSetChanged();
		}
	}

	private class LandscapeViewHolder extends RecyclerView.ViewHolder {
		private final ImageView thumbnail;

		public LandscapeViewHolder(View itemView) {
			super(itemView);
			thumbnail = itemView.findViewById(R.id.thumbnail);
		}

		public void bind(int position, LandscapeItem landscapeItem) {
			String url = landscapeItem.thumbnailUrl;
			// The placeholder is set first because a recycled view may still show another
			// landscape's thumbnail; a null or empty URL keeps the placeholder.
			thumbnail.setImageResource(R.drawable.landscape_thumb_placeholder);
			if (!TextUtils.isEmpty(url)) {
				landscapeManager.loadThumbnail(itemView.getContext(), position, landscapeItem, thumbnail);
			}
			// The listener is replaced on every bind so a tap always refers to the item bound now.
			itemView.setOnClickListener(v -> onLandscapeClicked(landscapeItem, v));
		}

		private void onLandscapeClicked(LandscapeItem landscapeItem, View v) {
			pendingSelection = false;
			viewModel.selectLandscape(landscapeItem);
		}
	}
}
