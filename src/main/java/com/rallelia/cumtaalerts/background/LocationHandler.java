/*
 * Holds the one LocationService that Util creates lazily and reuses across job runs.
 */
package com.rallelia.cumtaalerts.background;

public class LocationHandler {

    public static LocationService locationService;
}
