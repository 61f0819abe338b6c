/*
 * Reverse-geocodes one Location to a single address line on a background thread and hands it to
 * the SensorListenerService that created the task. The Location's altitude carries the caller's
 * tuple id, which goes back to handleGetAddressResult together with the address and the original
 * Location. Every failure, including finding no address, sets errorString, and onPostExecute then
 * makes no callback.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressAsyncTask extends AsyncTask<Location, Void, String> {

	private Context context;
	private SensorListenerService activity;
	private String errorString = null;
	private int tupleID;
	private Location location; 
	public GetAddressAsyncTask(Context context) {
		this.context = context;
		// The context must be a SensorListenerService, or the cast throws ClassCastException.
		this.activity = (SensorListenerService) context;
	}
	
	@Override
	protected String doInBackground(Location... params) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;
		// Only the first Location passed to execute is used; the altitude is truncated to an int
		// to form the id.
		this.location = params[0];
		
		// the altitude field carries the tuple id
		this.tupleID = (int) location.getAltitude();
		
		
		try {
			// Asks for at most one result.
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException ioException){ //network or I/O failure
			ioException.printStackTrace();
			errorString = "Internet is not connected!!";
			return errorString;
		} catch (IllegalArgumentException illegalArgumentException){ //if location is invalid
			illegalArgumentException.printStackTrace();
			errorString = "Illegal arguments " + Double.toString(location.getLatitude()) + " , " + 
					Double.toString(location.getLongitude()) + " passed to address service";
			return errorString;
		}
		
		String address = "";
		
        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            // Setting errorString here also suppresses the callback, even though this text is what
            // doInBackground returns.
            errorString = "No address found";
            address = errorString; 
        } else {
            Address tempAddress = addresses.get(0);
            
            if (tempAddress.getMaxAddressLineIndex() == 1) {
            	address = tempAddress.getAddressLine(0);
            } else if (tempAddress.getMaxAddressLineIndex() == 3) {
            	address = tempAddress.getAddressLine(1);
            } else address = tempAddress.getAddressLine(0);
            
            // In the Korean default locale, the line choice is redone when the country matches the
            // literal below; for every other country, the admin area and country names are cut out
            // of the line instead.
            if (Locale.getDefault().equals(Locale.KOREA)) {
            	String country = tempAddress.getCountryName();

            	if (country != null && country.equalsIgnoreCase("미국")) {
            		if (tempAddress.getMaxAddressLineIndex() == 1) {
            			address = tempAddress.getAddressLine(0);
            		} else if (tempAddress.getMaxAddressLineIndex() == 3) {
            			address = tempAddress.getAddressLine(2);
            		} else address = tempAddress.getAddressLine(1);
            	} else {
                	String state = tempAddress.getAdminArea();
                	if (state != null)
                		address = address.replaceAll(state, "");
                	if (country != null)
                		address = address.replaceAll(country, "");
                }
            }
        }
		
		return address;
	}

	@Override
	protected void onPostExecute(String address) {
		if (errorString == null) { //if there is no error
			activity.handleGetAddressResult(tupleID, address, location);
		}
	}

}
