/*
 * Moves files by copying then deleting, as a composite task. A first worker copies the named files
 * from baseDir to targetDir. Only when that worker reports true is a second worker added, and it
 * deletes the same names from baseDir. A false result from either worker ends the whole task with
 * a translated error, and the copy result is kept in deleted.
 */
package rs.lib.file;

import java.io.File;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import rs.lib.util.FileUtils;

public class DeleteFilesTask extends CompositeTask {
	private final File baseDir;
	private final File targetDir;
	private final String[] fileNames;
	public boolean deleted;
	
	/**
	 * Handles the copy worker's finish. A false copy stops here, so no source file is removed.
	 */
	private Task.FinishCallback finishListener = new Task.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			WorkerTask task = (WorkerTask)event.getTask();
			deleted = (boolean)task.getResult();
			if (!deleted) {
				errorFinish(new AppException("error", Platform.translate("Error")));
				return;
			}
			
			// the source files are deleted only after the first step succeeded
			WorkerTask task1 = new WorkerTask<Boolean>() {
				
				@Override
				protected void doRun () {
					boolean result = true;
					
					String[] names = fileNames;
					int l = names.length;
					// Every name is tried even after a failure, because delete() runs before the
					// &&. With three names and the second failing, the first and third are still
					// removed and the result is false.
					for (int i = 0; i < l; i++) {
						String name = names[i];
						File file = new File(baseDir.getAbsolutePath(), name);
						boolean deleteOk = file.delete();
						Logger.logDebug("File deleted: " + file.getAbsolutePath() + ", deleteOk=" + deleteOk);
						result = result && deleteOk;
					}
					
					setResult(result);
				}
				
			};

			// The delete worker reports through onDeleteChecked, which acts only on a false
			// result.
			task1.onFinishCallback = finishCallback;
	        add(task1);
		}
	};
	
	public DeleteFilesTask(File baseDir, File targetDir, String[] fileNames) {
		this.baseDir = baseDir;
		this.targetDir = targetDir;
		this.fileNames = fileNames;
	}
	
	@Override
	protected void doInit () {
		super.doInit();
		
        WorkerTask task = new WorkerTask<Boolean>() {
			
			@Override
			protected void doRun () {
				setResult(FileUtils.copyFiles(baseDir, targetDir, fileNames));
			}
			
		};
		
		task.onFinishCallback = finishListener;
        add(task);
	}
	
	public String[] getFileNames() {
		return fileNames;
	}
	
	private Task.FinishCallback finishCallback = (event) -> onDeleteChecked(event); 
	
	private void onDeleteChecked (TaskEvent event) {
		WorkerTask task = (WorkerTask)event.getTask();
		boolean deleted = (boolean)task.getResult();
    	if (!deleted) {
    		errorFinish(new AppException("error", Platform.translate("Error")));
    	}
	}

	public File getBaseDir() {
		return baseDir;
	}

	public File getTargetDir() {
		return targetDir;
	}
}
