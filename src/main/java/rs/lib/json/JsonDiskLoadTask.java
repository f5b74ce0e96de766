/*
 * Loads one JSONObject from an app asset or a file on a background thread, then finishes the task
 * with it. doStart picks the source and hands a JsonLoadRunnable to the executor, or to a new
 * thread when no executor is set. The runnable reads and parses, then posts onLoadFinished through
 * myThreadController, so done or errorFinish run on the task's thread. Subclasses can react to a
 * parsed result in onJsonLoaded.
 */
package rs.lib.json;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.task.Task;
import rs.lib.util.FileUtils;
import rs.lib.util.Utils;

public class JsonDiskLoadTask extends Task {
	protected JSONObject json;
	
	private boolean skipIfMissing;
	private File file;
	private String assetsPath;
	private Executor executor;
	private JsonLoadRunnable loadRunnable;

	public JsonDiskLoadTask(File file) {
		this.file = file;
	}
	
	public JsonDiskLoadTask() {
		
	}
	
	protected void doStart() {
		if(file != null) {
			// With skipIfMissing set, a missing file finishes the task successfully without
			// loading anything.
			if(skipIfMissing && !file.exists()) {
				done();
				return;
			}
			
			loadRunnable = new JsonLoadRunnable(file);
		}
		else loadRunnable = new JsonLoadRunnable(assetsPath);
		
		if(executor != null) executor.execute(loadRunnable);
		else {
			// Both Logger counters are raised for each thread started here. startTimeMs is lowered
			// again in onLoadFinished, and both counters appear in the out-of-memory message.
			Logger.lastTimeMs++;
			Logger.startTimeMs++;
			try {
				Thread thread = new Thread(loadRunnable);
				thread.start();
			}
			catch (OutOfMemoryError e) {
				String msg = 
									"Looks like too many download threads, "
					+	"running="	+	Logger.startTimeMs
					+	", total="	+	Logger.lastTimeMs
					+	"\ncaused by " +	Utils.stackTraceToString(e);
				
				throw new RuntimeException(msg);
			}
		}
	}
	
	private void onLoadFinished(JSONObject json, AppException error) {
		if(executor == null) Logger.startTimeMs--;
		// A cancelled task ignores the late result. A null json ends in error, whether it came
		// from a read failure, a parse failure or an empty file.
		if(myIsCancelled) return;
		
		this.json = json;
		loadRunnable = null;
		
		if(json == null) {
			errorFinish(error);
			return;
		}

		done();
	}
	
	protected void setAssetsPath(String path) {
		assetsPath = path;
	}
	
	protected void setFile(File f) {
		file = f;
	}
	
	public void setSkipIfMissing(boolean value) {
		skipIfMissing = value;
	}
	
	/**
	 * This hook is called on the loading thread, not the task's thread, and only after a non-null
	 * parse.
	 */
	protected void onJsonLoaded() {
		
	}
	
	public JSONObject getJson() {
		return json;
	}

	public void setExecutor (Executor executor) {
		this.executor = executor;
	}

	public String toString() {
		return "JsonDiskLoad, assetsPath=" + assetsPath;
	}
	
	private class JsonLoadRunnable implements Runnable {

		public JsonLoadRunnable(File file) {
			JsonDiskLoadTask.this.file = file;
		}
		
		public JsonLoadRunnable(String assetsPath) {
			JsonDiskLoadTask.this.assetsPath = assetsPath;
		}
		
		public void run() {
			Exception ioError = null;
			json = null;
			try {
				long t = System.currentTimeMillis();
				// assetsPath is checked first, so it wins whenever both sources are set.
				if(assetsPath != null) {
					AssetManager assets = RsSystemContext.getInstance().getAssets();
				    InputStream is = assets.open(assetsPath);
				    // The buffer is sized by available() and filled by a single read, then decoded
				    // as UTF-8.
				    int size = is.available();
				    byte[] buffer = new byte[size];
				    is.read(buffer);
				    
				    String str = new String(buffer, "UTF-8");
				    
					json = new JSONObject(str);
	
					if (is != null) {
						try {
							is.close();
						} 
						catch (IOException e) {
							e.printStackTrace();
							ioError = e;
						}
					}
				}
				else if(file != null) {
					String text = FileUtils.readFileToString(file);
					if(!"".equals(text)) json = new JSONObject(text);
					else json = null;
				}
				
				long parseTime = System.currentTimeMillis() - t;
				if (Logger.isVerbose) Logger.logDebug("json parsed, ms=" + parseTime + ", path: " + assetsPath);
				
				if(json != null) onJsonLoaded();
			}
			catch (IOException e) {
				ioError = e;
				Logger.logSevere("Failed loading json, path: " + assetsPath + ", e...\n" + ioError);
			}
			catch (JSONException e) {
				ioError = e;
				Logger.logSevere("Json parsing error, path: " + assetsPath + ", e...\n" + ioError);
			}

			// The error is built even on success; onLoadFinished uses it only when json is null.
			final AppException error = new AppException(ioError);
			myThreadController.post(()-> {
				onLoadFinished(json, error);
				return null;
			});
		}
	}
}
