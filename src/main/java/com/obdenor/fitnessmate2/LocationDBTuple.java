/*
 * Holds one Location table row in memory through plain getters and setters, and formats its start
 * time as dates or clock times through SimpleDateFormat.
 */
package com.obdenor.fitnessmate2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LocationDBTuple {
    private long id;
    /**
     * Seconds since the epoch; each formatter multiplies by 1000 to get the milliseconds Date
     * expects.
     */
    private long startTime;
    private float lat, lng, alt, acc, step;
    
    public void setId(long id){
        this.id = id;
    }
    
    public long getId(){
        return id;
    }
       
    public void setStartTime(long startTime){
        this.startTime = startTime;
    }
    
    public long getStartTime(){
        return startTime;
    }
    
    public void setLat(float value){
        this.lat = value;
    }
    
    public float getLat(){
        return this.lat;
    }
    
    public void setLng(float value){
        this.lng = value;
    }
    
    public float getLng(){
        return this.lng;
    }

    public void setAlt(float value){
        this.alt = value;
    }

    public float getAlt(){
        return this.alt;
    }
    
    public void setAcc(float value){
        this.acc = value;
    }
    
    public float getAcc(){
        return this.acc;
    }
    
    public void setStep(float value){
        this.step = value;
    }
    
    public float getStep(){
        return this.step;
    }
    
    
    public String getStartDateString(){
        // Patterns without a Locale take month and day names from the device default locale.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yy (EEE)");
        
        return format.format(new Date(startTime * 1000));
    }
    
    /**
     * Year-month-day with zero padding, the form SQLite date functions compare as text.
     */
    public String getStartDateSqlite(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        
        return format.format(new Date(startTime * 1000));
    }
    
    public String getStartDateStringShort(){
        SimpleDateFormat format = new SimpleDateFormat("M/d (EEE)");
        
        return format.format(new Date(startTime * 1000));
    }
    
    public String getStartTimeString2(){
        // Zero-padded hour with an upper-case marker in US English, such as 07:05PM.
        SimpleDateFormat format = new SimpleDateFormat("hh:mma", Locale.US);
        
        return format.format(new Date(startTime * 1000));
    }
    
    public String getStartTimeString(){
        SimpleDateFormat format = new SimpleDateFormat("h:mma", Locale.US);
        
        // Unpadded hour and a lower-case am or pm, such as 7:05pm.
        return format.format(new Date(startTime * 1000)).toLowerCase();
    }   
    
    public String getStartTimeStringItalic(){
        SimpleDateFormat format = new SimpleDateFormat("h:mma");
        
        // Uses the default locale's marker; the result is the lower-cased time with the last two
        // characters split off and rejoined in place.
        String startTimeStr = format.format(new Date(startTime * 1000)).toLowerCase();
        return startTimeStr.substring(0, (startTimeStr.length()-2)) 
                + startTimeStr.substring(startTimeStr.length()-2, startTimeStr.length());
    }
      
}
