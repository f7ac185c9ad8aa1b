/*
 * Checks great-circle distance in miles, kilometres and nautical miles, bearing and compass
 * direction, and the box, polygon and circular-fence helpers. All points are built from
 * "latitude,longitude" text.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.types.primitives.structs.Location;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LocationUtilitiesTest {
	// Locations are built from "latitude,longitude" text.
	private static Location at(String latLon) {
		return Location.fromString(latLon);
	}

	@Test
	void distancesBearingAndDirection() {
		Location origin = at("0,0");
		Location north = at("1,0");
		// One degree of latitude is about 69.09 miles, 111.19 kilometres or 60 nautical miles; the
		// unit letters M, K and N select among them.
		assertEquals(69.09, LocationUtilities.calculateDistance(origin, north, "M"), 0.01);
		assertEquals(111.19, LocationUtilities.calculateDistance(origin, north, "K"), 0.01);
		assertEquals(60.0, LocationUtilities.calculateDistance(origin, north, "N"), 0.01);
		// Due east along the equator gives a bearing of 90 degrees.
		assertEquals(90.0, LocationUtilities.calculateBearing(origin, at("0,1")), 1e-9);
		assertEquals("W", LocationUtilities.calculateDirection(origin, at("0,-1")));
		assertEquals("NE", LocationUtilities.calculateDirection(origin, at("1,1")));
		// The two points are about 111.19 km apart, so a 112 km radius contains them and a 110 km
		// radius does not.
		assertTrue(LocationUtilities.within(north, origin, 112, "K"));
		assertFalse(LocationUtilities.within(north, origin, 110, "K"));
	}

	@Test
	void regionsPolygonsAndGeofence() {
		// The first two points are the corners of the box and the third is the point tested. 5,10
		// lies on the longitude edge and counts as inside; 5,11 lies beyond it.
		assertTrue(LocationUtilities.isLocationWithinRegion(at("10,10"), at("0,0"), at("5,10")));
		assertFalse(LocationUtilities.isLocationWithinRegion(at("10,10"), at("0,0"), at("5,11")));
		List<Location> triangle = Arrays.asList(at("0,0"), at("0,10"), at("10,0"));
		assertTrue(LocationUtilities.isInRegion(triangle, at("2,2")));
		// 6,6 lies past the triangle's long side, where latitude plus longitude exceeds 10.
		assertFalse(LocationUtilities.isInRegion(triangle, at("6,6")));

		Location center = at("45,10");
		// Asks for four points, each expected within 0.05 km of 10 km from the center.
		List<Location> fence = LocationUtilities.calculateCircularGeoFence(center, 10, "K", 4);
		assertEquals(4, fence.size());
		for (Location point : fence) {
			assertEquals(10, LocationUtilities.calculateDistance(center, point, "K"), 0.05);
		}
		// The first point lies due east: same latitude, larger longitude.
		assertEquals(45.0, fence.get(0).getLatitude(), 1e-9);
		assertTrue(fence.get(0).getLongitude() > 10);
		// The second point lies north of the center, so the points run from east toward north.
		assertTrue(fence.get(1).getLatitude() > 45);
	}
}
