/*
 * Keeps static lookup tables of cities, areas, local towns and custom names, together with the
 * record types they hold. Loading code clears a table and adds entries to it. City instances point
 * directly at their Area, LocalTown and CustomName objects, which the alert summaries read. Each
 * lookup iterates over a copy of the current list, so adding entries while a scan runs does not
 * change the list being walked.
 */
package com.rallelia.cumtaalerts.structures;

import java.util.ArrayList;

public class CityObjects {
    public static ArrayList<City> cities = new ArrayList<>();
    public static ArrayList<Area> areas = new ArrayList<>();
    public static ArrayList<LocalTown> localTowns = new ArrayList<>();
    public static ArrayList<CustomName> customNames = new ArrayList<>();

    private final static CityObjects holder = new CityObjects();

    public static CityObjects getInstance() {  return holder;}

    public static void addCity(City c) { cities.add(c); }
    public static void addArea(Area c) { areas.add(c); }
    public static void addLocalTown(LocalTown c) { localTowns.add(c); }
    public static void addCustomName(CustomName c) { customNames.add(c); }

    /**
     * Replaces the list instead of emptying it. City objects created earlier keep their own Area,
     * LocalTown and CustomName references.
     */
    public static void ClearCitiesList() { cities = new ArrayList<>(); }

    public static void clearAreasList() {
        areas = new ArrayList<>();
    }
    public static void clearLocalTownsList() {
        localTowns = new ArrayList<>();
    }
    public static void clearCustomNamesList() {customNames = new ArrayList<>(); }


    /**
     * Returns the first area with this id, or null when none matches, including after
     * clearAreasList.
     */
    public static Area  FindAreaById(int id) {
        for (Area a : new ArrayList<>(areas)) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }
    public static LocalTown  FindLocalTownById(int id) {
        for (LocalTown a : new ArrayList<>(localTowns)) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }
    public static CustomName  FindCustomNameById(int id) {
        for (CustomName a : new ArrayList<>(customNames)) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }
    /**
     * Matches name_he only, exactly and case-sensitively, and returns the first match or null.
     */
    public static City FindCityByName(String name) {
        for (City city : new ArrayList<>(cities)) {
            if (city.name_he.equals(name)) {
                return city;
            }
        }
        return null;
    }

    /**
     * Matches either name_he or name; the first city in list order matching either one wins.
     */
    public static City FindCityByNameAll(String name) {
        for (City city : new ArrayList<>(cities)) {
            if (city.name_he.equals(name) || city.name.equals(name)) {
                return city;
            }
        }
        return null;
    }
    /**
     * Returns the first area whose name or name_he equals the argument exactly, or null.
     */
    public static Area FindAreaByNameAll(String name) {
        for (Area area : new ArrayList<>(areas)) {
            if (area.name.equals(name) || area.name_he.equals(name)) {
                return area;
            }
        }
        return null;
    }
    /**
     * Counts only cities whose name is not empty, so pos indexes the visible list. With cities [A,
     * unnamed, B], pos 1 returns B and pos 2 returns null.
     */
    public static City getCityByPos(int pos) {
        int c_pos = 0;
        for (City city : new ArrayList<>(cities)) {
            if (!city.getName().equals("")) {
                if (c_pos == pos) {
                    return city;
                } else {
                    c_pos++;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same non-empty-name filter as getCityByPos, so valid positions run from 0 to this
     * value minus 1; for [A, unnamed, B] it returns 2.
     */
    public static int getCitiesLength() {
        int c_pos = 0;
        for (City city : new ArrayList<>(cities)) {
            if (!city.getName().equals("")) {
                c_pos++;
            }
        }
        return c_pos;
    }

    public static class Area {
        /**
         * name_he is only used by FindAreaByNameAll; getName always returns name.
         */
        private int id;
        private String name;
        private String name_he;

        public Area(int id, String name, String name_he) {
            this.id = id;
            this.name = name;
            this.name_he = name_he;
        }

        public int getId() {
            return this.id;
        }

        public String getName() { return this.name; }
    }
    public static class LocalTown {
        private int id;
        private String name;
        private String name_he;

        public LocalTown(int id, String name, String name_he) {
            this.id = id;
            this.name = name;
            this.name_he = name_he;
        }

        public String getName() { return this.name; }
        public int getId() {
            return this.id;
        }

    }

    public static class CustomName {
        private int id;
        private String name;
        private String name_he;

        public CustomName(int id, String name, String name_he) {
            this.id = id;
            this.name = name;
            this.name_he = name_he;
        }

        public String getName() { return this.name; }
        public int getId() {
            return this.id;
        }

    }
    /**
     * AlertObjects and AlertDetailsObjects call getId on localTown and customName directly and
     * treat id 0 as no value. Those fields therefore need a non-null object for the summaries to
     * work.
     */
    public static class City {
        private int id;
        private String name;
        private String name_he;
        private Area area;
        private float lat;
        private float  lng;
        private boolean isImportant;
        private LocalTown  localTown;
        private CustomName customName;

        public City(int id, String name,String name_he, Area area, float lat, float lng, boolean isImportant, LocalTown localTown, CustomName customName) {
            this.id = id;
            this.name = name;
            this.name_he = name_he;
            this.area = area;
            this.lat = lat;
            this.lng = lng;
            this.isImportant = isImportant;
            this.localTown = localTown;
            this.customName = customName;
        }
        public String getName_he() { return this.name_he; }
        public Area getArea() { return this.area; }
        public String getName() { return this.name; }
        public float getLat() { return this.lat; }
        public float getLng() { return this.lng; }
        public LocalTown getLocalTown() { return this.localTown; }
        public CustomName getCustomName() { return this.customName; }
        public boolean isImportant() { return this.isImportant; }

    }
}
