/*
 * Looks up nearby venues from a Foursquare venue-search URL on a background thread and decides
 * whether the device is at one of them. doInBackground builds the request from the stored
 * coordinates and leaves the raw reply in the static temp field. onPostExecute then parses that
 * reply with parseFoursquare, sorts the venues by score and turns the top two scores into a
 * confidence figure. Above confLimit, the top venue goes to the service's handleFoursquareResult
 * and is appended to the POI preference. Otherwise handleFoursquareResult2 is called and the point
 * is appended to NoPOI.
 */
package com.obdenor.fitnessmate2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Foursquare extends AsyncTask<View, Void, String> {
	final String CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	
	/**
	 * Written by doInBackground and read by onPostExecute; being static, it is one slot shared by
	 * every Foursquare instance.
	 */
	static String temp;
	ArrayList<FoursquareVenue> venuesList;
	
	private SensorListenerService activity = null;
	
	/**
	 * Venues with fewer check-ins than this are dropped by parseFoursquare.
	 */
	static final int checkinLimit = 500;
	/**
	 * Venues whose reported distance is not below this many meters are dropped by parseFoursquare.
	 */
	static final double distLimit = 70;
	/**
	 * Minimum confidence percentage for onPostExecute to accept the top venue.
	 */
	static final double confLimit = 45.0;
	/**
	 * Kept as strings because they go straight into the query URL and the service callbacks.
	 */
	String lat = "0";
	String lng = "0";
	String acc = "0";
	private long placeId;
	private Context context;
	
	/**
	 * With this constructor activity stays null, so onPostExecute makes no callbacks and writes no
	 * preferences.
	 */
	public Foursquare(Context context, Double lat, Double lng, Double acc, long tupleId) {
		this.lat = Double.toString(lat);
		this.lng = Double.toString(lng);
		this.acc = Double.toString(acc);
		this.placeId = tupleId;
		this.activity = null;
		this.context = context;
	}
	
	/**
	 * Same fields as the other constructor but with the arguments reordered; context must be a
	 * SensorListenerService or the cast throws ClassCastException.
	 */
	public Foursquare(Double lat, Double lng, Double acc, long tupleId, Context context) {
		this.lat = Double.toString(lat);
		this.lng = Double.toString(lng);
		this.acc = Double.toString(acc);
		this.placeId = tupleId;
		this.activity = (SensorListenerService) context;
		this.context = context;
	}
	
	@Override
	protected String doInBackground(View... urls) {
		// Queries a 100 m radius around lat,lng; makeCall yields null on a non-200 reply or any
		// exception, which onPostExecute treats as no result.
		temp = Foursquare.makeCall(Config.foursquareUrl +
				"client_id=" + CLIENT_ID + 
				"&client_secret=" + CLIENT_SECRET + 
				"&v=20130815" + 
				"&ll=" + lat + "," + lng +
				"&radius=100");
		
		return "";
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (temp != null) {
			venuesList = Foursquare.parseFoursquare(temp);

			List<String> listTitle = new ArrayList<String>();
	        // FoursquareVenue orders by descending score, so index 0 becomes the best candidate
	        // and index 1 the runner-up.
	        Collections.sort(venuesList);
	        
			for(int i=0; i<venuesList.size(); i++){
				listTitle.add(i,venuesList.get(i).getName() + "," + venuesList.get(i).getCategory() +
						":" + venuesList.get(i).getDist() + ":" + venuesList.get(i).getCheckin());
			}
			// An empty venue list keeps confidence at 0 and so takes the no-POI branch.
			double confidence = 0;
			if (venuesList.size() > 1) {
				double score0 = venuesList.get(0).getScore();
				double score1 = venuesList.get(1).getScore(); 
				// Relative margin of the best score over the runner-up: scores 20 and 5 give
				// 100*15/25 = 60, above confLimit, while 10 and 8 give about 11, below it.
				confidence = 100*(score0-score1)/(score0+score1);
			} else if (venuesList.size() == 1) {
				confidence = 100; 
			}

			if (confidence > confLimit) {
				SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(context);
				if (activity != null) {
					activity.handleFoursquareResult((int) placeId, 
						venuesList.get(0).getName() + "," + venuesList.get(0).getCategory(), lat, lng, acc);
					// Appends "lat,lng,name,category;" to the stored POI string, so entries build
					// up across calls.
					prefsPrivate.edit().putString("POI", 
							prefsPrivate.getString("POI", "") + lat + "," + lng + "," + venuesList.get(0).getName() +
							"," + venuesList.get(0).getCategory() + ";").apply();
				}
				System.out.println("Conf=" +  (int) confidence + "% acc=" + acc + "," + venuesList.get(0).getName());
			} else {
				SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(context);
				if (activity != null) {
					// Reports the point without a venue; the NoPOI string grows by "lat,lng;".
					activity.handleFoursquareResult2((int) placeId, lat, lng, acc);
					prefsPrivate.edit().putString("NoPOI", 
							prefsPrivate.getString("NoPOI", "") + lat + "," + lng + ";").apply();
				}
			}
		} else {
			if (activity != null) {
				activity.handleFoursquareResult2((int) placeId, lat, lng, acc);
			}
			System.out.println("temp is null");
		}
	}
	
	/**
	 * Performs a blocking HTTP GET and returns the trimmed body, or null on a non-200 status or
	 * any exception; on Android it has to run off the UI thread.
	 */
	public static String makeCall(String url) {
		
		// string buffers the url
		StringBuffer buffer_string = new StringBuffer(url);
		String replyString = "";
		
		// instanciate an HttpClient
		HttpClient httpclient = new DefaultHttpClient();
		// instanciate an HttpGet
		HttpGet httpget = new HttpGet(buffer_string.toString());
		
		try {
			HttpResponse response = httpclient.execute(httpget);
			
			// the response code is not a good one
			if ( response.getStatusLine().getStatusCode() != 200 ) {
				return null;
			}
			
			InputStream is = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is);
			// Starts with a capacity of 20 bytes and grows as the body is copied in byte by byte.
			ByteArrayBuffer baf = new ByteArrayBuffer(20);
			
			int current = 0;
			while ((current = bis.read()) != -1) {
				baf.append((byte)current);
			}
			
			/* Convert the Bytes read to a String. */
			replyString = new String(baf.toByteArray());
		} catch ( Exception e ) {
			return null;
		}
		
		// trim the whitespaces
		return replyString.trim();
	}
	
	/**
	 * Keeps only venues that have a name, a location distance under distLimit, an address field
	 * and at least checkinLimit check-ins. Any exception while parsing discards all venues
	 * gathered so far and returns an empty list.
	 */
	private static ArrayList<FoursquareVenue> parseFoursquare(String temp) {

		ArrayList<FoursquareVenue> al = new ArrayList<FoursquareVenue>();
		FoursquareVenue poi;
		
		try {
			
			JSONObject jso = new JSONObject(temp);
			
			if (!jso.has("response")) return al;
			if (!jso.getJSONObject("response").has("venues")) return al;
			
			JSONArray groups = jso.getJSONObject("response").getJSONArray("venues"); 


			for (int i = 0; i < groups.length(); i++) {
				poi = new FoursquareVenue();
				// Stays 0 when stats is absent, which makes the check-in filter below reject the
				// venue.
				int checkin = 0;
				if (groups.getJSONObject(i).has("name")) {
					poi.setName(groups.getJSONObject(i).getString("name"));
					if (groups.getJSONObject(i).has("stats")) {
						checkin = groups.getJSONObject(i).getJSONObject("stats").getInt("checkinsCount");
						poi.setStats(groups.getJSONObject(i).getJSONObject("stats").getInt("checkinsCount"),
								 groups.getJSONObject(i).getJSONObject("stats").getInt("usersCount"),
								 groups.getJSONObject(i).getJSONObject("stats").getInt("tipCount"));
					}
					if (groups.getJSONObject(i).has("location")) {
						double dist = groups.getJSONObject(i).getJSONObject("location").getDouble("distance");
						if (dist < distLimit) {
							poi.setId(groups.getJSONObject(i).getString("id"));
							poi.setLoc(groups.getJSONObject(i).getJSONObject("location").getDouble("lat"), 
									   groups.getJSONObject(i).getJSONObject("location").getDouble("lng"), 
									   dist);
						
							if (groups.getJSONObject(i).getJSONObject("location").has("address")) {
								// Get more information from the JSON response
								if (groups.getJSONObject(i).getJSONObject("location").has("city"))
									poi.setCity(groups.getJSONObject(i).getJSONObject("location").getString("city"));
								if (groups.getJSONObject(i).has("categories")) {
									// Category is the first category's name, set only when that
									// entry has an icon; otherwise the empty string from the
									// constructor remains.
									if ((groups.getJSONObject(i).getJSONArray("categories").length() > 0) &&
										(groups.getJSONObject(i).getJSONArray("categories").getJSONObject(0).has("icon")))
											poi.setCategory(groups.getJSONObject(i).getJSONArray("categories").getJSONObject(0).getString("name"));
								}

								
								if (checkin >= checkinLimit) { 
									al.add(poi);
								}
								
							}								
						}
					}
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			al = new ArrayList<FoursquareVenue>();
		}

		return al;
	}
}
