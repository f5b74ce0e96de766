/*
 * Serves a document tree, in the Storage Access Framework's form, over a plain cache/documents
 * folder, so a test can hand out a tree URI and then check real files. register installs the
 * provider and returns the URI of the root tree. Each document id is a slash-joined path under
 * that folder, and file maps an id to its File; queries, open, create and delete all go through
 * it. ShadowQuery, turned on in a test's @Config, sends Robolectric's older five-argument query to
 * the Bundle-taking query that DocumentsProvider accepts.
 */
package yo.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A shared-storage folder for tests: a document tree ("root") over a plain folder of the cache dir
 * (with ShadowQuery in the test's @Config).
 */
public class TreeDocumentsProvider extends DocumentsProvider {
	/**
	 * Must match the authority that register builds the tree URI with.
	 */
	static final String AUTHORITY = "yo.app.test.documents";
	/**
	 * The default columns when a caller passes no projection.
	 */
	private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE};

	// installs the provider as a device has it; the tree's URI as the folder picker gives it
	static Uri register(Context context) {
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		// DocumentsProvider's attach refuses provider info that is not exported, lacks URI grants,
		// or is not guarded by MANAGE_DOCUMENTS for both reading and writing.
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.applicationInfo = context.getApplicationInfo();
		info.packageName = context.getPackageName();
		Robolectric.buildContentProvider(TreeDocumentsProvider.class).create(info);
		// Only the root tree is handed out, so every id the app later uses starts with root.
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
	}

	// a document's id is its path in the folder, "root/my/Garden.yla"
	static File file(Context context, String documentId) {
		// For example, the id root/my/Garden.yla maps to cache/documents/root/my/Garden.yla.
		return new File(new File(context.getCacheDir(), "documents"), documentId);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		// No roots are listed, so the tree is reached only through the URI that register returns.
		return new MatrixCursor(projection != null ? projection : new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
		MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
		add(c, documentId);
		return c;
	}

	@Override
	public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
		MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
		// list() gives null when the parent is not a folder or cannot be read, which leaves the
		// cursor empty.
		String[] names = file(getContext(), parentId).list();
		for (String name : names != null ? names : new String[0]) {
			// A child's id is the parent id plus its name, so root/my and Garden.yla give
			// root/my/Garden.yla, and isChildDocument's prefix test holds for it.
			add(c, parentId + "/" + name);
		}
		return c;
	}

	private void add(MatrixCursor c, String id) throws FileNotFoundException {
		File f = file(getContext(), id);
		// A missing file is reported as FileNotFoundException carrying the id.
		if (!f.exists()) {
			throw new FileNotFoundException(id);
		}
		// Every document can be deleted; folders can also take new documents and files can be
		// written. Folders report the directory MIME type and files a generic binary one.
		int flags = Document.FLAG_SUPPORTS_DELETE | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
		c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
				.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
				.add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length());
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
		// parseMode turns a mode string such as r, w or rw into the matching file descriptor
		// flags.
		return ParcelFileDescriptor.open(file(getContext(), documentId), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
		String id = parentId + "/" + displayName;
		File f = file(getContext(), id);
		try {
			// A folder is created with any missing parents. A plain file fails if its parent is
			// missing or it already exists, and a false result or an IOException ends in
			// FileNotFoundException.
			if (Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdirs() : f.createNewFile()) {
				return id;
			}
		} catch (IOException ignored) {
		}
		throw new FileNotFoundException(id);
	}

	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		// File.delete returns false for a missing file or a non-empty folder, and both are
		// reported as not found.
		if (!file(getContext(), documentId).delete()) {
			throw new FileNotFoundException(documentId);
		}
	}

	@Override
	public boolean isChildDocument(String parentId, String documentId) {
		// A prefix test on the path: root/my/Garden.yla is a child of both root and root/my, and
		// the slash keeps root2 from counting as under root.
		return documentId.startsWith(parentId + "/");
	}

	// Robolectric's resolver queries a provider in the pre-Android-O form, which DocumentsProvider refuses
	@Implements(DocumentsProvider.class)
	public static class ShadowQuery {
		/**
		 * The provider this shadow is attached to, whose Bundle-taking query does the real work.
		 */
		@RealObject private DocumentsProvider myProvider;

		@Implementation
		protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Selection, its arguments and the sort order are dropped. An empty Bundle is passed
			// as the query arguments, with no cancellation signal.
			return myProvider.query(uri, projection, new Bundle(), null);
		}
	}
}
