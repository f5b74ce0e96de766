/*
 * Turns a location search panel's user input into Signal dispatches and lets a listening
 * controller drive what the panel shows in return. initViews must run once the child views exist,
 * because it looks them up and wires every listener; until then the view fields are null and most
 * public methods would throw. Typing, the IME search key, buttons, row taps and swipes fire the
 * public signals, and the controller answers through showSuggestions, setItems, setState,
 * showError and the other setters. The int state picks which one of the progress, error and
 * no-results sections is visible. keyboardShown is shared by the editor, focus and scroll
 * listeners to track the soft keyboard.
 */
package yo.host.ui.location.organizer;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import rs.lib.Logger;
import rs.lib.android.ui.DisplayUtil;
import rs.lib.collection.CollectionUtil;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

import yo.app.R;

public class LocationSearchView extends RelativeLayout {
	private View backButton;
	private LocationSearchEditText editor;
	private View voiceButton;
	private View clearButton;
	private RecyclerView suggestionList;
	private TextView errorMessage;
	/**
	 * Read by showVoiceButton and updateButtons to decide whether the voice button appears at all;
	 * set only through setVoiceEnabled.
	 */
	private boolean voiceEnabled;
	private LayoutInflater layoutInflater;
	private View separator;
	private View suggestionsSection;
	private View progressSection;
	private View errorSection;
	private View noResultsSection;
	private TextView noResultsMessage;
	private View hintSection;
	private boolean initialized;
	/**
	 * Set true by an editor click or once the delayed showSoftKeyboard runs, and false by the IME
	 * back key or hideKeyboard; hideKeyboard(true) and the scroll listener do nothing while it is
	 * false.
	 */
	private boolean keyboardShown;
	private ItemTouchHelper itemTouchHelper;
	
	// 0 - none, 1 - progress, 2 - error, 3 - no results
	private int state = 0;
	/**
	 * Public signals the controller subscribes to; clearListeners empties every one of them.
	 */
	public Signal<Object> backClicked = new Signal<>();
	public Signal<String> textChanged = new Signal<>();
	public Signal<LocationItem> itemClicked = new Signal<>();
	public Signal<LocationItem> infoClicked = new Signal<>();
	public Signal<String> searchSubmitted = new Signal<>();
	public Signal voiceClicked = new Signal<>();
	public Signal<Object> clearClicked = new Signal<>();
	public Signal<Event> retryClicked = new Signal<>();
	public Signal<LocationItem> iconClicked = new Signal<>();
	public Signal<LocationItem> useCurrentClicked = new Signal<>();
	public Signal<Integer> itemRemoved = new Signal<>();
	/**
	 * True only while requestEditorFocus(true) runs, so the focus listener skips keyboard handling
	 * for that one focus change.
	 */
	private boolean ignoreFocus;


	public LocationSearchView(Context context) {
		this(context, null, 0);
	}

	public LocationSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocationSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Must be called once after the layout's children exist and before any other public method; it
	 * also sets the flag returned by isInitialized.
	 */
	public void initViews() {
		initialized = true;
		
		separator = findViewById(R.id.separator);
		
		layoutInflater = (LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		// Returning true consumes touches that reach the panel itself, so they do not fall through
		// to views beneath it.
		setOnTouchListener((v, event) -> interceptTouch(v, event));
		
		hintSection = findViewById(R.id.hint_section);
		
		editor = (LocationSearchEditText)findViewById(R.id.editor);
		editor.setHint(Platform.translate("Location Search"));
		// The IME back key dismisses the keyboard without a focus change, so the flag is cleared
		// here.
		editor.setOnEditTextImeBackListener((ctrl, text) -> keyboardShown = false);
		// Tapping the editor brings up the keyboard, so the flag is set without waiting for
		// showSoftKeyboard.
		editor.setOnClickListener(v -> onEditorClicked(v));
		editor.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs for programmatic setText too, so reset, clearSearch and setText also hide
				// the hint and dispatch textChanged; text "a" shows the clear button, while ""
				// shows the voice button only if voice is enabled.
				boolean hasText = s.length() > 0;
				if (hasText) {
					showClearButton();
				}
				else {
					showVoiceButton();
				}
				hintSection.setVisibility(View.GONE);
				textChanged.dispatch(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editor.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
		editor.setOnFocusChangeListener((v, hasFocus) -> onEditorFocusChange(v, hasFocus));
		
		backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(v -> onBackClicked(v));
		
		// Mirrors the back arrow horizontally for right-to-left layouts.
		if (getContext().getResources().getBoolean(R.bool.is_rtl)) {
			backButton.setRotationY(180);
		}
		
		voiceButton = findViewById(R.id.voice_button);
		voiceButton.setOnClickListener(v -> onVoiceClicked(v));
		
		clearButton = findViewById(R.id.clear_button);
		clearButton.setOnClickListener(v -> onClearClicked(v));
		
		suggestionsSection = findViewById(R.id.suggestions_section);
		suggestionList = (RecyclerView)findViewById(R.id.suggestion_list);

		LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		suggestionList.setLayoutManager(manager);
		
		
		// Drag flags are 0 and onMove returns false, so rows can only be swiped, left or right,
		// never reordered by touch.
		ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				return false;
			}
			
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
				// If the position lies past the end of the list, for example 3 when setItems has
				// swapped in a two-item list, debug builds throw; otherwise the case is logged as
				// an analytics event and nothing is removed.
				int position = viewHolder.getAdapterPosition();
				SuggestionAdapter adapter = (SuggestionAdapter)suggestionList.getAdapter();
				List<LocationItem> items = adapter.items;
				if (position > items.size() - 1) {
					String message = String.format("Removing item that does NOT exist anymore: %d count %d", position, items.size());
					if (Logger.debug) {
						throw new RuntimeException(message);
					}
					Logger.logAnalyticsEvent("Recent remove problem", message);
					return;
				}
				// Listeners get the index while the item is still in adapter.items; it is then
				// removed from that list, which must therefore be mutable, and the row animates
				// out.
				itemRemoved.dispatch(position);
				items.remove(position);
				adapter.notifyItemRemoved(position);
			}
			
			@Override
			public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Only holders built for view type 1 (removable, non-home items) are draggable;
				// every other row returns 0 and cannot be swiped.
				SuggestionViewHolder itemHolder = (SuggestionViewHolder)viewHolder;
				if (!itemHolder.draggable) {
					return 0;
				}
				
				return super.getSwipeDirs(recyclerView, viewHolder);
			}
		};

		itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
		itemTouchHelper.attachToRecyclerView(suggestionList);
		
		// Starting to drag the list hides the keyboard, but only while keyboardShown is true.
		RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
					return;
				}
				if (!keyboardShown) {
					return;
				}
				hideKeyboard(true);
			}
		};
		
		suggestionList.addOnScrollListener(scrollListener);
		
		progressSection = findViewById(R.id.progress_section);
		
		errorSection = findViewById(R.id.error_section);
		Button button = (Button)findViewById(R.id.retry_button);
		button.setText(Platform.translate("Retry"));
		button.setOnClickListener(v -> onRetryClicked(v));
		
		errorMessage = (TextView)findViewById(R.id.erro_message);
		errorMessage.setText(Platform.translate("Error"));
		
		noResultsSection = findViewById(R.id.no_results_section);
		noResultsMessage = (TextView)noResultsSection.findViewById(R.id.message);
	}

	/**
	 * Every event is consumed; the log call is a no-op.
	 */
	private boolean interceptTouch(View v, MotionEvent event) {
		log("onTouch: intercepting");
		return true;
	}

	private void onEditorClicked(View v) {
		keyboardShown = true;
	}

	/**
	 * Only the IME search action is handled: the text is trimmed, so "  Paris " is submitted as
	 * "Paris", and a null editor text becomes "". Other actions return false so the editor keeps
	 * its default handling.
	 */
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String text = editor.getText() == null ? "" : editor.getText().toString().trim();
			searchSubmitted.dispatch(text);
			return true;
		}

		return false;
	}

	/**
	 * Gaining focus while the keyboard is not tracked as shown opens it. Losing focus, or gaining
	 * it while it is already shown, calls hideKeyboard(false), which hides only when its argument
	 * is true, so that path just logs.
	 */
	private void onEditorFocusChange(View v, boolean hasFocus) {
		if (ignoreFocus) {
			return;
		}
		if (hasFocus && !keyboardShown) {
			showKeyboard();
		} else {
			hideKeyboard(false);
		}
	}

	private void onBackClicked(View v) {
		backClicked.dispatch(null);
	}
	
	private void onVoiceClicked(View v) {
		voiceClicked.dispatch(null);
	}
	
	/**
	 * State goes to 0 first so all result sections hide; clearing the text then fires textChanged
	 * with "", and only after that is clearClicked dispatched.
	 */
	private void onClearClicked(View v) {
		setState(0);
		clearSearch();
		clearClicked.dispatch(null);
	}
	
	private void onRetryClicked(View v) {
		retryClicked.dispatch(null);
	}

	/**
	 * The keyboard request is posted 100 ms later on the editor's handler, so keyboardShown
	 * becomes true only when that posted call runs.
	 */
	public void showKeyboard() {
		Utils.flushWorkerQueue();
		Logger.logWithTag("LocationSearchView", "showKeyboard:");

		editor.postDelayed(() -> showSoftKeyboard(), 100);
	}

	private void showSoftKeyboard() {
		InputMethodManager imm =
				(InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
		keyboardShown = true;
	}

			

	/**
	 * clearFocus re-enters onEditorFocusChange with hasFocus false, which calls
	 * hideKeyboard(false) and so adds nothing before the keyboard is hidden and the flag cleared
	 * here.
	 */
	private void hideKeyboard(boolean clearFocus) {
		Logger.logFormatted("LocationSearchView", "hideKeyboard: force=%b", clearFocus);
		if (clearFocus && keyboardShown) {
			editor.clearFocus();
			InputMethodManager imm =
					(InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
			keyboardShown = false;
		}
	}
	
	private void clearSearch() {
		// Buttons are reset before the text is cleared. The text watcher then runs with empty text
		// and shows the voice button only when voice is enabled.
		updateButtons();
		
		editor.setText("");
	}
	
	private void showClearButton() {
		voiceButton.setVisibility(GONE);
		clearButton.setVisibility(VISIBLE);
	}
	
	private void showVoiceButton() {
		voiceButton.setVisibility(voiceEnabled ? VISIBLE : GONE);
		clearButton.setVisibility(GONE);
	}
	
	/**
	 * Returns the panel to its empty start: keyboard hidden, text cleared (which fires textChanged
	 * with ""), state 0, suggestions and separator hidden, voice button restored per voiceEnabled.
	 */
	public void reset() {
		Utils.flushWorkerQueue();
		hideKeyboard(true);
		editor.setText("");
		setState(0);
		suggestionsSection.setVisibility(GONE);
		separator.setVisibility(GONE);
		updateButtons();
	}
	
	private void updateButtons() {
		voiceButton.setVisibility(voiceEnabled ? VISIBLE : GONE);
		clearButton.setVisibility(GONE);	
	}
	
	/**
	 * The flag is reset right after requestFocus, so it covers only a focus change delivered
	 * during that call; passing true gives focus without opening the keyboard.
	 */
	public void requestEditorFocus(boolean ignoreFocus) {
		this.ignoreFocus = ignoreFocus;
		Utils.flushWorkerQueue();
		editor.requestFocus();
		this.ignoreFocus = false;
	}
	
	/**
	 * Needs an adapter already set by showSuggestions; without one getAdapter returns null and
	 * this throws.
	 */
	public void onItemChanged(int position) {
		Utils.flushWorkerQueue();
		RecyclerView.Adapter adapter = suggestionList.getAdapter();
		adapter.notifyItemChanged(position);
	}
	
	/**
	 * A new adapter is built only when none exists or reset is true; otherwise the items argument
	 * is ignored, so showSuggestions(listB, false) after listA still shows listA.
	 */
	public void showSuggestions(List<LocationItem> items, boolean reset) {
		Utils.flushWorkerQueue();
		if (suggestionList.getAdapter() == null || reset) {
			SuggestionAdapter adapter = new SuggestionAdapter(items);
			suggestionList.setAdapter(adapter);
		}
		
		suggestionsSection.setVisibility(VISIBLE);
		separator.setVisibility(VISIBLE);
	}
	
	public void hideSuggestions() {
		Utils.flushWorkerQueue();
		suggestionsSection.setVisibility(GONE);
	}
	
	public void setVoiceEnabled(boolean enabled) {
		Utils.flushWorkerQueue();
		voiceEnabled = enabled;
		voiceButton.setVisibility(enabled ? VISIBLE : GONE);
	}
	
	/**
	 * Non-empty text puts the cursor at its end, so "Oslo" leaves the caret after the last letter;
	 * text must not be null.
	 */
	public void setText(String text) {
		Utils.flushWorkerQueue();
		editor.setText(text);
		if (text.length() > 0) {
			editor.setSelection(editor.getText().length());
		}
	}
	
	/**
	 * If the state is already 2, setState returns early, but the new message text is still shown.
	 */
	public void showError(String errorMessage) {
		Utils.flushWorkerQueue();
		this.errorMessage.setText(errorMessage);
		setState(2);
	}
	
	public void showNoResults(String message) {
		Utils.flushWorkerQueue();
		noResultsMessage.setText(message);
		setState(3);
	}
	
	/**
	 * Only swaps the adapter's list reference without notifying it, so rows change once the
	 * adapter is notified, as onItemChanged and moveItem do, or rebinds; an adapter must already
	 * exist.
	 */
	public void setItems(List<LocationItem> list) {
		Utils.flushWorkerQueue();
		SuggestionAdapter adapter = (SuggestionAdapter)suggestionList.getAdapter();
		adapter.updateItems(list);
	}
	
	/**
	 * Only notifies the adapter of the move; the order in adapter.items is not changed here.
	 */
	public void moveItem(int fromPosition, int toPosition) {
		Utils.flushWorkerQueue();
		RecyclerView.Adapter adapter = suggestionList.getAdapter();
		adapter.notifyItemMoved(fromPosition, toPosition);
	}
	
	/**
	 * Keeps the list it is given rather than a copy, so swipe removal and getItems work on that
	 * same list.
	 */
	private class SuggestionAdapter extends RecyclerView.Adapter {
		private SuggestionAdapter(List<LocationItem> items) {
			this.items = items;
		}

		private List<LocationItem> items;
		
		/**
		 * Type 0 is a home item, 1 removable and 2 any other; isHome wins, so a removable home
		 * item is type 0.
		 */
		@Override
		public int getItemViewType(int position) {
			LocationItem item = items.get(position);
			if (item.isHome) {
				return 0;
			}
			if (item.removable) {
				return 1;
			}
			return 2;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Type 0 gets the home layout; types 1 and 2 share the recent-item layout and differ
			// only in whether swiping is allowed.
			boolean draggable = viewType == 1;
			boolean home = viewType == 0;
			int layout = home ? R.layout.location_search_home_item : R.layout.location_search_recent_item;
			View v = layoutInflater.inflate(layout, parent, false);
			return new SuggestionViewHolder(v, draggable);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			SuggestionViewHolder h = (SuggestionViewHolder)holder;
			LocationItem item = items.get(position);
			
			h.bind(position, item);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public void updateItems(List<LocationItem> list) {
			this.items = list;
		}
	}
	
	private class SuggestionViewHolder extends RecyclerView.ViewHolder {
		private final TextView title;
		private final ImageView icon;
		private final View infoButton;
		private final TextView summary;
		private final ProgressBar progressBar;
		private final Button useCurrentButton;
		private final View useCurrentContainer;
		public boolean draggable;
		private final View weatherView;
		
		public SuggestionViewHolder(View itemView, boolean draggable) {
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.title);
			icon = (ImageView)itemView.findViewById(R.id.icon);
			infoButton = itemView.findViewById(R.id.info_button);
			summary = (TextView)itemView.findViewById(R.id.summary);
			progressBar = (ProgressBar)itemView.findViewById(R.id.progress_bar);
			useCurrentButton = (Button) itemView.findViewById(R.id.use_current_button);
			useCurrentContainer = itemView.findViewById(R.id.use_current_button_container);
			this.draggable = draggable;
			weatherView = itemView.findViewById(R.id.weather);
		}

		/**
		 * Listeners and visibilities are set on every bind because holders are recycled between
		 * items. The icon shows only for a nonzero iconId while the item is not loading.
		 */
		public void bind(int position, LocationItem item) {
			boolean home = item.isHome;
			
			title.setText(item.title);
			
			boolean loading = item.inProgress;
			boolean showIcon = item.iconId != 0 && !loading;
			icon.setVisibility(showIcon ? VISIBLE : GONE);
			if (showIcon) {
				icon.setImageResource(item.iconId);
			}
			infoButton.setVisibility(item.editable ? VISIBLE : GONE);
			infoButton.setOnClickListener(v -> onInfoClicked(item, v));
			// When the icon is hidden or iconEnabled is false, the listener is removed so a
			// recycled holder cannot fire iconClicked for an item it showed earlier.
			if (showIcon && item.iconEnabled) {
				icon.setEnabled(true);
				icon.setOnClickListener(v -> onIconClicked(item, v));
			}
			else {
				icon.setEnabled(false);
				icon.setOnClickListener(null);
			}
			
			itemView.setOnClickListener(v -> onItemClicked(item, v));
			
			boolean showSummary = !TextUtils.isEmpty(item.description);
			boolean showUseCurrent = home && item.showAction;
			
			summary.setVisibility(showSummary ? VISIBLE : GONE);
			if (showSummary) {
				summary.setText(item.description);
			}
			// The progress bar and use-current button visibilities are set only for home items.
			if (home) {
				progressBar.setVisibility(loading ? VISIBLE : GONE);
				useCurrentButton.setVisibility(item.showAction ? VISIBLE : GONE);
			}
			// Horizontal padding is double_content_margin, or 64 dp converted to pixels when
			// isChangeAction is set, applied to the left and right sides alike.
			if (showUseCurrent) {
				useCurrentButton.setCompoundDrawablesWithIntrinsicBounds(item.actionIconId, 0, 0, 0);
				int padding = getContext().getResources().getDimensionPixelSize(R.dimen.double_content_margin);
				if (item.isChangeAction) {
					padding = DisplayUtil.dpToPx(getContext(), 64);
				}
				useCurrentButton.setPadding(padding, 0, padding, 0);
				useCurrentButton.setText(item.actionText);
				useCurrentButton.setOnClickListener(v -> onUseCurrentClicked(item, v));
			}
			
			// The weather block shows while loading or once data exists; temperature and icon need
			// data and the spinner needs loading, so with both set all three are visible.
			if (weatherView != null) {
				boolean viewVisible = item.weatherLoading || item.weather != null;
				weatherView.setVisibility(viewVisible ? VISIBLE : GONE);
				boolean weatherVisible = item.weather != null;
				
				TextView temperature = (TextView)weatherView.findViewById(R.id.temperature);
				temperature.setVisibility(weatherVisible ? VISIBLE : GONE);
				ImageView weatherIcon = (ImageView)weatherView.findViewById(R.id.icon);
				weatherIcon.setVisibility(weatherVisible ? VISIBLE : GONE);
				
				if (weatherVisible) {
					temperature.setText(item.weather.getTemperature());
					weatherIcon.setImageResource(item.weather.getIconId());
				}
				
	
				ProgressBar progressbar = (ProgressBar)weatherView.findViewById(R.id.progress);
				progressbar.setVisibility(item.weatherLoading ? VISIBLE : GONE);
			}
		}

		private void onInfoClicked(LocationItem item, View v) {
			infoClicked.dispatch(item);
		}

		private void onIconClicked(LocationItem item, View v) {
			iconClicked.dispatch(item);
		}

		private void onItemClicked(LocationItem item, View v) {
			itemClicked.dispatch(item);
		}

		private void onUseCurrentClicked(LocationItem item, View v) {
			useCurrentClicked.dispatch(item);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * The hint stays until the next text change or any state change that runs, both of which hide
	 * it.
	 */
	public void showHint(String hint) {
		hintSection.setVisibility(VISIBLE);
		TextView text = (TextView) hintSection.findViewById(R.id.hint);
		text.setText(hint);
	}

	public void clearListeners() {
		backClicked.removeAll();
		clearClicked.removeAll();
		iconClicked.removeAll();
		textChanged.removeAll();
		itemClicked.removeAll();
		infoClicked.removeAll();
		searchSubmitted.removeAll();
		voiceClicked.removeAll();
		retryClicked.removeAll();
		useCurrentClicked.removeAll();
		itemRemoved.removeAll();
	}
	
	/**
	 * A call with the current state returns early, so setState(2) while already 2 leaves sections
	 * untouched even if showSuggestions has since made suggestions visible. An unknown value
	 * throws before the field changes. Every case hides suggestions and the hint; the separator
	 * shows in every state except 0.
	 */
	public void setState(int state) {
		log("setSubscriptionState: current=%d, new=%d", this.state, state);
		
		Utils.flushWorkerQueue();
		if (this.state == state) {
			return;
		}
		
		switch (state) {
			case 3:
				// no results
				errorSection.setVisibility(GONE);
				progressSection.setVisibility(GONE);
				noResultsSection.setVisibility(VISIBLE);
				suggestionsSection.setVisibility(GONE);
				hintSection.setVisibility(GONE);
				
				separator.setVisibility(VISIBLE);
				break;
			case 2:
				// error
				errorSection.setVisibility(VISIBLE);
				progressSection.setVisibility(GONE);
				noResultsSection.setVisibility(GONE);
				suggestionsSection.setVisibility(GONE);
				hintSection.setVisibility(GONE);
				
				separator.setVisibility(VISIBLE);
				break;
			case 1:
				// progress
				errorSection.setVisibility(GONE);
				progressSection.setVisibility(VISIBLE);
				noResultsSection.setVisibility(GONE);
				suggestionsSection.setVisibility(GONE);
				hintSection.setVisibility(GONE);
				
				separator.setVisibility(VISIBLE);
				break;
			case 0:
				// none
				errorSection.setVisibility(GONE);
				progressSection.setVisibility(GONE);
				noResultsSection.setVisibility(GONE);
				suggestionsSection.setVisibility(GONE);
				hintSection.setVisibility(GONE);
				
				separator.setVisibility(GONE);
				break;
			default:
				throw new IllegalArgumentException("Unknown state " + state);
		}
	
		this.state = state;
	}
	
	/**
	 * Returns the first item in getItems whose isHome is set.
	 */
	public LocationItem getHomeItem() {
		return CollectionUtil.find(getItems(), new CollectionUtil.Condition<LocationItem>() {

			@Override
			protected boolean condition() {
				return item.isHome;
			}
		});
	}

	/**
	 * Empty when no adapter has been set yet; otherwise a read-only view of the adapter's current
	 * list, so later swipes and removals show through it.
	 */
	public List<LocationItem> getItems() {
		SuggestionAdapter adapter = (SuggestionAdapter)suggestionList.getAdapter();
		if (adapter == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(adapter.items);
	}

	public boolean isKeyboardShown() {
		return keyboardShown;
	}

	// Debug logging, disabled.
	private void log(String message, Object... args) {
	}
}
