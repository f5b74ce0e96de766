/*
 * Downloads a URL with a UrlLoader and parses the response as a JSONObject or a JSONArray. The
 * task listens to the loader's progress, IO error and complete events. Progress is forwarded, and
 * IO errors become AppExceptions. A completed download is parsed, checked for a server-side error
 * and handed to doJsonComplete, which by default calls done. When the task finishes, the listeners
 * are removed and the loader is dropped.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Platform;
import rs.lib.net.LoaderEvent;
import rs.lib.net.UrlLoader;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

public class JsonDownloadTask extends Task {
	public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
	public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";
	
	protected String myUrl;
	protected Object myJson;
	protected UrlLoader myLoader;
	private String myDebugText;
	/**
	 * This flag is passed to the loader at start; doRetry uses its own argument instead.
	 */
	public boolean manual;
	
	public JsonDownloadTask(String url) {
		myUrl = url;
		setName("JsonDownloadTask, url=" + url);
	}
	
	@Override
	protected void doStart () {
		load(manual);
	}
	
	@Override
	protected void doFinish (TaskEvent event) {
		removeListeners();
    	myLoader = null;
    }
	
	@Override
	protected void doCancel () {
		// Cancelling before a loader exists is reported as an assertion with the task's state, and
		// is otherwise ignored.
		if (myLoader == null) {
			Logger.reportAssert("myLoader is null, started=" + isStarted() + ", error=" + getError() + ", cancelled=" + isCancelled() + ", running=" + isRunning() + ", finished=" + isFinished());
			return;
		}
		myLoader.cancel();
	}
	
	private void load(boolean manual) {
		// A loader that is already set, for example through setLoader, is reused: only the
		// listeners are attached and no new request is made.
		boolean cached = myLoader != null;
    	if(!cached) {
	    	if (myUrl == null) {
				Logger.logSevere("XmlDownloadTask.doStart(), myUrlRequest missing");		    		
	    	}
	    	myLoader = new UrlLoader();
	    	myLoader.setName("JsonDownloadTask.name=" + myName);
	    	myLoader.setConstructionStack(constructionStack);
	    	myLoader.setManual(manual);
    	}
    	addListeners();
    	if(cached) return; 
    	String request = myUrl;
    	myLoader.load(request);
	}
	
	private void addListeners () {
        myLoader.addEventListener("onLoaderProgress", onProgressEventListener);
        myLoader.addEventListener("onLoaderIOError", onIOEventListener);
        myLoader.addEventListener("onLoaderComplete", onCompleteEventListener);
	}
	
	private void removeListeners() {
        myLoader.removeEventListener("onLoaderProgress", onProgressEventListener);
        myLoader.removeEventListener("onLoaderIOError", onIOEventListener);
        myLoader.removeEventListener("onLoaderComplete", onCompleteEventListener);
    }
	
	protected void doJsonComplete(Object json) {
		done();
	}
	
	@Override
	protected void doRetry(boolean manual) {
    	if (myUrl == null) {
			Logger.logSevere("XmlDownloadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
			return;
    	}
    	
    	// Drops the old loader so that load builds and starts a new request.
    	myLoader = null;
		load(manual);
	}
	
	/**
	 * Returns null when the JSON shows no failure; a null argument throws.
	 */
	public AppException findServerSideError(JSONObject json) {
		if(json == null) throw new RuntimeException("json is null, url=" + myUrl);
		
		// A result of "failure" gives an error that carries the whole JSON as its internal
		// message.
		if (json.has("result")) {
			if ("failure".equals(JsonUtils.getAttribute(json, "result", (String)null))) {
				String msg = Platform.translate("Update error");
				AppException res = new AppException("error", msg);
				res.setInternalMessage(JsonUtils.stringify(json));
				return res;
			}
		}

		if (json.has("error")) {
			JSONObject errorJson = null;
			try {
				errorJson = json.getJSONObject("error");
			} catch (JSONException e) {
				Logger.logException(e);
			}
			// The message comes from the "$t" field. Over 2000 characters, it is cut to 2000 and
			// also stored under "text" in the error object.
			String errorMessage = JsonUtils.getString(errorJson, "$t");
			if(errorMessage != null && errorMessage.length() > 2000) {
				Logger.logSevere("Too many characters in the error text");
				errorMessage = errorMessage.substring(0, 2000);
				JsonUtils.setString(errorJson, "text", errorMessage);
			}

			String msg = Platform.translate("Update error");
			AppException res = new AppException("error", msg);
			res.setInternalMessage(errorMessage);
			return res;
		}
		
		return null;
	}
	
	public void setLoader(UrlLoader loader) {
		myLoader = loader;
	}
	
	private EventListener onProgressEventListener = (event) -> {
		LoaderEvent pe = (LoaderEvent)event;
		progress(pe.getBytesLoaded(), pe.getBytesTotal());
	};
	
	private EventListener onIOEventListener = (event) -> {
		// IO errors that arrive after cancel are ignored.
		if (myIsCancelled) return;
		
		Exception ie = ((LoaderEvent)event).getError();
		AppException ex;
		// An AppException is copied. Any other exception becomes one named after its class, with
		// its text kept as the internal message.
		if (ie instanceof AppException) {
			ex = new AppException((AppException)ie);
		}
		else {
			String name = ie.getClass().getName();
			ex = new AppException(name, Platform.translate("Update error"));
			ex.setInternalMessage(ie.toString());						
		}

		errorFinish(ex);
	};
	
    private EventListener onCompleteEventListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			handleComplete((Event)event);
		}
    	
		public void handleComplete(Event event) {
    		// A complete event that arrives after the task has finished is dropped.
    		if (myIsFinished) return;
    		
    		long t = System.currentTimeMillis();
    		byte[] bytes = myLoader.getData();

			Exception parseError = null;
    		try {
    			String text = new String(bytes, "UTF-8");
    			
    			if (Logger.isDebug) {
    				myDebugText = text;
    			}
    			
    			// An array is parsed when "[" comes before any "{" or there is no "{". For
    			// example, '[{}]' gives a JSONArray, '{"a":[1]}' gives a JSONObject, and text with
    			// neither brace goes to JSONArray and fails.
    			int arrayIndex = text.indexOf("[");
    			int objectIndex = text.indexOf("{");
    			if ((objectIndex == -1) || (arrayIndex != -1 && arrayIndex < objectIndex)) {
    				myJson = new JSONArray(text);
    			}
    			else myJson = new JSONObject(text);
    		}
	    	catch (OutOfMemoryError e) {
				// Running out of memory while decoding or parsing is rethrown with the URL and a
				// memory report, instead of being treated as a parse error.
				String msg = 
					"url=" + myUrl + "\n"
						+	Logger.memoryReport() +
						"\nCaused by\n" +
						e.toString();
				throw new RuntimeException(msg);
			}
			catch (Exception e) {
				parseError = e;
			}
    		
    		long parseTime = System.currentTimeMillis() - t;
    		if (Logger.isVerbose) Logger.logDebug("json parsed, ms=" + parseTime + ", path: " + myUrl);
    		
    		// A parse error ends the task with the exception's class name as the error name.
    		if(parseError != null) {
    			String name = parseError.getClass().getName();
    			AppException ex = new AppException(name, Platform.translate("Update error"));
				errorFinish(ex);
				return;
    		}
    		
    		//Do we have server side error?
    		if (myJson instanceof JSONObject) {
    			JSONObject json = (JSONObject)myJson;
    	
    			AppException ex = findServerSideError(json);
    			if (ex != null) {
    				errorFinish(ex);
    				return;
    			}
        		
    		}

    		doJsonComplete(myJson);
		}
    };
    
	public String debugGetData() {
		return myDebugText;
	}
	
    /**
     * Casts the parsed value, so it throws ClassCastException when the response was a JSONArray.
     */
    public JSONObject getJson () {
    	return (JSONObject)myJson;
    }
    
    public Object getJsonObject () {
    	return myJson;
    }

	public JSONArray getJsonArray() {
		return (JSONArray)myJson;
	}
	
	public String getUrl() {
		return myUrl;
	}
}
