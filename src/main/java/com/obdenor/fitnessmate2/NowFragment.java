/*
 * Shows live workout figures on one screen: text readouts for time, distance, calories, count and
 * pace, a line graph of smoothed speed, and a map tracing a walking route. Callers push values
 * through updateUI, which stores them, appends a graph point and redraws only while
 * Config.isActivityOn is set, and through updateMap, which keeps its own running totals for
 * walking fixes. Both paths write the same travel fields, and KPITextView renders whatever they
 * last hold. onCreateView must run before any update, since it binds the views, creates the
 * polyline and calls initUI, which clears the totals and the graph.
 */
package com.obdenor.fitnessmate2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.echo.holographlibrary.Line;
import com.echo.holographlibrary.LineGraph;
import com.echo.holographlibrary.LinePoint;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class NowFragment extends Fragment {
	private View rootView;
	private TextView time, dist, distUnit,calories, count, pace, paceUnit, fitness;
	private ImageView fitnessImg; 
	private NumberFormat formatter1;
	private NumberFormat formatter2;

	private LineGraph lineGraph;
	private Line dataLine;
	private LinePoint p;
	/**
	 * Count of graph points added since initUI; it is also the X value of the newest point and
	 * decides whether the average is seeded or blended.
	 */
	private int numPoints;
	/**
	 * Largest raw speed seen since initUI; the graph's Y range is 1.5 times it.
	 */
	private float maxValue;
	/**
	 * Font scale for the graph, computed once in onCreateView.
	 */
	private float scaledSize;
	
	private List<LatLng> latlngList;
	private GoogleMap gmap;
	private Polyline polyline;
	private Marker start,stop;
	/**
	 * Walking flag from the previous updateMap call, used to spot the moment walking begins.
	 */
	private boolean isWalkPrev = false;
	private int fitnessID;
	private float travelDist;
	private long travelTime;
	private float travelCalorie;
	private int travelCount;
	private float travelPace;
	private float travelSpeed;
	/**
	 * Smoothed speed that is plotted on the graph.
	 */
	private float travelSpeedAvg;
	private float pitchValue;

	/**
	 * Redraws the graph and readouts from the stored values without changing them; updateUI skips
	 * this drawing while Config.isActivityOn is false.
	 */
	public void refreshUI() {
		lineGraph.update();
		KPITextView();
	}

	/**
	 * Each figure replaces the stored one rather than adding to it, and one graph point is
	 * appended per call.
	 */
	public void updateUI(int	fitnessIDIn, float travelSpeedIn, float travelDistIn, int travelCountIn, 
			long travelTimeIn, float travelCalorieIn, float travelPaceIn, float pitchValueIn) {

		fitnessID 		= fitnessIDIn;
		travelSpeed 	= travelSpeedIn;
		travelDist 		= travelDistIn;
		travelCount 	= travelCountIn;
		travelTime 		= travelTimeIn;
		travelCalorie 	= travelCalorieIn;
		travelPace 		= travelPaceIn;
		pitchValue 		= pitchValueIn;

		numPoints++;

		// The first point after initUI takes the raw speed; later points blend half old average
		// and half new, so speeds 4 then 6 plot 4 then 5.
		if (numPoints==1)
			travelSpeedAvg 	= travelSpeed;
		else 			
			travelSpeedAvg 	= 0.5f*travelSpeedAvg+0.5f*travelSpeed;
 
		p = new LinePoint();
		p.setX(numPoints);
		p.setY(travelSpeedAvg);	
		dataLine.addPoint(p);		
		dataLine.setShowingLast(true);
		dataLine.setShowingMax(true);

		// The range follows the raw speed peak, not the average, and only grows: a speed of 10
		// sets the axis to 0..15, and a later 8 leaves it there.
		if (travelSpeed > maxValue) {
			maxValue = travelSpeed;
			lineGraph.setRangeY(0, 1.5f*maxValue);
		}		 

		lineGraph.setLineToFill(0);
		lineGraph.setTitle("Speed Graph (" +Config.getSpeedUnit(fitnessID) + ")" );

		// While Config.isActivityOn is false the data still accumulates but nothing is redrawn.
		if (Config.isActivityOn)
		{
			lineGraph.update();	
			KPITextView(); // refresh
		}
	}

	/**
	 * scaledSize is derived first because initUI passes it to the graph; a myFontSize of 80 px
	 * gives 2.0.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 40 = maxFontSize
		scaledSize = 1.f * getResources().getDimensionPixelSize(R.dimen.myFontSize)/40;

		rootView = inflater.inflate(R.layout.fragment_now,	container, false);

		formatter2 = new DecimalFormat("#0.00");	// 2 Digits	
		formatter1 = new DecimalFormat("#0.0"); 	// 1 Digit		
		// Views must be bound before initUI, which writes to them straight away.
		time 	 	= (TextView) rootView.findViewById(R.id.TextView03);	
		dist 	 	= (TextView) rootView.findViewById(R.id.textView6);	
		distUnit 	= (TextView) rootView.findViewById(R.id.textView006);	
		calories 	= (TextView) rootView.findViewById(R.id.TextView02);
		count 	    = (TextView) rootView.findViewById(R.id.TextView021);
		pace 		= (TextView) rootView.findViewById(R.id.TextView04);
		paceUnit 	= (TextView) rootView.findViewById(R.id.TextView004);
		fitness 	= (TextView) rootView.findViewById(R.id.textView5);		
		fitnessImg  = (ImageView) rootView.findViewById(R.id.imageView1);
		lineGraph   = (LineGraph) rootView.findViewById(R.id.graph);
		
		// Starts with fitness ID 20, which also makes KPITextView show the distance in black even
		// at zero.
		initUI(20); // intialize the KPI and DataLine

		latlngList = new ArrayList<LatLng>(); // latlng List	
		MapsInitializer.initialize(getActivity());
		gmap = ((MapView) rootView.findViewById(R.id.map)).getMap();
		// A single polyline is created here and later handed the whole point list on each walking
		// update.
		polyline = gmap.addPolyline(new PolylineOptions());

		return rootView;
	}

	// Update Map Show Walking's Trip
	public void updateMap(long fixTime,double lat,double lng, boolean isWalk, float distDiff, long timeDiff,float calorie, int count)
	{
		LatLng input = new LatLng(lat,lng);

		// reset start, stop points but keep adding travel spots
		if (isWalk && !isWalkPrev) {

			// Walking just began: drop the old path and markers, then seed the totals from this
			// fix's own differences instead of adding them to earlier ones.
			latlngList.clear();
			if (start!=null) start.remove();
			if (stop!=null)  stop.remove();

			fitnessID		= 7; // refresh with previous data for walking
			// Integer division drops the milliseconds, so a timeDiff of 1500 gives 1 second.
			travelTime 		= timeDiff/1000; 
			travelDist 		= distDiff;
			travelCalorie 	= calorie;
			travelCount 	= count;
			travelPace 		= 0;
			pitchValue 		= 1;

			// Readouts and units are only touched while Config.isActivityOn is set; the values are
			// kept either way.
			if (Config.isActivityOn) {
				KPITextView();
				fitness.setText(Config.FITNESS_NAME[fitnessID]);
				fitnessImg.setImageResource(Config.FITNESS_IMG[fitnessID]);	
				UnitChange();
			}

			start = gmap.addMarker(new MarkerOptions().position(input)
					.title("START:" + Utility.getStartTimeString2(fixTime/1000)));
			start.showInfoWindow();							
			// Zooms to level 15 on the start point; later fixes refit the camera to the whole
			// path.
			gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(input, 15.0f));


		}

		// add points	
		if (isWalk) 
			latlngList.add(input);

		// keep updating previous markers and new points
		if (isWalk && latlngList.size() > 1) {
			// Runs from the second walking point on, so the first fix's differences are counted
			// once, by the seeding above, and each later fix adds its own. Time goes back to
			// milliseconds for Config.paceNoUnit.
			travelTime  	+= timeDiff/1000; 
			travelDist 		+= distDiff;
			travelCalorie  	+= calorie;
			travelCount 	+= count;
			travelPace = Config.paceNoUnit(7,travelDist,travelCount,travelTime*1000);

			if (Config.isActivityOn)
				KPITextView();
			// Only one STOP marker exists at a time; it moves to the newest fix.
			if (stop!=null)
				stop.remove();

			stop  = gmap.addMarker(new MarkerOptions().position(input)
					.title("STOP:" + Utility.getStartTimeString2(fixTime/1000)));
			stop.showInfoWindow();		
			polyline.setPoints(latlngList);		

			LatLngBounds.Builder builder  = new LatLngBounds.Builder();
			for (LatLng m : latlngList) 
				builder.include(m);

			LatLngBounds bounds = builder.build();
			// Fits every point of the path with 200 pixels of padding around the bounds.
			gmap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,200));

		}

		// Remembered so the next call can tell a fresh start from a continuing walk; a non-walking
		// call makes the next walking one start over.
		isWalkPrev = isWalk;
	}

	/**
	 * Resets totals, labels and the graph for the given fitness ID, so the next updateUI call
	 * starts a new average and a new Y range. Needs the views bound in onCreateView.
	 */
	public void initUI(int fitnessIDIn) {

		fitnessID	= fitnessIDIn; // refresh with previous data
		travelTime  = 0; 
		travelDist  = 0;
		travelCalorie = 0;
		travelCount = 0;
		travelPace = 0;
		pitchValue = 1;

		KPITextView();
		fitness.setText(Config.FITNESS_NAME[fitnessID]);
		fitnessImg.setImageResource(Config.FITNESS_IMG[fitnessID]);		
		UnitChange();		

		// A fresh line starts at (0,0), so the first updateUI point lands at X=1.
		dataLine = new Line();
		p = new LinePoint();
		p.setX(0f);
		p.setY(0f);
		dataLine.addPoint(p);
		dataLine.setColor(Color.parseColor("#FFBB33"));
		dataLine.setShowingPoints(false);
		numPoints = 0;
		maxValue  = 0;

		lineGraph.removeAllLines();		
		lineGraph.setScaledSize(scaledSize);
		lineGraph.addLine(dataLine);
		lineGraph.setTitle("Speed Graph (" +Config.getSpeedUnit(fitnessID) + ")" );
		lineGraph.setLineToFill(1);
	}

	/**
	 * Rewrites the distance and both unit labels, whose text depends on fitnessID and Config's
	 * current units.
	 */
	public void UnitChange() {
		dist.setText(formatter2.format(travelDist));
		distUnit.setText(" " + Config.getDistUnit());
		paceUnit.setText(" " + Config.getSpeedUnit(fitnessID));
	}

	/**
	 * Distance text is only rewritten when nonzero or when fitnessID is 20; otherwise the old text
	 * stays and turns grey.
	 */
	private void KPITextView() {

		fitness.setText(Config.FITNESS_NAME[fitnessID]);
		fitnessImg.setImageResource(Config.FITNESS_IMG[fitnessID]);
		time.setText(Utility.durationSec2Str1(travelTime));
		if (travelDist!=0 || fitnessID==20)
		{			
			dist.setText(formatter2.format(travelDist));
			dist.setTextColor(Color.parseColor("#000000"));
		}
		else
			dist.setTextColor(Color.parseColor("#DADADA"));

		calories.setText(formatter1.format(travelCalorie));
		String colorPitch = "#000000";
		// Above a pitch of 1 the count shifts from orange toward red: pitch 2 gives 240-160=80,
		// hex 50, so #FF5000, and 3 or more clamps to #FF0000.
		if (pitchValue > 1)
			colorPitch = String.format("#FF%02x00", Math.max(0,(int)(240 - 80*pitchValue)));		
		count.setText(Integer.toString(travelCount));		
		count.setTextColor(Color.parseColor(colorPitch));				
		pace.setText(formatter1.format(travelPace));	

	}

	/**
	 * The four lifecycle overrides only call the superclass.
	 */
	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();
	}


	@Override
	public void onDestroy() {

		super.onDestroy();

	}


	@Override
	public void onLowMemory() {

		super.onLowMemory();

	}

}
