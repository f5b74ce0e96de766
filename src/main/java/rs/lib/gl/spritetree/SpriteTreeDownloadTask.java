/*
 * Downloads a versioned sprite-tree zip from a server directory and turns the unpacked files into
 * a SpriteTree. doInit adds a ThreadSwitchTask on the system dispatcher, whose factory builds a
 * LoadTask; that runs a purge-manager file task, then a file download client task, then a
 * SpriteTreeDataTask switched onto the renderer's thread controller, and its tree becomes client.
 * A retry replaces the switch task with a fresh one. In beta mode a static map of pending URLs
 * logs parallel downloads of the same zip for the same renderer to Crashlytics.
 */
package rs.lib.gl.spritetree;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.HashMap;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.Renderer;
import rs.lib.display.Stage;
import rs.lib.event.Signal;
import rs.lib.file.FilePurgeManager;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.FileTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.Task;
import rs.lib.task.TaskFactory;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.thread.BaseThreadController;
import rs.lib.util.Utils;

public class SpriteTreeDownloadTask extends SpriteTreeLoadTask {
    /**
     * Dispatched with null each time a LoadTask starts, which includes retries.
     */
    public Signal time = new Signal();
    /**
     * Optional second directory where the .bin file is looked for when it is absent from myDir; it
     * is also passed to the download client.
     */
    protected File myCacheDir = null;
    private String fileName;
    private File myDir;
    private ThreadSwitchTask mainThreadTask;
    /**
     * Keyed by zip URL, created lazily and used only in beta mode; static, so all instances share
     * it.
     */
    private static HashMap pendingTasks;
    private final int myVersion;
    private final String myZipUrl;
    private String myStageName;
    private RuntimeException myConstructionException;

    public SpriteTreeDownloadTask(String fileName, int version, Renderer renderer, File dir, String serverDir) {
        super(renderer);
        Logger.logDebug("SpriteTreeDownloadTask(), serverDir=" + serverDir + ", fileName=" + fileName);
        renderer.getThreadController().getDeferrer();
        this.myDir = dir;
        this.fileName = fileName;
        this.myVersion = version;
        // The zip name joins file name and version, e.g. "trees" and 3 give "trees_3.zip", fetched
        // from serverDir + "/trees_3.zip".
        String zipName = fileName + "_" + version + ".zip";
        this.myZipUrl = serverDir + "/" + zipName;
        this.setName("SpriteTreeDownloadTask(), zipName=" + zipName);
        if (Logger.betaMode) {
            // Captures the stack at construction so that a later duplicate can report where this
            // task came from.
            this.myConstructionException = new RuntimeException();
            this.myStageName = ((Stage) renderer.stage).name;
        }

        this.userCanRetryAfterError = true;
    }

    @Override
    protected void doInit() {
        Logger.logDebug("SpriteTreeDownloadTask.doInit(), myUri=" + this.myZipUrl + ", stage.name=" + ((Stage) this.renderer.stage).name);
        if (Logger.betaMode) {
            this.myConstructionException = new RuntimeException();
            this.myStageName = ((Stage) this.renderer.stage).name;
            if (pendingTasks == null) {
                pendingTasks = new HashMap();
            }

            // Report when the same zip is already being downloaded for the same renderer
            SpriteTreeDownloadTask pending = (SpriteTreeDownloadTask)pendingTasks.get(this.myZipUrl);
            // Renderers are compared by hash code. The duplicate is only logged; both tasks carry
            // on.
            if (pending != null && pending.renderer.hashCode() == this.renderer.hashCode()) {
                Crashlytics.setString("myStageName", this.myStageName);
                Crashlytics.setString("myZipUrl", this.myZipUrl);
                Crashlytics.setBool("pending.finished", pending.isFinished());
                Crashlytics.setBool("pending.cancelled()", pending.isCancelled());
                Crashlytics.setString("pending.error", "" + pending.getError());
                Crashlytics.setInt("renderer.hash", this.renderer.hashCode());
                Crashlytics.setInt("pending.renderer.hash", pending.renderer.hashCode());
                Crashlytics.setString("pending.stack", Utils.stackTraceToString(pending.myConstructionException, true));
                Crashlytics.setString("pending.constructionStack", Utils.stackTraceToString(pending.constructionStack, true));
                Crashlytics.setString("this.constructionStack", Utils.stackTraceToString(this.constructionStack, true));
                Crashlytics.logException(new IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"));
            }

            // This task replaces any earlier entry for the URL; doFinish removes the entry again.
            pendingTasks.put(this.myZipUrl, this);
        }

        // The factory supplies the LoadTask, and the switch task runs it through the system
        // dispatcher.
        this.mainThreadTask = new ThreadSwitchTask(RsSystemContext.getInstance().dispatcher,new LoadTaskFactory());
        this.mainThreadTask.onFinishCallback = (e) -> {
            SpriteTreeDownloadTask.this.onMainTaskFinish(e);
        };
        this.mainThreadTask.setName("SpriteTreeDownloadTask.myMainThreadTask, myZipUrl=" + this.myZipUrl);
        this.add(this.mainThreadTask);
    }

    private void onMainTaskFinish(TaskEvent e) {
        // When only the inner task was cancelled, the outer task is cancelled as well.
        if (!this.isCancelled() && this.mainThreadTask.isCancelled()) {
            this.cancel();
        }

    }

    /**
     * Clears the error and adds a new switch task whose LoadTask hands changeTimeout to the
     * download client as retry. Throws while the previous switch task is still running, so a retry
     * is valid only after it ends.
     */
    @Override
    protected final void doRetry(boolean changeTimeout) {
        this.myError = null;
        if (this.mainThreadTask != null && this.mainThreadTask.isRunning()) {
            throw new IllegalStateException("myMainThreadTask is running.");
        } else {
            LoadTaskFactory factory = new LoadTaskFactory();
            factory.retry = changeTimeout;
            this.mainThreadTask = new ThreadSwitchTask(RsSystemContext.getInstance().dispatcher, factory);
            this.mainThreadTask.setName("SpriteTreeDownloadTask.doRetry().myMainThreadTask, myZipUrl=" + this.myZipUrl);
            this.add(this.mainThreadTask);
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        Logger.logDebug("SpriteTreeDownloadTask.doFinish(), myZipUrl=" + this.myZipUrl);
        if (Logger.betaMode) {
            pendingTasks.remove(this.myZipUrl);
        }

        // On cancellation an inner task that is still running is cancelled explicitly, so it does
        // not carry on after the outer task ends.
        if (this.isCancelled() && this.mainThreadTask != null && this.mainThreadTask.isRunning()) {
            Logger.logDebug("Before myMainThreadTask.cancel()");
            this.mainThreadTask.cancel();
        }

        // Cleared so that doRetry does not see a running task.
        this.mainThreadTask = null;
    }

    public void setCacheDir(File value) {
        if (this.myCacheDir != value) {
            this.myCacheDir = value;
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", myZipUrl=" + this.myZipUrl;
    }

    /**
     * Runs three stages in order: a purge-manager file task, the download client, then the data
     * task. Each stage is added from the previous stage's finish callback.
     */
    private class LoadTask extends CompositeTask {
        private ThreadSwitchTask downloadTask;
        private Task.FinishCallback finishCallback = new Task.FinishCallback() {
            @Override
            public void onFinish(TaskEvent e) {
                SpriteTreeFileDownloadClientTask myBinaryFilesTask = (SpriteTreeFileDownloadClientTask)e.getTask();
                // When the download did not succeed, nothing more is added here.
                if (!myBinaryFilesTask.isSuccess()) {
                    return;
                }
                // Looks for "<fileName>_<version>.bin", e.g. myDir/trees_3.bin, then in
                // myCacheDir. filePath has no extension; that is the form the data task receives.
                String name = "/" + fileName + "_" + myVersion;
                String dirPath = myDir.getPath();
                String filePath = dirPath + name;
                File file = new File(filePath + ".bin");
                // The cache is checked only when a cache directory is set; without one, the myDir
                // path is used as it is.
                if (myCacheDir != null && !file.exists()) {
                    dirPath = myCacheDir.getPath();
                    filePath = dirPath + name;
                    file = new File(dirPath + name + ".bin");
                    if (!file.exists()) {
                        Crashlytics.setString("filePath", filePath);
                        Crashlytics.logException(new IllegalStateException("SpriteTree bin file missing even in cache"));

                        errorFinish(new AppException("error", Platform.getString("Error")));
                        return;
                    }
                }

                // A null thread controller means the renderer has no thread to run on. Beta mode
                // throws; otherwise the task finishes with an error.
                BaseThreadController threadController = renderer.getThreadController();
                RuntimeException exception = new IllegalStateException("glThreadController is null");
                if (threadController == null) {
                    Crashlytics.setBool("disposed", myIsDisposed);
                    Crashlytics.setBool("cancelled", myIsCancelled);
                    Crashlytics.setBool("myRenderer.isDisposed()", renderer.isDisposed());
                    if (Logger.betaMode) {
                        throw exception;
                    }

                    errorFinish(new AppException("error", "Renderer disposed"));
                } else {
                    // Copied into an effectively final local so that the lambda can capture it.
                    String taskFilePath = filePath;
                    // This supplier creates the data task, which runs on the renderer's thread
                    // controller.
                    LoadTask.this.downloadTask = new ThreadSwitchTask(threadController,() -> {
                        return this.createDownloadTask(taskFilePath);
                    });
                    LoadTask.this.add(LoadTask.this.downloadTask);
                }
            }

            private Task createDownloadTask(String filePath) {
                return new SpriteTreeDataTask(renderer, filePath, false);
            }
        };
        private final boolean retry;

        public LoadTask(boolean retry) {
            this.retry = retry;
        }

        @Override
        protected void doInit() {
            this.setName("LoadTask(), fileName=" + SpriteTreeDownloadTask.this.fileName);
            this.add(this.createBinaryTask());
        }

        @Override
        protected void doStart() {
            Logger.logDebug("SpriteTreeDownloadTask.doStart()");
            super.doStart();
            SpriteTreeDownloadTask.this.time.dispatch((Object)null);
        }

        private Task createBinaryTask() {
            FileTask task = FilePurgeManager.getInstance().createTask();
            task.onFinishCallback = (e) -> {
                LoadTask.this.onBinaryFinish(e);
            };
            return task;
        }

        /**
         * Moves on to the download whatever the outcome of the purge task; the event is not
         * checked.
         */
        private void onBinaryFinish(TaskEvent e) {
            this.loadFiles();
        }

        private void loadFiles() {
            FilePurgeManager.getInstance().release(this);
            // The client unpacks into myDir, also checks myCacheDir for existing files, and uses
            // the retry flag set through doRetry.
            SpriteTreeFileDownloadClientTask task = new SpriteTreeFileDownloadClientTask(fileName, myVersion, myZipUrl, myDir);
            task.setCacheDir(myCacheDir);
            task.retry = this.retry;
            task.onFinishCallback = this.finishCallback;
            this.add(task);
        }

        @Override
        protected void doFinish(TaskEvent event) {
            super.doFinish(event);
            // On success the data task's tree becomes the outer task's client, which
            // SpriteTreeBaseTask disposes with the task.
            if (this.isSuccess()) {
                SpriteTreeDataTask dataTask = (SpriteTreeDataTask)this.downloadTask.getResult();
                SpriteTreeDownloadTask.this.client = dataTask.getSpriteTree();
            }

            this.downloadTask = null;
        }
    }

    /**
     * Lets the switch task build a fresh LoadTask; retry stays false unless doRetry sets it.
     */
    private class LoadTaskFactory implements TaskFactory {
        public boolean retry;

        @Override
        public Task build() {
            return SpriteTreeDownloadTask.this.new LoadTask(this.retry);
        }
    }
}
