/*
 * Holds the loaded alerts in a static list and models each alert as timed groups of cities that
 * can be summarised as text, shared or opened on a map. Callers fill the list through
 * clearAlertsList and addAlert, then look alerts up by cumtaId or by one of their pikudids. Each
 * Alert owns AlertTime entries, and each AlertTime lists CityObjects.City instances. A city's
 * area, local town, custom name and importance flag drive the summary strings. shareAlert reads
 * the language preference and assembles those strings into a send intent, while openMap passes
 * only the cumtaId to MapsActivity.
 */
package com.rallelia.cumtaalerts.structures;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.MapsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlertObjects {
    /**
     * All alert data lives in this static field; the holder instance returned by getInstance
     * carries no state of its own.
     */
    public static ArrayList<Alert> alerts = new ArrayList<>();

    private final static AlertObjects holder = new AlertObjects();

    public static AlertObjects getInstance() {  return holder;}

    //Alerts methods
    public static void clearAlertsList() {
        // Replaces the list instead of emptying it, so a reference taken earlier from the public
        // field still holds the old alerts.
        alerts = new ArrayList<>();
    }

    public static void addAlert(Alert a) {
        alerts.add(a);
    }

    /**
     * Returns the first alert whose pikudids list contains the given id (compared with
     * String.equals), or null when none does.
     */
    public static Alert getAlertByPikudId(String pikudId) {
        for(Alert alert: alerts) {
            if (alert.pikudids.contains(pikudId)) {
                return alert;
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first alert with this cumtaId, or null. If two alerts share an
     * id, the later one is never returned.
     */
    public static Alert getAlertByCumtaId(int cumtaId) {
        for(Alert alert: alerts) {
            if (alert.cumtaId == cumtaId) {
                return alert;
            }
        }
        return null;
    }

    //Alert sub-class
    public static class AlertTime {
        /**
         * One timestamp within an alert, with the cities it covers. The constructor stores the
         * given list reference itself, so later changes to that list show up here.
         */
        private Calendar datetime;
        private ArrayList<CityObjects.City> cities;

        public AlertTime(Calendar datetime, ArrayList<CityObjects.City> cities) {
            this.datetime = datetime;
            this.cities = cities;
        }

        public Calendar getDatetime() {
            return datetime;
        }

        public String getDatetimePrintable() {
            // Builds a new formatter on each call, using the default time zone and locale, and
            // prints 24-hour time followed by day/month/year.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
            return sdf.format(datetime.getTime());
        }

        public ArrayList<CityObjects.City> getCities() {
            return cities;
        }

        /**
         * Groups cities by area in first-seen order. For each city it checks the groups built so
         * far and adds the city to any group whose Area is the same object (compared with ==); if
         * none matches, it opens a new group. Cities in areas X, Y, X give two groups: X with the
         * first and third city, Y with the second. Two distinct Area objects with equal ids would
         * form separate groups.
         */
        public ArrayList<AlertDetailsObjects.AlertArea> getAreasAndCities() {
            ArrayList<AlertDetailsObjects.AlertArea> areasAndCities = new ArrayList<>();
            for (CityObjects.City city : this.cities) {
                AlertDetailsObjects.AlertArea updated = null;
                for (AlertDetailsObjects.AlertArea alertArea : areasAndCities) {
                    if (alertArea.getArea() == city.getArea()) {
                        alertArea.addCity(city);
                        updated = alertArea;
                    }
                }
                if (updated == null) {
                    areasAndCities.add(new AlertDetailsObjects.AlertArea(city.getArea(), city));
                }
            }
            return areasAndCities;
        }
    }


    //Alert class
    public static class Alert {
        /**
         * cumtaId is the key for getAlertByCumtaId and the value openMap sends. pikudids is the
         * list searched by getAlertByPikudId.
         */
        private int cumtaId;
        private ArrayList<String> pikudids;
        private Calendar datetime;
        private String mapUrl;
        private List<AlertTime> alertTimes;
        private boolean deleted;

        public Alert(int cumtaId, ArrayList<String> pikudids, Calendar datetime, String mapUrl, ArrayList<AlertTime> alertTimes, boolean isDeleted) {
            this.cumtaId = cumtaId;
            this.pikudids = pikudids;
            this.datetime = datetime;
            this.mapUrl = mapUrl;
            this.alertTimes = alertTimes;
            this.deleted = isDeleted;
        }

        public Calendar getDatetime() {
            return datetime;
        }

        public String getDatetimePrintable() {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
            return sdf.format(datetime.getTime());
        }

        public List<AlertTime> getAlertTimes() {
            return alertTimes;
        }

        public int getCumtaId() { return cumtaId; }
        public  boolean isDeleted() { return deleted; }

        public String getMapUrl() {
            return mapUrl;
        }

        /**
         * Walks every alert time and names each city once, in first-seen order. A city listed
         * under several alert times appears only at its first occurrence.
         */
        public String getCities() {
            ArrayList<String> citiesNames = new ArrayList<>();
            for (AlertTime alertTime: this.alertTimes) {
                for (CityObjects.City city: alertTime.cities) {
                    if (!citiesNames.contains(city.getName())) {
                        citiesNames.add(city.getName());
                    }
                }
            }
            return TextUtils.join(", ", citiesNames);
        }

        /**
         * Builds the short summary. A city with a non-zero local town id contributes its local
         * town name. Otherwise, an important city contributes its custom name when that id is
         * non-zero, or else its own name. Cities that are neither are left out. If nothing is
         * collected, every city name is listed instead, so the result is empty only when there are
         * no cities. Example: a city in local town T plus an unimportant plain city gives "T". Two
         * unimportant plain cities P and Q give "P, Q".
         */
        public String getLocalAreasAndMajors() {
            ArrayList<String> localAreaNames = new ArrayList<>();
            for (AlertTime alertTime: this.alertTimes) {
                for (CityObjects.City city: alertTime.cities) {
                    boolean isImportant = city.isImportant();
                    if ((city.getLocalTown().getId() != 0)) {
                        if (!localAreaNames.contains(city.getLocalTown().getName())) {
                            localAreaNames.add(city.getLocalTown().getName());
                        }
                    }
                    else if (isImportant){
                        if (city.getCustomName().getId() != 0) {
                            if (!localAreaNames.contains(city.getCustomName().getName())) {
                                localAreaNames.add(city.getCustomName().getName());
                            }
                        } else {
                            if (!localAreaNames.contains(city.getName())) {
                                localAreaNames.add(city.getName());
                            }
                        }
                    }
                }
            }
            if(localAreaNames.size() == 0){
                for (AlertTime alertTime: this.alertTimes) {
                    for (CityObjects.City city: alertTime.cities) {
                        if (!localAreaNames.contains(city.getName())) {
                            localAreaNames.add(city.getName());
                        }
                    }
                }
            }
            return TextUtils.join(", ", localAreaNames);
        }

        /**
         * Uses only the local-town branch of getLocalAreasAndMajors. Cities with local town id 0
         * are skipped, and there is no fallback, so the result can be empty.
         */
        public String getLocalAreas() {
            ArrayList<String> localTownsNames = new ArrayList<>();
            for (AlertTime alertTime: this.alertTimes) {
                for (CityObjects.City city: alertTime.cities) {
                    if ((city.getLocalTown().getId() != 0)) {
                        if (!localTownsNames.contains(city.getLocalTown().getName())) {
                            localTownsNames.add(city.getLocalTown().getName());
                        }
                    }
                }
            }
            return TextUtils.join(", ", localTownsNames);
        }

        /**
         * Names the important cities across all alert times, preferring the custom name when its
         * id is non-zero. Duplicates are removed, so a city reached through two alert times
         * appears once.
         */
        public String getImportantCities() {
            ArrayList<String> importantCitiesNames = new ArrayList<>();
            for (AlertTime alertTime: this.alertTimes) {
                for (CityObjects.City city: alertTime.cities) {
                    boolean isImportant = city.isImportant();
                    if (isImportant) {
                        if (city.getCustomName().getId() != 0) {
                            if (!importantCitiesNames.contains(city.getCustomName().getName())) {
                                importantCitiesNames.add(city.getCustomName().getName());
                            }
                        } else {
                            if (!importantCitiesNames.contains(city.getName())) {
                                importantCitiesNames.add(city.getName());
                            }
                        }
                    }
                }
            }
            return TextUtils.join(", ", importantCitiesNames);
        }

        /**
         * Builds a plain-text message and opens the system share chooser. The language comes from
         * the cumta_language preference, defaulting to "he"; "ru" selects the Russian strings and
         * any other value the English ones. The message starts with a title carrying the alert
         * time. Next comes one block per alert time, with its time and one bullet line per area
         * listing that area's cities. Then come the important-city and local-town sections, each
         * only when non-empty, and a footer.
         */
        public void shareAlert(Context context) {
            SharedPreferences sharedPreferences;
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String lang = sharedPreferences.getString("cumta_language", "he");

            String alertTitle;
            String alert = "";
            if (lang.equals("he")) {
                alertTitle = "*אזעקה (" + this.getDatetimePrintable() + ")*";
            } else if(lang.equals("ru")) {
                alertTitle = "*Сирена (" + this.getDatetimePrintable() + ")*";
            }
            else {
                alertTitle = "*Red Alert (" + this.getDatetimePrintable() + ")*";
            }

            // The asterisks and the || markers below are literal characters in the shared text.
            alert += alertTitle + ":";

            for (AlertObjects.AlertTime alertTime: this.alertTimes) {
                alert += "\n\n*" + alertTime.getDatetimePrintable() + "*:";

                for (AlertDetailsObjects.AlertArea alertArea: alertTime.getAreasAndCities()) {
                    alert += "\n \u2022 " +  alertArea.getArea().getName()+ ": " + alertArea.getCities();
                }
            }

            String importantCities = this.getImportantCities();
            // Compared with "" because getImportantCities joins an empty list into an empty
            // string; this skips the whole section, label included.
            if (!importantCities.equals("")) {
                if (lang.equals("he")) {
                    alert += "\n\n || יישובים מרכזיים: " + importantCities;
                } else if(lang.equals("ru")) {
                    alert += "\n\n || центральные населённые пункты: " + importantCities;
                } else {
                    alert += "\n\n || Major Cities: " + importantCities;
                }
                alert += " || ";
            }
            String localTowns = this.getLocalAreas();
            if (!localTowns.equals("")) {
                if (lang.equals("he")) {
                    alert += "\n\n || מועצות אזוריות: " + localTowns;
                } else if(lang.equals("ru")) {
                    alert += "\n\n || региональный совет: " + localTowns;
                }
                else {
                    alert += "\n\n || Regional Councils: " + localTowns;
                }
                alert += " || ";
            }

            if (lang.equals("he")) {
                alert += "\n\n נשלח באמצעות כומתה - צבע אדום: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts";
            } else if(lang.equals("ru")) {
                alert += "\n\n Отправлено с помощью кумта - сирена: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts";
            } else {
                alert += "\n\n Sent via Cumta - Red Alert: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts";
            }


            Intent sendIntent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context such as the
            // application context; the chooser below sets it again for the same reason.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, alertTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT, alert);
            // The chooser title comes from the share_via string resource, so it follows the app's
            // resource locale rather than the cumta_language preference.
            Intent chooser = Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_via));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }

        public void openMap(Context context) {
            // Only the cumtaId travels, in the "alert_id" extra; the receiving screen gets no
            // other alert data from this intent.
            Intent detailsActivity = new Intent(context, MapsActivity.class);
            detailsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            detailsActivity.putExtra("alert_id", this.cumtaId);
            context.startActivity(detailsActivity);
        }
    }
}
