/*
 * Application error carrying a short id, a message that is translated when shown to the user, and
 * an optional internal message for logs. Every constructor funnels into the (id, cause, message)
 * one, except the copy constructor, which goes through copyFrom. The JSON round trip carries only
 * the id and the message.
 */
package rs.lib;

import org.json.JSONObject;

import rs.lib.json.JsonUtils;
import rs.lib.locale.Platform;

public class AppException extends Exception {
	public Exception stackTrace;
	private String errorId;
	private String errorMessage;
	private String internalMessage;

	public AppException () {
		this("error");
	}

	public AppException (String id, String message) {
		this(id, null, message);
	}

	public AppException(String id) {
		this(id, null, Platform.translate("Error"));
	}

	public AppException (Exception cause) {
		this(cause, cause != null ? cause.getMessage() : null);
	}

	public AppException (Exception cause, String message) {
		this("error", cause, message);
	}

	public AppException (String id, Exception cause, String message) {
		this.errorId = id;
		this.errorMessage = message;
		// A fresh Exception records where this error was created, separately from the cause.
		this.stackTrace = new Exception();
		if (cause != null) {
			this.initCause(cause);
		}

	}

	public AppException(AppException other) {
		this.copyFrom(other);
	}

	/**
	 * Throwable.initCause throws IllegalStateException once a cause has been set, even to null, so
	 * copyFrom works only once, and only on an instance built without a cause.
	 */
	public void copyFrom(AppException other) {
		this.errorId = other.errorId;
		this.errorMessage = other.errorMessage;
		this.internalMessage = other.internalMessage;
		this.initCause(other.getCause());
	}

	public String getId () {
		return this.errorId;
	}

	/**
	 * The message to show the user, translated; null without one.
	 */
	public String getUserMessage() {
		return this.errorMessage == null ? null : Platform.translate(this.errorMessage);
	}

	@Override
	public String toString () {
		// Gives for example {id="net", message="Timeout"}, followed on later lines by the internal
		// message when one is set.
		String s = String.format("{id=\"%s\", message=\"%s\"}", this.errorId, this.errorMessage);
		if (this.internalMessage != null) {
			s = s + "\ninternal...\n" + this.internalMessage;
		}

		return s;
	}

	@Override
	public String getMessage () {
		return this.errorMessage;
	}

	public String getInternalMessage() {
		return this.internalMessage;
	}

	public void setInternalMessage(String m) {
		this.internalMessage = m;
	}

	public static AppException fromJson(JSONObject jo) {
		return new AppException(JsonUtils.getAttribute(jo, "id"), JsonUtils.getAttribute(jo, "message"));
	}

	public void toJson(JSONObject jo) {
		JsonUtils.setAttribute(jo, "id", this.errorId);
		JsonUtils.setAttribute(jo, "message", this.errorMessage);
	}
}
