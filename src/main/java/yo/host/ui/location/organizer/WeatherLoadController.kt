/*
 * Starts current-weather loads per location id, tracks which ids are pending, and turns each
 * finished load into a stored result holding a temperature string and an icon index. loadWeather
 * creates and starts a WeatherLoadTask keyed by id. The task's finish listener calls
 * onTaskFinished, which reads the cached weather, picks a day or night icon from the sun's
 * altitude, stores the result and dispatches weatherLoadedSignal with the id. The query methods
 * flush the worker queue before reading state.
 */
package yo.host.ui.location.organizer

import java.util.LinkedList
import rs.lib.Logger
import rs.lib.astro.SunMoonStateComputer
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.event.Signal
import rs.lib.time.TimeUtils
import rs.lib.util.Utils
import yo.host.HostApp
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.model.CurrentWeatherModel
import yo.widget.WidgetIcons

/**
 * WeatherLoadController
 * loads current weather for locations and keeps the results
 */
class WeatherLoadController {
    /**
     * Created on first use and shared, so each isNight call resets its time before reading.
     */
    private val mySunMoonStateComputer: SunMoonStateComputer by lazy { SunMoonStateComputer() }
    val weatherLoadedSignal = Signal<String>()
    /**
     * Ids that were requested but not yet reported. An id leaves this list when its load finishes,
     * which also dispatches the signal, or through forgetLocation, which means no signal is sent.
     */
    private var loadingLocationIds = LinkedList<String>()
    private val loadTasks = HashMap<String, WeatherLoadTask>()
    /**
     * Last outcome per id, kept until forgetLocation or removeFailedResults removes it; dispose
     * leaves it in place.
     */
    private val weatherResults = HashMap<String, WeatherLoadResult>()
    private val iconPicker = WeatherIconPicker()

    fun dispose() {
        Logger.logFormattedIfDebug(TAG, "dispose")
        loadingLocationIds.clear()
        weatherLoadedSignal.removeAll()
        // Listeners are removed before cancel so that onTaskFinished does not run for these tasks.
        for(entry in loadTasks.entries) {
            entry.value.onFinishSignal.removeAll()
            entry.value.cancel()
        }
        loadTasks.clear()
    }

    fun isLoading(locationId: String): Boolean {
        Utils.flushWorkerQueue()
        // True only while the id is pending and its task exists and has not finished.
        if (!loadingLocationIds.contains(locationId)) return false
        val weatherLoadTask = loadTasks[locationId]
        weatherLoadTask?.let {
            if (it.isFinished) return false
            return true
        }
        return false
    }

    fun isLoadFailed(locationId: String): Boolean {
        Utils.flushWorkerQueue()
        // False when no result exists yet, so only a stored failed result counts.
        return weatherResults[locationId]?.isSuccess == false
    }

    fun getWeatherInfo(locationId: String): WeatherDisplay? {
        Utils.flushWorkerQueue()
        return weatherResults[locationId]?.weatherDisplay
    }

    fun forgetLocation(locationId: String) {
        weatherResults.remove(locationId)
        loadingLocationIds.remove(locationId)
    }

    fun loadWeather(locationId: String) {
        Utils.flushWorkerQueue()
        Logger.logFormattedIfDebug("WeatherLoadController", "loadWeather: ${locationId}")
        Utils.assertFalse(loadingLocationIds.contains(locationId), "Ouch!")
        // A duplicate request trips the assertion and is then ignored.
        if (loadingLocationIds.contains(locationId)) {
            return
        }
        loadingLocationIds.add(locationId)
        // A task can still be running after forgetLocation. The id is marked pending again, and
        // that task's finish will then signal.
        if (loadTasks.containsKey(locationId)) return
        val request = WeatherRequest(locationId, "current")
        request.clientItem = "favoriteLocations"
        request.providerId = HostApp.geti().model.locationManager.resolveProviderId(locationId, "current")
        val loadTask = WeatherLoadTask(request)
        loadTask.onFinishSignal.add(object: EventListener<Event> {
            override fun onEvent(event: Event) {
                onTaskFinished(loadTask)
            }
        })
        loadTasks.put(locationId, loadTask)
        loadTask.start()
    }

    private fun onTaskFinished(task: WeatherLoadTask) {
        Utils.flushWorkerQueue()
        val request = task.request
        val locationId = request.locationId
        // Success means no error. The display can still be null if the cache holds no model for
        // the request.
        val success = task.error == null
        Logger.logFormattedIfDebug(TAG, "onTaskFinished: ${locationId}, success=${success}")
        var weatherDisplay : WeatherDisplay? = null
        if (success) {
            val request = task.request
            val entity = WeatherManager.geti().cache.getEntity(request, false);
            if (entity != null && entity.weatherModel != null) {
                val weatherModel = entity.weatherModel
                val weather = (weatherModel as CurrentWeatherModel).weather
                val temperatureDisplay = WeatherUtil.formatTemperature(weather, false)
                val locationInfo = LocationInfoCollection.geti().get(locationId)
                Utils.assertNotNull(locationInfo, "Ouch!")
                val now = TimeUtils.getCurrentTime()
                val isNight = isNight(now, locationInfo)
                val iconIndex = iconPicker.pickForDayTime(weather, isNight)
                // The picked icon index is shifted by the widget icon offset.
                val iconOffset = WidgetIcons.getIconOffset(null)
                weatherDisplay = WeatherDisplay(temperatureDisplay, iconIndex + iconOffset)
            }
        }
        val result = WeatherLoadResult(weatherDisplay, success)
        weatherResults.put(locationId, result)
        loadTasks.remove(locationId)
        // Ids forgotten while loading get a stored result but no signal.
        if (loadingLocationIds.contains(locationId)) {
            loadingLocationIds.remove(locationId)
            weatherLoadedSignal.dispatch(locationId);
        }
    }

    fun isNight(time: Long, locationInfo: LocationInfo): Boolean {
        val sunMoonStateComputer = mySunMoonStateComputer
        sunMoonStateComputer.setTime(time)
        val sunMoonState = sunMoonStateComputer.getSunMoonState(locationInfo.earthPosition)
        val altitude = sunMoonState.altitude
        // Night when the sun is below the horizon: an altitude of -0.5 counts as night, while 0
        // counts as day.
        return altitude < 0
    }

    fun removeFailedResults() {
        // filter builds a separate map first, so removing keys inside forEach does not change the
        // map being iterated.
        weatherResults.filter { !it.value.isSuccess }.forEach{weatherResults.remove(it.key)}
    }

    companion object {
        private const val TAG = "WeatherLoadController"
    }
}
