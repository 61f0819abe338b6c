/*
 * Spherical-earth helpers for GPS work: great-circle distance, initial bearing, destination point,
 * midpoint, cross-track distance, speed and a pairwise centroid. Coordinates and bearings are in
 * decimal degrees and distances in meters, with deg2rad and rad2deg converting at each boundary.
 * getPointLineDist and getCentroid are built on the other methods.
 */
package com.obdenor.fitnessmate2;

public class GisMath {
	// get distance from two points on earth 
	public static double getDistMeter(double lati1, double longi1, double lati2, double longi2) {
		// Haversine formula with a mean radius of 6,371,000 m; one degree of latitude comes out
		// near 111,195 m.
		double earthRadius = 6371000; //meters
	    double dLat = deg2rad(lati2) - deg2rad(lati1);
	    double dLng = deg2rad(longi2) - deg2rad(longi1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	            Math.cos(deg2rad(lati1)) * Math.cos(deg2rad(lati2)) *
	            Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    return earthRadius * c;
	}

	/**
	 * Distance in meters from the point to the great circle through start and end, found from the
	 * bearings out of start; the absolute value drops which side the point lies on.
	 */
	public static double getPointLineDist(double startLat, double startLng, 
			double endLat, double endLng, double pointLat, double pointLng) {
        double R = 6378137; //Earth’s radius
        double brng13 = GisMath.getBearing(startLat, startLng, pointLat, pointLng);
        double brng12 = GisMath.getBearing(startLat, startLng, endLat, endLng);
        double d13 = GisMath.getDistMeter(startLat, startLng, pointLat, pointLng);
        // bearings are in degrees; the cross-track formula needs radians
        double dXt = Math.asin(Math.sin(d13/R)*Math.sin(deg2rad(brng13-brng12))) * R;
		return Math.abs(dXt);
	}
	
    public static double getBearing(double lati1, double longi1, double lati2, double longi2) {
        double lati1Rad = deg2rad(lati1);
        double longi1Rad = deg2rad(longi1);
        double lati2Rad = deg2rad(lati2);
        double longi2Rad = deg2rad(longi2);

        // compute y, x 
        double y = Math.sin(longi2Rad-longi1Rad) * Math.cos(lati2Rad);
        double x = Math.cos(lati1Rad)*Math.sin(lati2Rad) -
                Math.sin(lati1Rad)*Math.cos(lati2Rad)*Math.cos(longi2Rad-longi1Rad);

        // Initial bearing from the first point toward the second, from -180 to 180 degrees, with 0
        // north and 90 east.
        return rad2deg(Math.atan2(y, x));
    }
    
    public static double getSpeedMeterSec(long time0, long time1, double distMeter) {
    	// Times are in milliseconds: 100 m over 20000 ms gives 5 m/s; equal times divide by zero
    	// and give infinity or NaN.
    	return distMeter / ((time1-time0) /1000.0);
    }
    
    /**
     * Point reached by travelling dist meters from the start along bearing brng, returned as {lat,
     * lng} in degrees; the longitude is not wrapped back into -180 to 180.
     */
    public static double[] getPoint(double lati1, double longi1, double brng, double dist) {
        double R = 6371; //km
        double lati1Rad = deg2rad(lati1);
        double longi1Rad = deg2rad(longi1);
        double brngRad = deg2rad(brng);

        // dist/1000.0/R is the angular distance in radians, because R here is in kilometers.
        double lati2Rad = Math.asin( Math.sin(lati1Rad)*Math.cos(dist/1000.0/R) +
                Math.cos(lati1Rad)*Math.sin(dist/1000.0/R)*Math.cos(brngRad) );
        double longi2Rad = longi1Rad + Math.atan2(Math.sin(brngRad)*Math.sin(dist/1000.0/R)*Math.cos(lati1Rad),
                Math.cos(dist/1000/R)-Math.sin(lati1Rad)*Math.sin(lati2Rad));
 
        return (new double[]{rad2deg(lati2Rad),rad2deg(longi2Rad)});
    }

    /**
     * Great-circle midpoint of the two points, returned as {lat, lng} in degrees.
     */
    public static double[] getMidPoint(double lati1, double longi1, double lati2, double longi2) {
        double lati1Rad = deg2rad(lati1);
        double longi1Rad = deg2rad(longi1);
        double lati2Rad = deg2rad(lati2);
        double longi2Rad = deg2rad(longi2);

        double Bx = Math.cos(lati2Rad) * Math.cos(longi2Rad-longi1Rad);
        double By = Math.cos(lati2Rad) * Math.sin(longi2Rad-longi1Rad);
        double lati3Rad = Math.atan2(Math.sin(lati1Rad) + Math.sin(lati2Rad),
                Math.sqrt((Math.cos(lati1Rad)+Bx)*(Math.cos(lati1Rad)+Bx) + By*By));
        double longi3Rad = longi1Rad + Math.atan2(By, Math.cos(lati1Rad) + Bx);
        return (new double[]{rad2deg(lati3Rad),rad2deg(longi3Rad)});
    }
    
    // repeatedly merges pairs of points into midpoints; overwrites the input arrays
    public static double[] getCentroid(double lati[], double longi[]) {
    	// Mismatched lengths throw Error; empty arrays skip the loop and then fail on lati[0] with
    	// ArrayIndexOutOfBoundsException.
    	if (lati.length != longi.length ) {
    		throw new Error();
    	}
    	double tmpGeoPoint[];
    	int numOfNode = lati.length;
    	while (numOfNode > 1) {
    		int j = 0;
    		for (int i=0; i < numOfNode-1; i+=2) {
    			tmpGeoPoint = getMidPoint(lati[i], longi[i], lati[i+1], longi[i+1]);
    			lati[j] = tmpGeoPoint[0];
    			longi[j] = tmpGeoPoint[1];
    			j++;
    		}
    		// With an odd count, the last point is merged with the one before it, whose slot has
    		// not been overwritten yet. For 3 points this round yields mid(p0,p1) and mid(p1,p2),
    		// and the next round takes their midpoint.
    		if (numOfNode % 2 == 1) {
    			tmpGeoPoint = getMidPoint(lati[numOfNode-2], longi[numOfNode-2], lati[numOfNode-1], longi[numOfNode-1]);
    			lati[j] = tmpGeoPoint[0];
    			longi[j] = tmpGeoPoint[1];
    			j++;
    		}
    		numOfNode = j;
    	}
    	return new double[] {lati[0], longi[0]};
    }
    
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
 
    /**
     * Converts radians to degrees.
     */
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
    
}
