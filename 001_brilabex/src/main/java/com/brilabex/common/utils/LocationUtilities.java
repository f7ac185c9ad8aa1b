package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.primitives.structs.Location;

import java.util.ArrayList;
import java.util.List;

@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
final public class LocationUtilities {
	//////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////


	//////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////
	private LocationUtilities()
	{
		
	}
	
	//////////////////////////////////////////////////////////////
	// Public methods
	//////////////////////////////////////////////////////////////
	private static final String UNITS_MILES = "M";
	// Unit codes are compared case-sensitively. Any other string, including "M", leaves the
	// distance in statute miles.
	private static final String UNITS_KILOMETERS = "K";
	private static final String UNITS_NAUTICAL_MILES = "N";
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean within(Location location, Location center, double distance, String units) {
		// Inclusive: a location exactly at the given distance counts as within.
		return calculateDistance(location, center, units) <= distance;
	}
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isLocationWithinRegion(Location regionNE, Location regionSW, Location location) {
		// Inclusive on all four edges. Longitude is compared directly, so regionSW's longitude
		// must not exceed regionNE's for any location to match.
		return location.getLatitude() <= regionNE.getLatitude() &&
				location.getLatitude() >= regionSW.getLatitude() &&
				location.getLongitude() >= regionSW.getLongitude() &&
				location.getLongitude() <= regionNE.getLongitude();
	}

	public static boolean isRegionWithinRegion(
			Location region1NE, Location region1SW,
			Location region2NE, Location region2SW)
	{
		//TODO not implemented yet
		return false;
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public static double calculateBearing(Location loc1, Location loc2) {
	    double lat1 = Math.toRadians(loc1.getLatitude());
	    double lat2 = Math.toRadians(loc2.getLatitude());
	    double y = Math.sin(Math.toRadians(loc2.getLongitude()-loc1.getLongitude())) * Math.cos(lat2);
	    double x = Math.cos(lat1)*Math.sin(lat2) -
	            Math.sin(lat1)*Math.cos(lat2)*Math.cos(Math.toRadians(loc2.getLongitude()-loc1.getLongitude()));
	    // atan2 returns -180 to 180 degrees. Adding 360 and taking the remainder maps this to [0,
	    // 360) clockwise from north, e.g. -90 becomes 270 (west).
	    return (Math.toDegrees(Math.atan2(y, x))+360) % 360;
	}

	// Sixteen compass points clockwise from north, 22.5 degrees apart. The order must match the
	// index computed in calculateDirection.
	private static final String[] directions = new String[] {"N", "NNE", "NE", "ENE", "E", "ESE", "SE",
															 "SSE", "S", "SSW", "SW", "WSW", "W", "WNW",
															 "NW", "NNW"};

	@BrilabexExtensionApiMethod(since = {6,6})
	public static String calculateDirection(Location loc1, Location loc2) {
		double bearing = calculateBearing(loc1, loc2);
		// Each sector spans 22.5 degrees centred on its direction; wrap past NNW back to N
		int position = (int)((bearing + 11.25) / 22.5) % directions.length;
		// Example: bearing 350 gives (350 + 11.25) / 22.5 = 16.06, and index 16 % 16 = 0 is N.
		// Bearing 45 gives 2.5, index 2, which is NE.
		return directions[position];
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public static double calculateDistance(Location loc1, Location loc2, String units) {
		double dist = Math.sin(Math.toRadians(loc1.getLatitude())) * Math.sin(Math.toRadians(loc2.getLatitude())) + 
                Math.cos(Math.toRadians(loc1.getLatitude())) * Math.cos(Math.toRadians(loc2.getLatitude())) * 
                Math.cos(Math.toRadians(loc1.getLongitude() - loc2.getLongitude()));
		// Rounding can push the cosine slightly outside [-1, 1]
		dist = Math.min(1.0, Math.max(-1.0, dist));
		// Spherical law of cosines: acos of the clamped value is the central angle in radians.
		dist = Math.acos(dist);
		dist = Math.toDegrees(dist);
		// One degree of arc is 60 nautical miles, and 1.1515 converts that to statute miles. So 1
		// degree gives about 69.09 miles, 111.19 km or 60.0 nautical miles.
		dist = dist * 60 * 1.1515;
		// A null units throws NullPointerException here.
		if (units.equals(LocationUtilities.UNITS_KILOMETERS)) { //Kilometers
			dist = dist * 1.609344;
		} else if (units.equals(LocationUtilities.UNITS_NAUTICAL_MILES)) { //Nautical miles
			dist = dist * 0.8684;
		}
		return Math.abs(dist);
	}
	
	/**
	 * Given a region (defined as a list of locations), determine whether the given location falls within it
	 * Implements the Even-Odd (XOR) algorithm
	 * @param region
	 * @param location
	 * @return
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isInRegion(List<Location> region, Location location) {
		int numberOfSides = region.size();
		// j starts at the last vertex, so the first edge checked closes the polygon from the last
		// point back to the first. An empty region skips both loops and returns false.
		int j = numberOfSides - 1;
		boolean isInPolygon = false;
		double[] longitudes = new double[numberOfSides];
		double[] latitudes = new double[numberOfSides];
		
		int i = 0;
		Location point;
		for(i = 0; i < numberOfSides; i++) {
			point = region.get(i);
			longitudes[i] = point.getLongitude();
			latitudes[i] = point.getLatitude();
		}
		double longitude = location.getLongitude();
		double latitude = location.getLatitude();
		for(i = 0; i < numberOfSides; i++) {
			// One endpoint must be strictly below the point's latitude and the other at or above
			// it. A vertex lying exactly on that latitude is then counted for only one of its two
			// edges, and latitudes[j] - latitudes[i] in the division is never zero.
			if((latitudes[i] < latitude && latitudes[j] >= latitude ) || (latitudes[j] < latitude && latitudes[i] >= latitude)) {
				if(longitudes[i] <= longitude || longitudes[j] <= longitude) {
					// Each edge crossed west of the point flips the flag, so an odd number of
					// crossings means inside.
					isInPolygon ^= longitudes[i] + (latitude - latitudes[i])/(latitudes[j] - latitudes[i]) * (longitudes[j] - longitudes[i]) < longitude;
				}
			}
			j = i;
		}
		return isInPolygon;
	}
	
	/**
	 * Converts a circular area into a geofence of given number of points
	 * @param center
	 * @param radius
	 * @param units
	 * @param numberOfPoints
	 * @return
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static ArrayList<Location> calculateCircularGeoFence(Location center, double radius, String units, int numberOfPoints) {
		// First we need to know how much one tenth of a degree of latitude and longitude is in given units
		Location latOffset = new Location(center.getLongitude(), center.getLatitude() + 0.1);
		// The Location constructor is given longitude first, then latitude, here and in the loop
		// below.
		Location lonOffset = new Location(center.getLongitude() + 0.1, center.getLatitude());
		// Measuring over 0.1 degree and multiplying by 10 gives the distance per degree at the
		// center. A degree of longitude shrinks away from the equator (about half at 60 degrees
		// latitude). That makes lonDegrees larger, so the fence is an ellipse in degrees but
		// roughly a circle on the ground.
		double latDistancePerDegree = 10*Math.abs(LocationUtilities.calculateDistance(latOffset, center, units));
		double lonDistancePerDegree = 10*Math.abs(LocationUtilities.calculateDistance(lonOffset, center, units));
		
		// Then convert the given radius into degrees
		double latDegrees = radius/latDistancePerDegree;
		// radius must be in the same units as the per-degree distances, which were computed with
		// the given units.
		double lonDegrees = radius/lonDistancePerDegree;
		
		// Now we can just plot the points around the circular perimeter
		double degreesPerSegment = (360.0)/numberOfPoints;
		double constant = (Math.PI / 180.0);
		int i = 0;
		ArrayList<Location> points = new ArrayList<Location>();
		// With numberOfPoints 4, the angles are 0, 90, 180 and 270 degrees, giving points east,
		// north, west and south of the center. Zero or a negative count skips the loop and returns
		// an empty list.
		for(i = 0; i < numberOfPoints; i++) {
			// Remember: longitude is the x coordinate and latitude is the y coordinate
			points.add(new Location(center.getLongitude() + lonDegrees * Math.cos(constant * i * degreesPerSegment), center.getLatitude() + latDegrees * Math.sin(constant * i * degreesPerSegment)));
		}
		return points;
	}
}
