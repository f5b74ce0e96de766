/*
 * Turns Foreca time series into the ordered list of moments shown on the radar timeline. Each
 * builder takes the entry at the series' currentIndex as the moment flagged isNow and prepends
 * past moments by walking backwards. It then appends future moments in one or more forward passes,
 * each capped by a total list size and filtered by minute, seconds and spacing. Radar types read
 * from Capabilities also borrow future moments from the 15-minute precipitation series and tag
 * them with that type. Types not handled yield null.
 */
package yo.radar.tile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;
import yo.radar.foreca.model.Capabilities;
import yo.radar.foreca.model.ForecastEntry;
import yo.radar.foreca.model.TimeSeries;
import yo.radar.log.LogConfig;
import yo.radar.log.RadarLog;

public class TimeMomentPicker {
   private static final String TAG = LogConfig.TAG_PREFIX + "::TimeMomentPicker";

   /**
    * The four radar types use buildRadarMoments, and the two precipitation types pass their own
    * entry's series to pickMomentsFromSeries. Any other type returns null.
    */
   public static List<TimeMoment> pickMomentsFromCapabilities(ForecaType type, Capabilities caps) {
      switch (type) {
         case FORECA_NA_RADAR:
         case FORECA_EU_RADAR:
         case FORECA_AUSTRALIA_RADAR:
         case FORECA_JAPAN_RADAR: return buildRadarMoments(type, caps);
         case FORECA_PRECIP_FORECAST:
         case FORECA_PRECIP_FORECAST_15MIN:
            // caps must hold an entry for this type's id.
            ForecastEntry entry = caps.getEntry(type.getId());
            return pickMomentsFromSeries(type, entry.series);
      }
      return null;
   }

   /**
    * Builds at most 31 moments: up to 6 past, now, up to 12 on-the-hour precipitation moments
    * while that series stays dense, then sparser ones.
    */
   private static List<TimeMoment> buildRadarMoments(ForecaType type, Capabilities caps) {
      // past radar moments followed by moments of the 15-minute precipitation forecast
      List<TimeMoment> moments = new ArrayList<>();

      ForecastEntry entryMain = caps.getEntry(type.getId());
      List<String> times = entryMain.series.times;
      String dateString = times.get(entryMain.series.currentIndex);
      Date date = TimeSeries.parseDate(dateString);
      TimeMoment moment = new TimeMoment(date.getTime());
      moment.type = type;
      moment.isNow = true;
      moments.add(moment);

      // go back from current position and get date for every :00 or :30 time of hour, skip until we reach start date
      int count = 7;
      // Past moments are inserted at index 0, so the list stays in ascending time and its last
      // element remains the now moment, which the forward pass starts from. Example: with now at
      // 12:15 and past entries 12:10, 12:00, 11:45 and 11:30, only 12:00 and 11:30 are taken.
      for (int i = entryMain.series.currentIndex - 1; i >= 0; i--) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0 || TimeUtils.getMinutes(dateItem.getTime()) == 30;
         if (!multipleOf30) continue;
         // An entry with a nonzero seconds field is skipped even when it falls on :00 or :30.
         if (TimeUtils.getSeconds(dateItem.getTime()) != 0) continue;
         TimeMoment momentItem = new TimeMoment(dateItem.getTime());
         momentItem.type = type;
         moments.add(0, momentItem);
      }

      // go forth in the precipitation series and get date for every :00 time of hour while entries are at most 15 minutes apart
      ForecastEntry entryPrecip = caps.getEntry(ForecaType.FORECA_PRECIP_FORECAST_15MIN.getId());
      List<String> timesPrecip = entryPrecip.series.times;
      // Remembers the last precipitation index processed, so the final pass resumes there; if the
      // loop never runs it stays at currentIndex + 1.
      int position = entryPrecip.series.currentIndex + 1;
      long prevTimestamp = moments.get(moments.size() - 1).getTimestamp();
      for (int i = entryPrecip.series.currentIndex + 1; i < timesPrecip.size(); i++) {
         if (moments.size() >= 19) break;
         String dateStringItem = timesPrecip.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         // Minutes are truncated, so a 15 min 59 s gap passes and a 16-minute gap stops the pass.
         // Example: with now at 12:05 and precipitation entries at 12:15, 12:30, 12:45 and 13:00,
         // each is within 15 minutes of the one before, so the pass continues and only 13:00 is
         // added.
         if (TimeUnit.MILLISECONDS.toMinutes(dateItem.getTime() - prevTimestamp) > 15) break;
         if (TimeUtils.getMinutes(dateItem.getTime()) == 0) {
            TimeMoment momentItem = new TimeMoment(dateItem.getTime());
            momentItem.type = ForecaType.FORECA_PRECIP_FORECAST_15MIN;
            moments.add(momentItem);
         }
         prevTimestamp = dateItem.getTime();
         position = i;
      }

      // go forth and get date for every :00 time of hour at least 2 hours after the last moment, up to 24 hours after now
      count = 31;
      // Resumes where the pass above stopped. If that entry was processed there, it is either not
      // on the hour or is the last moment itself, so it cannot be added twice.
      for (int i = position; i < timesPrecip.size(); i++) {
         if (moments.size() >= count) break;
         long dt = moments.get(moments.size() - 1).getTimestamp() - moment.getTimestamp();
         // Measured from the now moment to the last added moment in truncated hours, so the pass
         // ends only once that span reaches 25 hours.
         if (TimeUnit.MILLISECONDS.toHours(dt) > 24) break;
         String dateStringItem = timesPrecip.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0;
         if (multipleOf30) {
            TimeMoment last = moments.get(moments.size() - 1);
            // Whole hours are truncated: after a last moment at 13:00, 14:00 gives 1 and is
            // skipped, while 15:00 gives 2 and is added.
            boolean hourPassed = TimeUnit.MILLISECONDS.toHours(dateItem.getTime() - last.getTimestamp()) >= 2;
            if (hourPassed) {
               TimeMoment momentItem = new TimeMoment(dateItem.getTime());
               momentItem.type = ForecaType.FORECA_PRECIP_FORECAST_15MIN;
               moments.add(momentItem);
            }
         }
      }
      return moments;
   }

   /**
    * FORECA_PRECIP_FORECAST, and any type not listed, falls through to buildDefaultMoments.
    */
   public static List<TimeMoment> pickMomentsFromSeries(ForecaType type, TimeSeries series) {
      switch (type) {
         case FORECA_JAPAN_RADAR: return buildJapanMoments(type, series);
         case FORECA_PRECIP_FORECAST_15MIN: return buildPrecipMoments(type, series);
         case FORECA_NA_RADAR:
         case FORECA_EU_RADAR:
         case FORECA_AUSTRALIA_RADAR: return buildRadarMomentsFromSeries(type, series);
         default: return buildDefaultMoments(type, series);
      }
   }

   /**
    * Builds up to 6 past moments, now, and up to 3 near-future half-hour steps, then sparser
    * hourly moments up to a total of 17.
    */
   private static List<TimeMoment> buildRadarMomentsFromSeries(ForecaType type, TimeSeries series) {
      List<TimeMoment> moments = new ArrayList<>();

      List<String> times = series.times;
      int position = series.currentIndex;
      String dateString = times.get(position);
      Date date = TimeSeries.parseDate(dateString);
      TimeMoment moment = new TimeMoment(date.getTime());
      moment.type = type;
      moment.isNow = true;
      moments.add(moment);

      // go back from current position and get date for every :00 or :30 time of hour, skip until we reach start date
      int count = 7;
      for (int i = position - 1; i >= 0; i--) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0 || TimeUtils.getMinutes(dateItem.getTime()) == 30;
         if (!multipleOf30) continue;
         if (TimeUtils.getSeconds(dateItem.getTime()) != 0) continue;
         TimeMoment momentItem = new TimeMoment(dateItem.getTime());
         momentItem.type = type;
         moments.add(0, momentItem);
      }

      // go forth from current position and get date for every :00 or :30 time of hour, at most 30 minutes after the last moment
      count = 10;
      // Each candidate is compared with the most recent moment added, so the run grows only in
      // steps of 30 minutes or less; when times ascend, entries after a wider gap are farther
      // still and nothing more is added.
      for (int i = position + 1; i < times.size(); i++) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0 || TimeUtils.getMinutes(dateItem.getTime()) == 30;
         TimeMoment last = moments.get(moments.size() - 1);
         boolean sequential = TimeUnit.MILLISECONDS.toMinutes(dateItem.getTime() - last.getTimestamp()) <= 30;
         if (sequential && multipleOf30 && TimeUtils.getSeconds(dateItem.getTime()) == 0) {
            TimeMoment momentItem = new TimeMoment(dateItem.getTime());
            momentItem.type = type;
            moments.add(momentItem);
         }
      }

      // go forth and get date for every :00 time of hour more than an hour after the last moment
      count = 17;
      // Starts four entries past now. "More than an hour" is measured in truncated hours, so it
      // means at least two hours. Example: after a last moment at 12:30, 14:00 gives 1 and is
      // skipped, and 15:00 gives 2 and is added.
      for (int i = position + 4; i < times.size(); i++) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0;
         TimeMoment last = moments.get(moments.size() - 1);
         boolean hourPassed = TimeUnit.MILLISECONDS.toHours(dateItem.getTime() - last.getTimestamp()) > 1;
         if (multipleOf30 && hourPassed && TimeUtils.getSeconds(dateItem.getTime()) == 0) {
            TimeMoment momentItem = new TimeMoment(dateItem.getTime());
            momentItem.type = type;
            moments.add(momentItem);
         }
      }
      return moments;
   }

   /**
    * Runs the same first two passes as buildRadarMomentsFromSeries without the sparse hourly tail,
    * so it returns at most 10 moments.
    */
   private static List<TimeMoment> buildJapanMoments(ForecaType type, TimeSeries series) {
      List<TimeMoment> moments = new ArrayList<>();

      List<String> times = series.times;
      int position = series.currentIndex;
      String dateString = times.get(position);
      Date date = TimeSeries.parseDate(dateString);
      TimeMoment moment = new TimeMoment(date.getTime());
      moment.type = type;
      moment.isNow = true;
      moments.add(moment);

      // go back from current position and get date for every :00 or :30 time of hour, skip until we reach start date
      int count = 7;
      for (int i = position - 1; i >= 0; i--) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0 || TimeUtils.getMinutes(dateItem.getTime()) == 30;
         if (!multipleOf30) continue;
         if (TimeUtils.getSeconds(dateItem.getTime()) != 0) continue;
         TimeMoment momentItem = new TimeMoment(dateItem.getTime());
         momentItem.type = type;
         moments.add(0, momentItem);
      }

      // go forth from current position and get date for every :00 or :30 time of hour, at most 30 minutes after the last moment
      count = 10;
      for (int i = position + 1; i < times.size(); i++) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0 || TimeUtils.getMinutes(dateItem.getTime()) == 30;
         TimeMoment last = moments.get(moments.size() - 1);
         boolean sequential = TimeUnit.MILLISECONDS.toMinutes(dateItem.getTime() - last.getTimestamp()) <= 30;
         if (sequential && multipleOf30 && TimeUtils.getSeconds(dateItem.getTime()) == 0) {
            TimeMoment momentItem = new TimeMoment(dateItem.getTime());
            momentItem.type = type;
            moments.add(momentItem);
         }
      }
      return moments;
   }

   /**
    * Takes a contiguous index window around now with no minute filter, from position - back,
    * clamped to 0, to position + end, clamped to the last index. Example: position 1 in 10
    * entries, with back 2 and end 4, gives start 0 and stop 5: six moments, with index 1 flagged
    * isNow.
    */
   private static List<TimeMoment> buildDefaultMoments(ForecaType type, TimeSeries series) {
      List<TimeMoment> moments = new ArrayList<>();

      int position = series.currentIndex;
      int back = 2;
      int start = Math.max(position - back, 0);
      int end = 4;
      // Widens the window to 6 entries on each side for the radar types.
      if (type == ForecaType.FORECA_EU_RADAR || type == ForecaType.FORECA_NA_RADAR
            || type == ForecaType.FORECA_AUSTRALIA_RADAR || type == ForecaType.FORECA_JAPAN_RADAR) {
         back = 6;
         end = back;
         start = Math.max(position - back, 0);
      }

      if (start == position && position > 0) start = position - 1;

      int last = position + end;
      int stop = Math.min(last, series.times.size() - 1);

      if (start < 0) {
         // no dates in past available, increment end
         while (start < 0) {
            end >>= 1;
            start = position - end;
         }
         stop = Math.min(last + (position - start), series.times.size() - 1);
      }

      for (int i = start; i <= stop; i++) {
         Date date = series.getDate(i);
         Utils.assertNotNull(date, "date null for " + series.times.get(i));

         // One unparseable entry discards the whole list, and null is returned.
         if (date == null) {
            RadarLog.error(TAG, "onCapabilitiesLoaded: imageData date null for %s, position=%d", date, i);
            return null;
         }
         TimeMoment moment = new TimeMoment(date.getTime());
         moment.type = type;
         if (i == position) moment.isNow = true;
         moments.add(moment);
      }
      return moments;
   }

   /**
    * Builds at most one past on-the-hour moment, now, up to 11 on-the-hour moments ahead, then
    * 3-hour steps while the list holds fewer than 17.
    */
   private static List<TimeMoment> buildPrecipMoments(ForecaType type, TimeSeries series) {
      List<TimeMoment> moments = new ArrayList<>();

      List<String> times = series.times;
      int position = series.currentIndex;
      String dateString = times.get(position);
      Date date = TimeSeries.parseDate(dateString);
      TimeMoment moment = new TimeMoment(date.getTime());
      moment.type = type;
      moment.isNow = true;
      moments.add(moment);

      // go back from current position and get date for every :00 time of hour, skip until we reach start date
      int count = 2;
      // Starts at position itself; the strict before-now check rejects it and any entry with an
      // equal time, and the cap of 2 allows a single past moment.
      for (int i = position; i >= 0; i--) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         if (dateItem.getTime() >= moment.getTimestamp()) continue;
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0;
         if (!multipleOf30) continue;
         if (TimeUtils.getSeconds(dateItem.getTime()) != 0) continue;
         TimeMoment momentItem = new TimeMoment(dateItem.getTime());
         momentItem.type = type;
         moments.add(0, momentItem);
      }

      // go forth from current position and get date for every :00 time of hour while entries are at most an hour apart
      count = 13;
      long prevTimestamp = moment.getTimestamp();
      // prevTimestamp tracks the previous series entry rather than the last moment added, and a
      // wide gap skips only that entry instead of ending the loop. The hour test is truncated, so
      // gaps under two hours pass. position ends on the last index added, where the next pass
      // resumes.
      for (int i = position; i < times.size(); i++) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0;
         boolean hourPassed = TimeUnit.MILLISECONDS.toHours(dateItem.getTime() - prevTimestamp) <= 1;
         if (dateItem.getTime() > moment.getTimestamp() && hourPassed && multipleOf30 && TimeUtils.getSeconds(dateItem.getTime()) == 0) {
            TimeMoment momentItem = new TimeMoment(dateItem.getTime());
            momentItem.type = type;
            moments.add(momentItem);
            position = i;
         }
         prevTimestamp = dateItem.getTime();
      }

      // go forth and get date for every :00 time of hour in 3 hour steps; on a larger gap the previous :00 date is added too
      count = 17;
      // dt is the time of the last moment kept, and prevRealTimestamp is the previous on-the-hour
      // entry seen.
      long dt = moments.get(moments.size() - 1).getTimestamp();
      long prevRealTimestamp = dt;
      for (int i = position; i < times.size(); i++) {
         if (moments.size() >= count) break;
         String dateStringItem = times.get(i);
         Date dateItem = TimeSeries.parseDate(dateStringItem);
         boolean multipleOf30 = TimeUtils.getMinutes(dateItem.getTime()) == 0;
         if (multipleOf30) {
            long spread = TimeUnit.MILLISECONDS.toHours(dateItem.getTime() - dt);
            // A spread of exactly 3 truncated hours, from 3 h up to 3 h 59 min, adds the entry.
            // Example: with dt at 12:00 and hourly entries, 13:00 and 14:00 give 1 and 2, and
            // 15:00 gives 3 and is added.
            if (spread == 3) {
               TimeMoment momentItem = new TimeMoment(dateItem.getTime());
               momentItem.type = type;
               moments.add(momentItem);
               dt = dateItem.getTime();
            } else if (spread > 3) {
               TimeMoment momentItem = new TimeMoment(prevRealTimestamp);
               momentItem.type = type;
               if (prevRealTimestamp > dt) moments.add(momentItem);
               TimeMoment momentItem2 = new TimeMoment(dateItem.getTime());
               momentItem2.type = type;
               moments.add(momentItem2);
               dt = dateItem.getTime();
            }
            prevRealTimestamp = dateItem.getTime();
         }
      }
      return moments;
   }
}
