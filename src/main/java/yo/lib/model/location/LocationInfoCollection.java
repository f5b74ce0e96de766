/*
 * Keeps one registry of LocationInfo objects for the whole process, reached through geti() and
 * keyed by id without its "gn:" prefix. put() requires a district's city to be registered already,
 * so cities must be added before their districts. Adding and removing fire onInfoAdded and
 * onInfoRemoved, put() also sends a modified event, and apply() sends onChange on its own.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.util.StringUtils;
import rs.lib.util.Utils;

public class LocationInfoCollection extends EventDispatcher {

    /**
     * Set only by geti(); calling the constructor directly does not register the new object, and a
     * second instance is only logged.
     */
    private static LocationInfoCollection ourInstance;
    private Map<String, LocationInfo> myMap;
    public Signal onChange = new Signal();
    public Signal<LocationInfo> onInfoAdded = new Signal<>();
    public Signal<LocationInfo> onInfoRemoved = new Signal<>();

    public LocationInfoCollection() {
        if (ourInstance != null) {
            Logger.logSevere("LocationInfoCollection() called for the second time");
        }
        myMap = new HashMap<String, LocationInfo>();
    }

    /**
     * Throws IllegalStateException for a null info, null server info or null id, and strips a
     * leading "gn:" from the key. An existing entry with the same key is replaced, and then both
     * notifications fire.
     */
    public synchronized void put(LocationInfo info) {
        if (info == null) throw new IllegalStateException("info is null");

        ServerLocationInfo sinfo = info.getServerInfo();
        if (sinfo == null) throw new IllegalStateException("ServerInfo is null");

        String id = info.getId();
        if (id == null) throw new IllegalStateException("id is null, info...\n" + info);
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3);
        }
        if (sinfo.isDistrict()) {
            String cityId = LocationUtil.normalizeId(sinfo.getCityId());
            // Looks up the city through the singleton rather than this object, so the check only
            // matches this map when this object is the singleton.
            LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
            if (cityInfo == null) {
                Crashlytics.setString("locationId", info.getId());
                Crashlytics.setString("cityId", cityId);
                throw new IllegalStateException("cityInfo missing");
            }
        }
        myMap.put(id, info);
        onInfoAdded.dispatch(info);
        dispatchEvent(new Event(Event.Companion.getModified()));
    }

    /**
     * The key is the stripped id, like put(). A missing mapping fails the assertion and fires no
     * signal; success fires onInfoRemoved but no modified event.
     */
    public void remove(LocationInfo info) {
        String stripId = LocationUtil.stripGn(info.getId());
        boolean success = myMap.remove(stripId) != null;
        Logger.logFormatted("LocationInfoCollection", "remove %s success %b", info.getId(), success);
        Utils.assertTrue(success, "No mapping found for " + info.getId());
        if (!success) return;
        onInfoRemoved.dispatch(info);
    }

    public synchronized LocationInfo get(String id) {
        if (id == null) return null;
        id = LocationUtil.stripGn(id);
        return myMap.get(id);
    }

    /**
     * Removes quietly and fires no signal or event.
     */
    public synchronized void remove(String id) {
        id = LocationUtil.stripGn(id);
        myMap.remove(id);
    }

    public synchronized static LocationInfoCollection geti() {
        if (ourInstance == null) {
            ourInstance = new LocationInfoCollection();
        }
        return ourInstance;
    }

    /**
     * Builds a new set of normalized ids; changes to it do not affect the map.
     */
    public synchronized Set<String> cloneCollectedIds() {
        HashSet<String> set = new HashSet<String>();
        for (String id : myMap.keySet()) {
            set.add(LocationUtil.normalizeId(id));
        }
        return set;
    }

    /**
     * Sends onChange with a null payload; put() and remove() do not call this themselves.
     */
    public void apply() {
        onChange.dispatch(null);
    }

    public synchronized static String getDefaultId() {
        return "5128581";
    }

    /**
     * Returns the live internal map rather than a copy, and the call is not synchronized.
     */
    public Map<String, LocationInfo> getMap() {
        return myMap;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // Prints the singleton's entries, one id and name per location, followed by that
        // location's indented dump.
        LocationInfoCollection collection = LocationInfoCollection.geti();
        Map<String, LocationInfo> map = collection.getMap();
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, LocationInfo> pair = (Map.Entry) it.next();
            String id = LocationUtil.normalizeId(pair.getKey());
            LocationInfo info = pair.getValue();
            buffer.append(id + ", " + info.getName() + "\n" + StringUtils.indent(info.toString()) + "\n\n");
        }
        return buffer.toString();
    }
}
