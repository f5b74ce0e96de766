/*
 * Saves a JSONObject to a path off the calling thread. The JSON is turned into text at start and
 * written to a side file. Renames then swap the side file in, keeping the old file as a backup
 * until the new one is in place. The worker reports back through myThreadController, so done or
 * errorFinish run on the task's thread. With no executor, a new thread is started and Logger's
 * counters track it.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.task.Task;
import rs.lib.util.Utils;

public class JsonDiskSaveTask extends Task {
	protected JSONObject myJson;
	
	private String myPath;
	private SaveRunnable mySaveRunnable;
	private Executor myExecutor;
	
	public JsonDiskSaveTask(String path, JSONObject data) {
		myPath = path;
		myJson = data;
		
		setName("JsonDiskSaveTask, path=" + path);
	}

	protected void doStart() {
		Logger.logDebug("JsonDiskSaveTask.doStart() " + myPath);
		// The text is built on the starting thread, so changes to myJson after start do not affect
		// this save.
		String rawJson = myJson.toString();
		mySaveRunnable = new SaveRunnable(myPath, rawJson);
		
		if(myExecutor != null) myExecutor.execute(mySaveRunnable);
		else {
			Logger.lastTimeMs++;
			Logger.startTimeMs++;

			try {
				Thread thread = new Thread(mySaveRunnable);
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
	
	private class SaveRunnable implements Runnable {
		private String path;
		private String rawJson;
		
		public SaveRunnable(String path, String rawJson) {
			this.path = path;
			this.rawJson = rawJson;
		}
		
		public void run() {
			FileOutputStream fos = null;
			AppException ioError = null;
			try {
				// write to a temporary file first, then swap it in keeping a backup of the old one
				File newFile = new File(path + ".newFile");
			    // A leftover side file from an earlier save is removed before writing.
			    if(newFile.exists()) {
			    	newFile.delete();
			    }
				
				fos = new FileOutputStream(newFile);
				fos.write(rawJson.toString().getBytes());
				fos.flush();
				fos.close();
				
				File file = new File(path);
				File oldFile = null;
				
				// An existing target is renamed to the .oldFile backup after any previous backup
				// is removed. If either step fails, the save ends with the target untouched.
				if(file.exists()) {
					oldFile = new File(path + ".oldFile");
					if(oldFile.exists() && !oldFile.delete()) {
						ioError = new AppException("error", "Problem removing old backup file " + oldFile.getAbsolutePath());
						saveFinish(ioError);
						return;
					}
				
					if(!file.renameTo(oldFile)) {
						ioError = new AppException("error", "Problem creating backup file " + oldFile.getAbsolutePath());
						saveFinish(ioError);
						return;
					}
				}
				
				file = new File(path);
				
				// If moving the new file in fails, the backup is renamed back to the path before
				// the error is reported.
				if(newFile.renameTo(file)); 
				else {
					if(oldFile != null) {
						if(!oldFile.renameTo(file)) {
							throw new RuntimeException("Problem restoring from old file " + oldFile.getAbsolutePath());
						}
					}
					
					ioError = new AppException("error", "Problem renaming new file " + newFile.getAbsolutePath());
					saveFinish(ioError);
					return;
				}
				
				// The backup is removed only after the new file is in place.
				if(oldFile != null) oldFile.delete();
			}
			catch (IOException e) {
				ioError = new AppException(e);
				Logger.logSevere("Failed saving dom, path: " + path + ", e...\n" + e);
			}
			finally {
				if (fos != null) {
					try {
						fos.close();
					}
					catch (IOException e) {
					}
				}
			}
			
			// This is reached on success and after an IOException. The failure branches above
			// report for themselves and return.
			saveFinish(ioError);
		}
	}
	
	private void onSaveFinish(AppException error) {
		if(myExecutor == null) Logger.startTimeMs--;
		
		if(error != null) {
			errorFinish(error);
			return;
		}

		done();
	}
	
	/**
	 * Posts the result to the task's thread, where onSaveFinish also lowers Logger.startTimeMs
	 * when no executor was used.
	 */
	private void saveFinish(AppException error) {
		Logger.logDebug("JsonDiskSaveTask.saveFinish() " + myPath);
		myThreadController.post(()-> {
			onSaveFinish(error);
			return null;
		});
	}
	
	public String getPath() {
		return myPath;
	}

	public void setExecutor (Executor executor) {
		myExecutor = executor;
	}

	public String toString() {
		return super.toString() + ", path=" + myPath;
	}
}
