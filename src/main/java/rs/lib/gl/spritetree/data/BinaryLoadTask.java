/*
 * Opens one stream from the path or resource chosen at construction, reads it fully into memory
 * and gives the bytes to the parser. The parsed table is kept for getResult(), which stays null
 * until done() and after an error finish.
 */
package rs.lib.gl.spritetree.data;

import android.content.Context;

import com.google.flatbuffers.Table;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.task.Task;

/**
 * Reads a whole binary file (an asset, a file or a raw resource) and parses it into a FlatBuffers
 * table. A missing or unreadable file ends the task with an error.
 */
public class BinaryLoadTask<T extends Table> extends Task {

	public interface Parser {
		Table parse(ByteBuffer buffer);
	}

	private final String myPath;
	private final boolean myIsAsset;
	private final Context myContext;
	private final int myResourceId;
	private final Parser myParser;
	private T myResult;

	public BinaryLoadTask(String path, boolean isAsset, Parser parser) {
		myPath = path;
		myIsAsset = isAsset;
		myContext = null;
		myResourceId = -1;
		myParser = parser;
		setName("BinaryLoadTask, path=" + path);
	}

	public BinaryLoadTask(Context context, int resourceId, Parser parser) {
		// A null path is what makes open() read the raw resource instead.
		myPath = null;
		myIsAsset = false;
		myContext = context;
		myResourceId = resourceId;
		myParser = parser;
		setName("BinaryLoadTask, resourceId=" + resourceId);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doStart() {
		byte[] bytes;
		// try-with-resources closes the stream on success and when opening or reading throws; a
		// missing asset or file lands in the same catch.
		try (InputStream is = open()) {
			bytes = readAll(is);
		}
		catch (IOException e) {
			Logger.logSevere("BinaryLoadTask, read error, " + myName + ", e=" + e.getMessage());
			errorFinish(new AppException("error", "Binary file load error"));
			return;
		}
		try {
			// The cast to T is not checked at run time because of erasure, so a parser returning
			// another Table type shows up only where the result is used.
			myResult = (T) myParser.parse(ByteBuffer.wrap(bytes));
		}
		catch (RuntimeException e) {
			Logger.logSevere("BinaryLoadTask, parse error, " + myName + ", e=" + e);
			errorFinish(new AppException("error", "Binary file parse error"));
			return;
		}
		done();
	}

	private InputStream open() throws IOException {
		if (myPath != null) {
			if (myIsAsset) return RsSystemContext.getInstance().getContext().getAssets().open(myPath);
			return new FileInputStream(myPath);
		}
		return myContext.getResources().openRawResource(myResourceId);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// read() returns -1 at the end of the stream; an empty file yields a zero-length array,
		// which still goes to the parser.
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public T getResult() {
		return myResult;
	}
}
