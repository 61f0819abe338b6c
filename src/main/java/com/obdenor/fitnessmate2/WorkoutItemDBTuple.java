/*
 * Holds one workout record (activity id, start time in Unix seconds, duration, repetition count,
 * calories, distance and a meta string) and turns its values into display strings. Each date
 * getter multiplies startTime by 1000 for java.util.Date and builds a new SimpleDateFormat per
 * call. Patterns without a locale use the default locale for day and am/pm names, while the
 * time-only patterns fix Locale.US. Score getters choose distance or count through
 * Config.FITNESS_SCORE, so fitnessID must index that array.
 */
package com.obdenor.fitnessmate2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class WorkoutItemDBTuple {

    private long id; // primary key
    private int fitnessID; // fitness activity
    private long startTime; // when this workout was generated
    /**
     * Added to startTime in getEndTime and passed to the durationSec2Str helpers, so it shares
     * startTime's unit of seconds.
     */
    private long duration; // current duration of workout
    private int count; // num of reps

    private float calorie;
    private float distance;

    private String meta;

    public void setCalorie(float calorie) {
        this.calorie = calorie;
    }

    public float getCalorie() {
        return calorie;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setFitnessID(int fitnessID) {
        this.fitnessID = fitnessID;
    }

    /**
     * Returns the int id widened to long.
     */
    public long getFitnessID() {
        return fitnessID;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getMeta() {
        return meta;
    }

    public long getEndTime() {
        return (startTime + duration);
    }

    public String getCountString() {
        return Integer.toString(count) + " reps";
    }

    public String getStartDateString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy (EEE)");
        return dateFormat.format(new Date(startTime * 1000));
    }

    public String getStartTimeString2() {

        // Seconds-level 12-hour time with no am/pm marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss",
                Locale.US);
        return  dateFormat.format(
                new Date(startTime * 1000)).toLowerCase();
    }

    public String getStartDateSqlite() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date(startTime * 1000));
    }

    public String getStartDateStringShort() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d (EEE)");
        return dateFormat.format(new Date(startTime * 1000));
    }

    public String getStartDateStringShortAndTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "M/d (EEE);h:mma");
        return dateFormat.format(new Date(startTime * 1000));
    }

    /**
     * Same shape as the previous getter, but the time part uses Locale.US so the marker is always
     * AM/PM while the day name follows the default locale.
     */
    public String getStartDateStringShortAndTimeHR() {
        SimpleDateFormat dateFormatD = new SimpleDateFormat(
                "M/d (EEE);");

        SimpleDateFormat dateFormatS = new SimpleDateFormat(
                "h:mma", Locale.US);
        String str = dateFormatD.format(new Date(startTime * 1000));
        str += dateFormatS.format(new Date(startTime * 1000));

        return str;
    }

    public String getStartDateStringShortAndTimeLong() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "M/d (EEE);H:mm");
        return dateFormat.format(new Date(startTime * 1000));
    }

    public String getStartTimeString() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mma",
                Locale.US);
        // Lowercased, e.g. 7:05 PM comes out as '7:05pm'.
        return dateFormat.format(
                new Date(startTime * 1000)).toLowerCase();
    }

    public String getStartTimeLongString() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm",
                Locale.US);
        return dateFormat.format(
                new Date(startTime * 1000));
    }

    public String getStartTimeStringItalic() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mma",
                Locale.US);
        String startTime2 = dateFormat
                .format(new Date(startTime * 1000)).toLowerCase();
        return startTime2.substring(0, startTime2.length() - 2)
                + startTime2.substring(startTime2.length() - 2,
                startTime2.length());

    }

    public String getDurationWithoutUnitString() {
        return Utility.durationSec2Str31(duration);

    }

    public String getCalorieString() {
        // Below 10 one decimal, otherwise whole: 7.44 gives '7.4' and 12.6 gives '13'; the decimal
        // mark follows the default locale, unlike getDistanceString.
        if (calorie < 10)
            return String.format("%.1f", calorie);
        else {
            return String.format("%.0f", calorie);
        }
    }

    public String getScoreString() {
        // for non-distance-based fitness, count is displayed
        if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")) {
            return String.format("%.1f", Config.DistK(distance));
        } else {
            return String.format("%d", count);
        }
    }

    public String getDurationString() {
        String s = Utility.durationSec2Str32(duration);
        return s + " min";
    }

    public String getDurationStringHour() {
        return Utility.durationSec2Str33(duration);

    }

    /**
     * Distance unit handling is done in this function
     */
    public String getDistanceString() {
        // The 10 threshold is tested on the converted value, and Locale.US keeps the decimal mark
        // as '.'.
        if (Config.DistK(distance) < 10) {
            return String.format(Locale.US, "%.1f",
                    Config.DistK(distance));
        } else {
            return String.format(Locale.US, "%.0f",
                    Config.DistK(distance));
        }
    }

    public String getCalorieWithUnitString() {
        // Always whole calories here, whatever the size, e.g. 7.44 gives '7 cal'.
        return String.format("%.0f", calorie) + " cal";
    }

    public String getScoreStringWithUnit() {
        // for non-distance-based fitness, count is displayed
        if (Config.FITNESS_SCORE[fitnessID].equalsIgnoreCase("DIST")) {
            return String.format("%.1f", Config.DistK(distance)) + " "
                    + Config.getDistUnit();
        } else {
            return String.format("%d", count) + " reps";
        }
    }

}
