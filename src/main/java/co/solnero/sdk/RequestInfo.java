/*
 * Captures who made a request, when and from where, and converts that to and from an "="-separated
 * string used inside RecognitionResult's text form. Date and time are formatted in UTC, while zone
 * names the device's default time zone.
 */
package co.solnero.sdk;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

// Package protected data
class RequestInfo
{
    String name;
    String date;
    String time;
    String zone;
    Boolean hasLocation;
    double latitude;
    double longtitude;

    RequestInfo(String name, Location location)
    {
        this.name = name;
        Date now = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // Both formatters use UTC, so date and time describe the same instant on any device; the
        // zone field still reports the device's own zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        date = dateFormat.format(now);
        time = timeFormat.format(now);
        Calendar cal = Calendar.getInstance();
        zone = cal.getTimeZone().getDisplayName(Locale.US);
        // Coordinates are copied now, so later location updates do not change this request.
        if(location != null) {
            hasLocation = true;
            latitude = location.getLatitude();
            longtitude = location.getLongitude();
        } else {
            hasLocation = false;
        }
    }
    
    RequestInfo(String information)
    {
        StringTokenizer tok = new StringTokenizer(information, "=");
        name = tok.nextToken();
        date = tok.nextToken();
        time = tok.nextToken();
        zone = tok.nextToken();
        // Any token after zone means a location was written, and then both latitude and longitude
        // must follow.
        if(tok.hasMoreTokens()) {
            hasLocation = true;
            latitude = Double.parseDouble(tok.nextToken());
            longtitude = Double.parseDouble(tok.nextToken());
        } else {
            hasLocation = false;
        }
    }
    
    public String toString()
    {
        // Example: with a location the string has six tokens, name=date=time=zone=lat=lon; without
        // one only the first four are written, which the String constructor reads back as no
        // location.
        String information = name + "=" + date + "=" + time + "=" + zone;
        if(hasLocation)
            information += "=" + Double.toString(latitude) + "=" + Double.toString(longtitude);
        return information;
    }
}
