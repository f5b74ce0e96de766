package yo.radar.tile.request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rs.lib.event.Signal;
import yo.radar.tile.Tile2;

/**
 * Loads the image of one tile off the main thread; onFinishSignal is dispatched on the loading
 * thread once it is finished, with or without data.
 */
public abstract class TileRequest {
	private static final int THREAD_COUNT = 4;
	private static ExecutorService executor;

	/**
	 * Tiles loaded since start, all requests together.
	 */
	protected static final AtomicInteger loadedCount = new AtomicInteger();

	public final Signal<Object> onFinishSignal = new Signal<>();
	protected final Tile2 tile;
	private volatile byte[] data;
	private volatile boolean success;
	private volatile boolean finished;

	public TileRequest(Tile2 tile) {
		this.tile = tile;
	}

	public static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(THREAD_COUNT, r -> {
				Thread t = new Thread(r, "radar-tiles");
				t.setDaemon(true);
				return t;
			});
		}
		return executor;
	}

	public abstract void start();

	public Tile2 getTile() {
		return tile;
	}

	public byte[] getData() {
		return data;
	}

	protected void setData(byte[] data) {
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	protected void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isComplete() {
		return finished;
	}

	protected void setFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + tile + ", success=" + success + "]";
	}
}
