/*
 * Joins a location's CurrentWeather and ForecastWeather into one object. Their change events are
 * folded into a LocationWeatherDelta: requestDelta() returns the pending delta so flags add up,
 * and apply() dispatches it on onChange and clears it. Their load tasks are wrapped and collected
 * in one CompositeTask on the location thread, and onNewTask is dispatched when a new composite is
 * started. The composite is dropped after it finishes, so the next launch makes a fresh one.
 */
package yo.lib.model.location.weather;

import rs.lib.event.BaseWeather;
import rs.lib.event.ChangeEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.task.ChildTaskEvent;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.ThreadSwitchTask;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends BaseWeather {
	public CurrentWeather current;
	public ForecastWeather forecast;
	public Location location;
	/**
	 * Event data is the LocationWeatherDelta that was pending at apply().
	 */
	public Signal onChange;
	public Signal onNewTask;
	/**
	 * Contains weather load tasks launched by current and forecast weather
	 */
	private CompositeTask myWeatherTask = null;
	/**
	 * Delta not yet dispatched; null when nothing is pending.
	 */
	private LocationWeatherDelta myDelta = null;

	public LocationWeather(Location location) {
		
		this.location = location;
		
		current = new CurrentWeather(location);
		current.onNewTask.add(onCurrentTaskLaunch);
		current.onChange.add(onCurrentChange);
		
		forecast = new ForecastWeather(location);
		forecast.onNewTask.add(onForecastTaskLaunch);
		forecast.onChange.add(onForecastChange);
		
		onChange = new Signal<>();
		onNewTask = new Signal<>();
	}
	
	/**
	 * Leaves current, forecast and location null; posted handlers check location before doing
	 * work.
	 */
	public void dispose() {
		current.onNewTask.remove(onCurrentTaskLaunch);
		current.onChange.remove(onCurrentChange);
		current.dispose();
		current = null;

		forecast.onNewTask.remove(onForecastTaskLaunch);
		forecast.onChange.remove(onForecastChange);
		forecast.dispose();
		forecast = null;

		location = null;
	}
	
	/**
	 * Marks all as changed but does not call apply(); the delta goes out on the next apply(), for
	 * example the next child change.
	 */
	public void onLocationSwitch() {
		current.onLocationChange();
		forecast.onLocationChange();
		LocationWeatherDelta delta = requestDelta();
		delta.all = true;
	}
	
	public void onLocationInfoChange(LocationInfoDelta delta) {
		// Landscape-only changes leave the weather requests alone.
		if (delta.landscape) return;
		current.onLocationChange();
		forecast.onLocationChange();
		LocationWeatherDelta locationDelta = requestDelta();
		locationDelta.all = true;
	}

	private EventListener onCurrentTaskLaunch = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			Task glTask = ((ChildTaskEvent)event).getTask();
			handleWeatherLoadTaskLaunch(glTask);
		}
	};

	/**
	 * Each child change dispatches at once, carrying any flags already pending such as all.
	 */
	private EventListener onCurrentChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			LocationWeatherDelta delta = requestDelta();
			delta.current = true;
			apply();
		}
		
	};

	private EventListener onForecastTaskLaunch = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			Task glTask = ((ChildTaskEvent)event).getTask();
			handleWeatherLoadTaskLaunch(glTask);
			
		}
	};

	private EventListener onForecastChange = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			LocationWeatherDelta delta = requestDelta();
			delta.forecast = true;
			apply();
		}
		
	};

	/**
	 * Example: current then forecast launch. The first creates, starts and announces a composite.
	 * The second joins it and returns at isRunning(), so it is not announced again.
	 */
	private void handleWeatherLoadTaskLaunch(final Task glTask) {
		location.getThreadController().post(() -> {
			if (location == null) return null; // disposed
			
			ThreadSwitchTask nlTask = new ThreadSwitchTask(glTask, "LocationWeather.handleWeatherLoadTaskLaunch(), glTask");
			if (myWeatherTask == null || myWeatherTask.isFinished()) {
				myWeatherTask = new CompositeTask();
				myWeatherTask.setLabel("Location Weather load");
				myWeatherTask.setName(myWeatherTask.getLabel());
				// Registered once for each new composite.
				myWeatherTask.onFinishSignal.addOnce(onWeatherLoadFinish);
			}
			myWeatherTask.add(nlTask, true, null);
			if (myWeatherTask.isRunning()) return null;
			myWeatherTask.start();
			if (myWeatherTask == null) return null;
			
			ChildTaskEvent e = new ChildTaskEvent(myWeatherTask);
			onNewTask.dispatch(e);
			return null;
		});
	}
	
	private EventListener onWeatherLoadFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// Finish events that arrive after dispose() are ignored.
			if (location != null) {
				location.getThreadController().post(() -> {
					// The reset is posted to the location thread, which is also where tasks are
					// added, so the two never run at the same time. A composite made by a later
					// launch is kept.
					if (myWeatherTask != null && myWeatherTask.isFinished()) {
						myWeatherTask = null;
					}
					return null;
				});
			}
		}
		
	};
	
	/**
	 * Each child may return an already running task in place of a new one.
	 */
	public void reload(boolean ignoreLocalCache) {
		current.reload(ignoreLocalCache);
		forecast.reload(ignoreLocalCache);
	}
	
	public LocationWeatherDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new LocationWeatherDelta();
		}
		return myDelta;
	}
	
	/**
	 * myDelta is cleared before dispatch, so a listener calling requestDelta() starts a new delta.
	 */
	public void apply() {
		if (myDelta == null) return;
		ChangeEvent e = new ChangeEvent(Event.Companion.getChange(), myDelta);
		myDelta = null;
		onChange.dispatch(e);
	}
	
	public LocationWeatherDelta getDelta() {
		return myDelta;
	}

	public CompositeTask getWeatherTask() {
		return myWeatherTask;
	}


}
