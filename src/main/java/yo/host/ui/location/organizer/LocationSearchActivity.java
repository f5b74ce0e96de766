/*
 * Runs a full-screen location search. handleIntent runs on create and on each new intent once the
 * activity is ready. It reads the server URL and language, falling back to YoServer and the
 * platform locale. It then either picks the place carried in a suggestion's data, or shows recents
 * and opens the system search for an empty query, or starts a server search. Results fill myRows,
 * the list the adapter reads, and a tap picks that row's id. At most one search task and one info
 * task are held; cancelTasks detaches and cancels both, and each finish handler ignores a task
 * that is no longer current.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.json.JsonDownloadTask;
import rs.lib.locale.Platform;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

/**
 * The full location search (action SEARCH, extras "query", "extraServerUrl", "extraLanguage",
 * "extra_show_recents"; a system suggestion comes as the intent's data, the JSON of the place).
 * Lists the server's places, or the recents when there is no text; a picked place has its info
 * downloaded and its id is returned as "extraLocationId" with RESULT_OK.
 */
public class LocationSearchActivity extends BaseActivity {
    /**
     * The result count passed to the server's search URL.
     */
    private static final int LIMIT = 20;

    private TextView myTitle;
    private ListView myList;
    private ProgressBar myProgress;
    private TextView myMessage;
    /**
     * The adapter reads this list directly, so rows are edited in place and the adapter is then
     * notified in showList.
     */
    private final List<Map<String, String>> myRows = new ArrayList<>();
    private JsonDownloadTask mySearchTask;
    private LocationInfoDownloadTask myInfoTask;
    private String myServerUrl;
    private String myLanguage;

    public LocationSearchActivity() {
        super(HostApp.geti());
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.location_search_activity);
        myTitle = findViewById(R.id.title);
        myList = findViewById(R.id.list);
        myProgress = findViewById(R.id.progress);
        myMessage = findViewById(R.id.message);
        // Each row's "name" and "value" fill the two text lines; "id" is used only on a click.
        myList.setAdapter(new SimpleAdapter(this, myRows, android.R.layout.simple_list_item_2,
                new String[] {"name", "value"}, new int[] {android.R.id.text1, android.R.id.text2}));
        // position indexes myRows directly, since the adapter shows the rows in that order.
        myList.setOnItemClickListener((parent, view, position, id) -> pick(myRows.get(position).get("id")));
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first, so finishWith's getIntent reads the initialHomeSearch flag of the
        // newest intent.
        setIntent(intent);
        // When the activity is not ready, only setIntent runs, and a later
        // handleIntent(getIntent()) sees this intent.
        if (isReady()) {
            handleIntent(intent);
        }
    }

    @Override
    protected void doDestroy() {
        cancelTasks();
    }

    private void handleIntent(Intent intent) {
        // Drops any search or info download started for the previous intent, so its result cannot
        // overwrite this one.
        cancelTasks();
        myServerUrl = intent.getStringExtra("extraServerUrl");
        if (myServerUrl == null) {
            myServerUrl = YoServer.geti().locationServerUrl;
        }
        myLanguage = intent.getStringExtra("extraLanguage");
        if (myLanguage == null) {
            myLanguage = Platform.getLanguage(Platform.getLocale());
        }
        String query = intent.getStringExtra(SearchManager.QUERY);
        // A missing query counts as empty, and trimming makes a query of only spaces empty too.
        query = query == null ? "" : query.trim();
        myTitle.setText(query.isEmpty() ? Platform.translate("Location Search") : query);

        // A system suggestion: "error" is the provider's message row, anything else the place
        String data = intent.getDataString();
        // Data that fails to parse, or has no geoname_id, is logged and falls through to the query
        // handling below.
        if (data != null && !"error".equals(data)) {
            try {
                pick(new JSONObject(data).getString("geoname_id"));
                return;
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        if (query.isEmpty()) {
            // Recents are listed only when the caller sets extra_show_recents; otherwise myRows is
            // left as it was.
            if (intent.getBooleanExtra("extra_show_recents", false)) {
                showRecents();
            }
            // the place is typed into the system search, whose suggestions LocationSuggestionProvider gives
            onSearchRequested();
            return;
        }
        search(query);
    }

    private void showRecents() {
        LocationManager manager = HostApp.getInstance().getModel().getLocationManager();
        myRows.clear();
        // Recent ids with no info in LocationInfoCollection are skipped, so the list can be
        // shorter than the recents.
        for (String id : manager.getRecentLocations()) {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            if (info != null) {
                addRow(id, info.getName(), info.formatTitle());
            }
        }
        showList();
    }

    private void search(String query) {
        // A null URL is shown as a network error and no download starts.
        String url = LocationServer.geti().composeLocationSearchUrl(myServerUrl, query, myLanguage, LIMIT, "full_search");
        if (url == null) {
            showMessage(Platform.translate("Network error"));
            return;
        }
        showProgress();
        JsonDownloadTask task = new JsonDownloadTask(url);
        task.manual = true;
        // The listener captures task and query, so onSearchFinish can reject a stale task and name
        // the searched text in the empty message.
        task.onFinishSignal.addOnce((Event e) -> onSearchFinish(task, query));
        mySearchTask = task;
        task.start();
    }

    private void onSearchFinish(JsonDownloadTask task, String query) {
        // A task that a newer search has replaced, or one that was cancelled, changes nothing on
        // screen.
        if (task != mySearchTask || task.isCancelled()) return;
        mySearchTask = null;
        if (task.getError() != null) {
            showMessage(Platform.translate("Network error"));
            return;
        }
        // Rows are cleared only when a result arrives; while the search runs, the old rows stay
        // hidden behind the progress bar.
        myRows.clear();
        JSONArray array = task.getJsonArray();
        // A null array counts as zero items, and entries that are not objects or lack geoname_id
        // are skipped.
        for (int i = 0, n = array == null ? 0 : array.length(); i < n; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.has("geoname_id")) {
                addRow(item.optString("geoname_id"), item.optString("name"), item.optString("value"));
            }
        }
        // For example, a reply whose items all lack geoname_id leaves no rows and shows the
        // nothing-found message with the query.
        if (myRows.isEmpty()) {
            showMessage(Platform.translateFormat("Nothing was found for \"{0}\"", query));
            return;
        }
        showList();
    }

    /**
     * A place whose info is not known yet has it downloaded first, so the caller can show it at once.
     */
    private void pick(String id) {
        // A place already in the collection finishes at once, with the getId() of the stored info
        // rather than the id passed in.
        if (LocationInfoCollection.geti().get(id) != null) {
            finishWith(LocationInfoCollection.geti().get(id).getId());
            return;
        }
        showProgress();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(id);
        request.clientItem = "LocationSearchActivity";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, HostApp.getInstance().getModel().getLocationManager());
        task.manual = true;
        // As with the search, only the current info task may finish the activity.
        task.onFinishSignal.addOnce((Event e) -> onInfoFinish(task));
        myInfoTask = task;
        task.start();
    }

    private void onInfoFinish(LocationInfoDownloadTask task) {
        if (task != myInfoTask || task.isCancelled()) return;
        myInfoTask = null;
        LocationInfo info = task.getInfo();
        // A missing info counts as a failure even without an error; the activity stays open and
        // shows the message.
        if (task.getError() != null || info == null) {
            showMessage(Platform.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now."));
            return;
        }
        finishWith(info.getId());
    }

    private void finishWith(String locationId) {
        Intent result = new Intent();
        result.putExtra("extraLocationId", locationId);
        // The caller's initialHomeSearch flag is echoed back so the result carries it.
        result.putExtra("initialHomeSearch", getIntent().getBooleanExtra("initialHomeSearch", false));
        setResult(RESULT_OK, result);
        finish();
    }

    private void cancelTasks() {
        if (mySearchTask != null) {
            // removeAll runs before cancel, so a finish signal fired afterwards reaches no
            // handler.
            mySearchTask.onFinishSignal.removeAll();
            mySearchTask.cancel();
            mySearchTask = null;
        }
        if (myInfoTask != null) {
            myInfoTask.onFinishSignal.removeAll();
            myInfoTask.cancel();
            myInfoTask = null;
        }
    }

    private void addRow(String id, String name, String value) {
        Map<String, String> row = new HashMap<>();
        row.put("id", id);
        row.put("name", name);
        // A null or empty value is stored as an empty string.
        row.put("value", TextUtils.isEmpty(value) ? "" : value);
        myRows.add(row);
    }

    /**
     * notifyDataSetChanged is needed because myRows was changed behind the adapter.
     */
    private void showList() {
        ((SimpleAdapter) myList.getAdapter()).notifyDataSetChanged();
        myProgress.setVisibility(View.GONE);
        myMessage.setVisibility(View.GONE);
        myList.setVisibility(View.VISIBLE);
    }

    /**
     * Each show method makes one of the three views visible and hides the other two.
     */
    private void showProgress() {
        myProgress.setVisibility(View.VISIBLE);
        myMessage.setVisibility(View.GONE);
        myList.setVisibility(View.GONE);
    }

    private void showMessage(String text) {
        myMessage.setText(text);
        myMessage.setVisibility(View.VISIBLE);
        myProgress.setVisibility(View.GONE);
        myList.setVisibility(View.GONE);
    }
}
