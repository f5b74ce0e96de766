package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.core.deferred.Controller;
import rs.lib.thread.DeferredRunnable;
import rs.lib.util.Utils;

import yo.lib.gl.common.NativeIds;

public class LandscapeInfo {

    public static final String FILE_NAME_SUFFIX = ".yla";
    public static final String ID_GLOBAL = "#global";
    public static final String PICTURE_ID_PREFIX = "picture.";
    public static final String NATIVE_ID_PREFIX = "com.yowindow.";
    public static final String FILE_EXTENTION = "yla";
    public static final String MANIFEST_FILE_EXTENTION = "ywlj";
    public static final String MANIFEST_FILE_NAME = "landscape." + MANIFEST_FILE_EXTENTION;
    public static final String DEPTH_MAP_FILE_NAME = "depth_map.jpg";
    public static final String PARALLAX_MAP_FILE_NAME = "parallax_map.jpg";
    public static final String MASK_FILE_NAME = "mask.png";
    public static final String PHOTO_FILE_NAME = "photo.jpg";
    public static final String MIME_TYPE = "application/yowindow";
    public static final String THUMBNAIL_FILE_SUFFIX = ".thumb_new2";
    public static final String FILE_SCHEME_PREFIX = "file://";
    public static final String CONTENT_SCHEME_PREFIX = "content://";
    public static final String TYPE_PICTURE = "picture";
    public static final String TYPE_PLUGIN = "plugin";

    /**
     * Wraps validate so it runs on the controller given to the constructor; both scheduled and
     * immediate runs go through it.
     */
    private DeferredRunnable myValidateAction;

    public static boolean isContentUrl(String url) {
        return url.startsWith(CONTENT_SCHEME_PREFIX);
    }

	private String myId;

	private LandscapeManifest myManifest;

    private long myFilesExpirationGmt;

    private long myTimestamp;

    private long myServerVersionCheckTimestamp;

    /**
	 * Class to instantiate.
	 */
	private Class<Landscape> myClass;
	
	@Deprecated
	private boolean myIsUnlocked;
	@Deprecated
	private long myUnlockTimestamp;
    private LandscapeInfoDelta myDelta;
    private String myLocalPath;
    private boolean myIsNew;
    private boolean myIsNotified;
    private boolean myIsReloadPending;
    private LandscapeViewInfo.OrientationInfo myPortraitInfo;
    private LandscapeViewInfo.OrientationInfo myLandscapeInfo;
    /**
     * Index 0 always holds the default view created in the constructor; later entries are matched
     * to manifest views by id.
     */
    private ArrayList<LandscapeViewInfo> myViews;

    public Signal onChange;

    public LandscapeInfo(String id) {
		this(id, null);
	}
    public LandscapeInfo(String id, Controller controller) {
        myViews = new ArrayList<LandscapeViewInfo>();
        myViews.add(new LandscapeViewInfo(this));
        myDelta = null;
        myIsNotified = true;
        myIsReloadPending = false;
        myIsUnlocked = false;
        myPortraitInfo = new LandscapeViewInfo.OrientationInfo();
        myLandscapeInfo = new LandscapeViewInfo.OrientationInfo();
        myId = id;
        if (id != null && id.startsWith(FILE_SCHEME_PREFIX)) {
            setLocalPath(id.replace(FILE_SCHEME_PREFIX,""));
        }
        onChange = new Signal();
        // Field initialisers run before the constructor body, so validate is already non-null
        // here.
        myValidateAction = new DeferredRunnable(validate, "Landscape.validate()", controller);
	}

	public LandscapeManifest getManifest() {
		return myManifest;
	}

    public boolean hasManifest() {
        return myManifest != null;
    }

	/**
	 * The manifest must be non-null. The default view takes the manifest's default view; manifest
	 * views from index 1 on update the view with the same id or get a new one appended, so
	 * repeated calls keep existing view objects, and views absent from the new manifest stay in
	 * the list.
	 */
	public void setManifest(LandscapeManifest manifest) {
		myManifest = manifest;
        myViews.get(0).setManifest(manifest.getDefaultView());
        ArrayList<LandscapeViewManifest> manifestViews = manifest.getViews();
        int n = manifestViews.size();
        for(int i = 1; i < n; i++) {
            LandscapeViewManifest viewManifest = manifestViews.get(i);
            LandscapeViewInfo viewInfo = findViewById(viewManifest.getId());
            if (viewInfo == null) {
                viewInfo = new LandscapeViewInfo(this);
                myViews.add(viewInfo);
            }
            viewInfo.setManifest(viewManifest);
        }
	}

    public synchronized void setLocalPath(String path) {
        if (Logger.debugChecks) {
            if (path != null) {
                if (path.startsWith(FILE_SCHEME_PREFIX)) {
                    throw new RuntimeException("path must NOT contain schema");
                }
            }
            if (myId != null) {
                if (myId.startsWith(CONTENT_SCHEME_PREFIX)) {
                    throw new RuntimeException("Document landscapes do NOT have local path");
                }
            }

        }
        myLocalPath = path;
	}

    public synchronized String getLocalPath() {
        return myLocalPath;
    }

    @Deprecated
	public void setUnlockTimestamp(long value) {
		// An equal value returns early, so no delta or validation is scheduled; the other flag
		// setters follow the same rule.
		if (myUnlockTimestamp == value) return;
		myUnlockTimestamp = value;
		invalidateAll();
	}

    public boolean isNew() {
		return myIsNew;
	}

	public void setNew(boolean value) {
		if (myIsNew == value) return;
		myIsNew = value;
        invalidateAll();
	}
    public boolean isNotified() {
        return myIsNotified;
    }
    public void setNotified(boolean value) {
        if (myIsNotified == value) return;
        myIsNotified = value;
        invalidateAll();
    }

    public boolean isReloadPending() {
        return myIsReloadPending;
    }

	public void setReloadPending(boolean value) {
        if (myIsReloadPending == value) return;
        myIsReloadPending = value;
        invalidateAll();
	}
	public void setFilesExpirationGmt(long value) {
		if (myFilesExpirationGmt == value) return;
		myFilesExpirationGmt = value;
        invalidateAll();
	}

    public long getFilesExpirationGmt() {
        return myFilesExpirationGmt;
    }

    public long getTimestamp() {
        return myTimestamp;
    }

    /**
     * Unlike the flag setters, the timestamp setters store the value without marking a change or
     * notifying listeners.
     */
    public void setTimestamp(long value){
        myTimestamp = value;
    }

    public long getServerVersionCheckTimestamp() {
        return myServerVersionCheckTimestamp;
    }

    public void setServerVersionCheckTimestamp(long value){
        myServerVersionCheckTimestamp = value;
    }

    public boolean isContentUri() {
        return isContentUrl(myId);
    }

    public Uri getUri(){
        return Uri.parse(myId);
    }


	/**
	 * Returns the pending delta, creating it on first request; callers fill it in and the next
	 * validate dispatches it.
	 */
	public synchronized LandscapeInfoDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LandscapeInfoDelta(this);
        }
		return myDelta;
	}

    private Runnable validate = new Runnable() {
        @Override
        public void run() {
            synchronized (LandscapeInfo.this) {
                // No pending delta means nothing changed since the last dispatch, so no event is
                // sent.
                if (myDelta == null) return;
                LandscapeInfoDelta delta = myDelta;
                // Clearing before dispatch lets changes made by listeners start a fresh delta for
                // the next run.
                myDelta = null;
                DataEvent e = new DataEvent(Event.Companion.defaultType(), delta);
                onChange.dispatch(e);
            }
        }
    };

    /**
     * Flushes any pending change synchronously instead of waiting for the scheduled run.
     */
    public synchronized void apply() {
        myValidateAction.runImmediately();
    }

    public void invalidateAll() {
		LandscapeInfoDelta delta = requestDelta();
		delta.all = true;
		// Scheduled once the change is marked: on its own thread the controller runs it at once.
		myValidateAction.scheduleOnController();
	}

	public synchronized String getId() {
		return myId;
	}

	public synchronized void setLandscapeClass(Class<Landscape> cls) {
		myClass = cls;
	}

	public synchronized Class<Landscape> getLandscapeClass() {
		return myClass;
	}

	public static boolean isNative(String id) {
		if (id == null) return false;
		return NativeIds.isNativeId(id);
	}

	public static boolean isLocal(String id) {
		if (id == null) return false;
		return id.startsWith(FILE_SCHEME_PREFIX);
	}
	/**
	 * Only lowercase http: and https: prefixes count as remote, because startsWith is
	 * case-sensitive.
	 */
	public static boolean isRemote(String id) {
		if (id == null) return false;
		if (id.startsWith("http:") || id.startsWith("https:")) {
			return true;
		}
		return false;
	}

	public static String normalizeId(String id) {
		if (id == null) return null;
		if (id.indexOf(FILE_SCHEME_PREFIX) == 0) {
			return id.substring(FILE_SCHEME_PREFIX.length());
		}
		return id;
	}

	public static String buildLocalLandscapeId(File file){
		return FILE_SCHEME_PREFIX + file.getAbsolutePath();
	}

	// orientation: 1 is portrait, 2 is landscape
	public synchronized LandscapeViewInfo.OrientationInfo getOrientationInfo(
			int orientation) {
		switch (orientation) {
		case 1:
			return myPortraitInfo;
		case 2:
			return myLandscapeInfo;
		}
		// Any orientation code other than 1 or 2 is rejected.
		throw new IllegalArgumentException("orienation=" + orientation);
	}

	public synchronized void setOrientationInfo(int orientation,
												LandscapeViewInfo.OrientationInfo orientationInfo) {
		// Replaces the stored object for that orientation; the same codes as getOrientationInfo
		// apply.
		switch (orientation) {
		case 1:
			myPortraitInfo = orientationInfo;
			break;
		case 2:
			myLandscapeInfo = orientationInfo;
			break;
		default:
			throw new IllegalArgumentException("orienation=" + orientation);
		}
	}

    public LandscapeViewInfo getDefaultView() {
        return myViews.get(0);
    }

    public LandscapeViewInfo findViewById(String id) {
        int n = myViews.size();
        // The loop starts at 1, so the default view is never returned; the result is null when no
        // other view has this id.
        for(int i = 1; i < n; i++) {
            LandscapeViewInfo viewInfo = myViews.get(i);
            if(Utils.equal(viewInfo.getManifest().getId(), id)) {
                return viewInfo;
            }
        }
        return null;
    }

    @Override
    public synchronized String toString() {
        // A missing manifest prints as an empty string.
        String manifestInfo = myManifest == null ? "" : myManifest.toString();
        return String.format("id=%s, manifest=%s, path=%s", myId, manifestInfo, myLocalPath);
    }

}
