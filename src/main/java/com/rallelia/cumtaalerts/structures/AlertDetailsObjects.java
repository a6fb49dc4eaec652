/*
 * Groups the cities of one alert time under a single area and turns that group into
 * comma-separated display strings. AlertObjects.AlertTime.getAreasAndCities builds these objects.
 * It creates one AlertArea per area with that area's first city, then calls addCity for each later
 * city in the same area. The getters read the collected list in insertion order.
 */
package com.rallelia.cumtaalerts.structures;

import android.text.TextUtils;

import java.util.ArrayList;

public class AlertDetailsObjects {
    public static class AlertArea {
        private CityObjects.Area area;
        private ArrayList<CityObjects.City> cities;

        public AlertArea(CityObjects.Area area, CityObjects.City city) {
            this.area = area;
            this.cities = new ArrayList<>();
            this.addCity(city);
        }

        public void addCity(CityObjects.City city) {
            this.cities.add(city);
        }

        public CityObjects.Area getArea() {
            return area;
        }

        /**
         * Keeps duplicates, so a city added twice is named twice. The two methods below each skip
         * repeated names.
         */
        public String getCities() {
            ArrayList<String> citiesNames = new ArrayList<>();
            for (CityObjects.City city : this.cities) {
                citiesNames.add(city.getName());
            }
            return TextUtils.join(", ", citiesNames);
        }

        /**
         * Skips cities whose local town id is 0 and names each local town once, in first-seen
         * order. For cities in local towns A, A and B, the result is "A, B".
         */
        public String getLocalAreas(String lang) {
            ArrayList<String> localTownsNames = new ArrayList<>();
            for (CityObjects.City city : this.cities) {
                if ((city.getLocalTown().getId() != 0) && (!localTownsNames.contains(city.getLocalTown().getName()))) {
                    localTownsNames.add(city.getLocalTown().getName());
                }
            }
            return TextUtils.join(", ", localTownsNames);
        }

        /**
         * Only fills the list when lang is "he", so any other value gives an empty string. An
         * important city is named by its custom name when that name's id is not 0, otherwise by
         * its own name, and each name appears at most once.
         */
        public String getImportantCities(String lang) {
            ArrayList<String> citiesNames = new ArrayList<>();
            if(lang.equals("he")) {
                for (CityObjects.City city : this.cities) {
                    boolean isImportant = city.isImportant();
                    if (isImportant) {
                        if (city.getCustomName().getId() != 0) {
                            if (!citiesNames.contains(city.getCustomName().getName())) {
                                citiesNames.add(city.getCustomName().getName());
                            }
                        } else {
                            if (!citiesNames.contains(city.getName())) {
                                citiesNames.add(city.getName());
                            }
                        }
                    }
                }
            }
            return TextUtils.join(", ", citiesNames);
        }
    }
}
