/*
 * Decides whether an incoming alert should produce a notification and which sound profile it gets,
 * then starts the notification service with those settings. sendNotificationIfNeeded first filters
 * repeats: FCM alerts by id through MultiNotificationHandler, and OREF alerts by id and by whether
 * they add a city not in the previous alert, with both kept in default shared preferences.
 * checkNotificationNeeded then matches the alert's cities against the GPS radius and the main and
 * secondary selections, and returns an alert type plus an importance level. The type picks a group
 * of preference keys, which callGenerateNotification packs into an intent.
 */
package com.rallelia.cumtaalerts.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.structures.CityObjects.Area;
import com.rallelia.cumtaalerts.structures.CityObjects.City;
import com.rallelia.cumtaalerts.utils.MultiNotificationHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.rallelia.cumtaalerts.structures.CityObjects.FindAreaByNameAll;
import static com.rallelia.cumtaalerts.structures.CityObjects.FindCityByName;

public class NotificationChecker {

	/**
	 * checkNotificationNeeded returns an ordinal that sendNotificationIfNeeded maps back with
	 * values(), so reordering these constants changes which alert is chosen. TEST_ALERT is never
	 * returned and has no case in the switch.
	 */
	public enum TypeAlert {TEST_ALERT, MAIN_ALERT, SECONDARY_ALERT, GPS_ALERT};
	public enum TypeSource {FCM, OREF};

	public static void sendNotificationIfNeeded(Context context, TypeSource typeSource, String id, ArrayList<City> cities){
		boolean isNeeded = true;
		// The FCM id is recorded right after the check, so a second delivery of the same id is
		// seen as old.
		if(typeSource == TypeSource.FCM) {
			isNeeded = MultiNotificationHandler.isNotificationNew(context, id);
			MultiNotificationHandler.addNewNotificationId(context, id);
		}
		// For OREF the alert must have an unseen id and at least one city missing from the
		// previous alert.
		if(typeSource == TypeSource.OREF)
			isNeeded = isNeededNotificationOREF(context, cities, id);
		if(isNeeded){
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			TypeAlert typeAlert = null;
			int numForInteractive = 0;
			try{
				// A null result makes typeAndImportance[0] throw. The catch below then leaves
				// typeAlert null, so no notification is sent.
				int[] typeAndImportance = checkNotificationNeeded(context, cities);
				typeAlert = TypeAlert.values()[typeAndImportance[0]];
				numForInteractive = typeAndImportance[1];
			}
			catch (NullPointerException npe){
				npe.printStackTrace();
			}
			// Each city's Hebrew name becomes one entry of the "areas" extra.
			ArrayList<String> relevantCities = new ArrayList<>();
			for (City mc : cities) {
				relevantCities.add(mc.getName_he());
			}
			if(typeAlert != null) {
				// Each case reads its own preference keys with the same defaults: the built-in
				// airplane sound, bypass silent on, volume 100, one loop, and vibration and screen
				// waking on.
				switch (typeAlert) {
					case MAIN_ALERT:
						callGenerateNotification(context, id, relevantCities,
								sharedPref.getString("notifications_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/airplane"),
								sharedPref.getBoolean("notifications_bypass_silent", true),
								sharedPref.getInt("notifications_volume", 100),
								sharedPref.getInt("notifications_looping_times", 1),
								sharedPref.getBoolean("notifications_vibrate", true),
								sharedPref.getBoolean("notifications_wake_screen", true),
								numForInteractive);
						break;
					case SECONDARY_ALERT:
						callGenerateNotification(context, id, relevantCities,
								sharedPref.getString("notifications_secondery_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/airplane"),
								sharedPref.getBoolean("notifications_secondery_bypass_silent", true),
								sharedPref.getInt("notifications_secondery_volume", 100),
								sharedPref.getInt("notifications_secondary_looping_times", 1),
								sharedPref.getBoolean("notifications_secondery_vibrate", true),
								sharedPref.getBoolean("notifications_secondery_wake_screen", true),
								numForInteractive);
						break;
					case GPS_ALERT:
						callGenerateNotification(context, id, relevantCities,
								sharedPref.getString("notifications_gps_ringtone", "android.resource://com.rallelia.cumtaalerts/raw/airplane"),
								sharedPref.getBoolean("notifications_gps_bypass_silent", true),
								sharedPref.getInt("notifications_gps_volume", 100),
								sharedPref.getInt("notifications_gps_looping_times", 1),
								sharedPref.getBoolean("notifications_gps_vibrate", true),
								sharedPref.getBoolean("notifications_gps_wake_screen", true),
								numForInteractive);
						break;
				}
			}
		}
	}
	/**
	 * Returns {TypeAlert ordinal, importance} or null, checked in a fixed priority. First comes
	 * GPS proximity (GPS, 3). Next is a specific city or area in the main selection (MAIN, 2),
	 * then one in the secondary selection (SECONDARY, 2), and last the "all" selections
	 * (importance 1). Example: if the main selection is only "all" and the secondary selection
	 * matches an alerted city, the main pass just sets mainOrSecondery and the secondary pass
	 * returns SECONDARY with 2.
	 */
	public static int[] checkNotificationNeeded(Context context, ArrayList<City> cities){
		// Sentinel for the whole country; it is compared by reference, so only this instance marks
		// an "all" selection.
		City tempCity = new City(0, "כל הארץ", "all", null, Float.parseFloat("0.0"), Float.parseFloat("0.0"), false, null,null);
		int[] returnValue = new int[2];
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isMainAlert = sharedPref.getBoolean("notifications_receive_alerts", true);
		boolean isSecondaryAlert = sharedPref.getBoolean("notifications_silent_alerts", false);
		boolean isGpsAlert = sharedPref.getBoolean("notifications_gps_alerts", false);
		// Set when the main selection contains "all". It defers the main match so a specific
		// secondary match can still win, and it falls back to MAIN with importance 1 at the end.
		boolean mainOrSecondery = false;
		if (isGpsAlert) {
			Location cumtaLocation = new Location("point A");
			// Unset coordinates default to 0, 0.
			cumtaLocation.setLatitude(PreferenceManager.getDefaultSharedPreferences(context).getFloat("cumta_location_lat", 0));
			cumtaLocation.setLongitude(PreferenceManager.getDefaultSharedPreferences(context).getFloat("cumta_location_lng", 0));
			if (isCloseEnough(context, cumtaLocation, cities)) {
				returnValue[0] = TypeAlert.GPS_ALERT.ordinal();
				returnValue[1] = 3;
				return returnValue;
			}
		}
		if (isMainAlert) {
			ArrayList<City> citysToCheck = new ArrayList<>();
			ArrayList<Area> areasToCheck = new ArrayList<>();
			try {
				// The selection is a JSON array of objects with "type" and "name_he"; type 2 names
				// an area and any other type a city. If the key is unset, the all_areas string
				// resource is parsed instead. A parse error keeps whatever was collected before
				// it.
				JSONArray currentSelected = new JSONArray(sharedPref.getString("notifications_new_selected_cities", context.getResources().getString(R.string.all_areas)));
				for (int j = 0; j < currentSelected.length(); j++) {
					JSONObject selectedCity = currentSelected.getJSONObject(j);
					if (selectedCity.getInt("type") == 2) {
						Area area = FindAreaByNameAll(selectedCity.getString("name_he"));
						if(!areasToCheck.contains(area))
							areasToCheck.add(area);
					} else {
						City city = FindCityByName(selectedCity.getString("name_he"));
						// The "all" entry has no City of its own, so the sentinel is added in its
						// place.
						if (city == null && selectedCity.getString("name_he").equals("all")) {
							citysToCheck.add(tempCity);
						}
						if(!citysToCheck.contains(city))
							citysToCheck.add(city);
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			for (City current : citysToCheck) {
				// The break stops checking the remaining main cities, but the area loop below
				// still runs.
				if (current == tempCity) {
					mainOrSecondery = true;
					break;
				}
				for (City mc : cities)
					if (mc == current) {
						returnValue[0] = TypeAlert.MAIN_ALERT.ordinal();
						returnValue[1] = 2;
						return returnValue;
					}
			}
			for (Area currentArea : areasToCheck)
				for (City mc : cities)
					if (mc.getArea() == currentArea) {
						returnValue[0] = TypeAlert.MAIN_ALERT.ordinal();
						returnValue[1] = 2;
						return returnValue;
					}
		}
		if (isSecondaryAlert) {
			ArrayList<City> citysToCheck = new ArrayList<>();
			ArrayList<Area> areasToCheck = new ArrayList<>();
			try {
				JSONArray currentSelected = new JSONArray(sharedPref.getString("notifications_new_secondary_selected_cities", context.getResources().getString(R.string.all_areas)));
				for (int j = 0; j < currentSelected.length(); j++) {
					JSONObject selectedCity = currentSelected.getJSONObject(j);
					if (selectedCity.getInt("type") == 2) {
						Area area = FindAreaByNameAll(selectedCity.getString("name_he"));
						if(!areasToCheck.contains(area))
							areasToCheck.add(area);
					} else {
						City city = FindCityByName(selectedCity.getString("name_he"));
						if (city == null && selectedCity.getString("name_he").equals("all")) {
							citysToCheck.add(tempCity);
						}
						if(!citysToCheck.contains(city))
							citysToCheck.add(city);
					}
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			for (City current : citysToCheck) {
				if (current == tempCity) {
					// If both selections hold "all", MAIN wins with importance 1; if only the
					// secondary one does, the result is SECONDARY with importance 1.
					if (mainOrSecondery) {
						returnValue[0] = TypeAlert.MAIN_ALERT.ordinal();
						returnValue[1] = 1;
						return returnValue;
					} else {
						returnValue[0] = TypeAlert.SECONDARY_ALERT.ordinal();
						returnValue[1] = 1;
						return returnValue;
					}
				}
				for (City mc : cities)
					if (mc == current) {
						returnValue[0] = TypeAlert.SECONDARY_ALERT.ordinal();
						returnValue[1] = 2;
						return returnValue;
					}
			}
			for (Area currentArea : areasToCheck)
				for (City mc : cities)
					if (mc.getArea() == currentArea) {
						returnValue[0] = TypeAlert.SECONDARY_ALERT.ordinal();
						returnValue[1] = 2;
						return returnValue;
					}
		}
		// A main "all" with no other match still notifies, at the lowest importance.
		if (mainOrSecondery) {
			returnValue[0] = TypeAlert.MAIN_ALERT.ordinal();
			returnValue[1] = 1;
			return returnValue;
		}
		return null;
	}
	/**
	 * Compares Hebrew names. A malformed entry ends the scan with false, even if a later entry
	 * would match.
	 */
	public static boolean isCityInMatches(JSONArray matches, City cityToCheck){
		for(int i =0;i<matches.length();i++){
			try {
				JSONObject currentMatch = matches.getJSONObject(i);
				if(currentMatch.getString("name_he").equals(cityToCheck.getName_he()))
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	/**
	 * Uses the same id filter as isNeededNotificationOREF but without the city comparison. A seen
	 * id gives false; otherwise the id is recorded under "cumta_pikudids" and the result is true.
	 * A new HashSet is written because the set returned by getStringSet must not be modified.
	 */
	public static boolean isNeededNotificationFCM(Context context, String id, ArrayList<City> cities) {
		Set<String> setOfLast99Notif = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("cumta_pikudids", null);
		ArrayList<String> last99Notif = new ArrayList<String>();
		if (setOfLast99Notif != null)
			last99Notif = new ArrayList<>(setOfLast99Notif);
		for (int i = 0; i < last99Notif.size(); i++) {
			if (last99Notif.get(i).equals(id))
				return false;
		}
		last99Notif.add(id);
		setOfLast99Notif = new HashSet<>();
		setOfLast99Notif.addAll(last99Notif);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("cumta_pikudids", setOfLast99Notif).apply();
		return true;
	}

	/**
	 * Returns true only for an unseen id whose alert has at least one city not in the previous
	 * alert. Example: with previous {A, B} and a fresh id, new {B, C} gives true because C is new,
	 * while new {A} gives false.
	 */
	public static boolean isNeededNotificationOREF(Context context, ArrayList<City> newAlertObj, String id) {
		ArrayList<String> newAlert = new ArrayList<String>();
		for (City mapCity : newAlertObj) {
			newAlert.add(mapCity.getName_he());
		}
		Set<String> lastAlertSet = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("cumta_notifications", null);
		ArrayList<String> lastAlert = new ArrayList<String>();
		if (lastAlertSet != null)
			lastAlert = new ArrayList<>(lastAlertSet);
		// The previous cities were read above, before this overwrite. The current alert's cities
		// are saved even when the id turns out to be a repeat, so the next comparison is always
		// against the latest alert.
		Set<String> lastAlertSetFinal = new HashSet<String>();
		lastAlertSetFinal.addAll(newAlert);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("cumta_notifications", lastAlertSetFinal).apply();
		Set<String> setOfLast99Notif = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("cumta_pikudids", null);
		ArrayList<String> last99Notif = new ArrayList<String>();
		if (setOfLast99Notif != null)
			last99Notif = new ArrayList<>(setOfLast99Notif);
		for (int i = 0; i < last99Notif.size(); i++) {
			if (last99Notif.get(i).equals(id))
				return false;
		}
		// The id is recorded before the city comparison, so the same id is refused next time
		// whatever this call returns.
		last99Notif.add(id);
		setOfLast99Notif = new HashSet<>();
		setOfLast99Notif.addAll(last99Notif);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("cumta_pikudids", setOfLast99Notif).apply();
		boolean newAlertFlag;
		for (int i = 0; i < newAlert.size(); i++) {
			newAlertFlag = true;
			for (int j = 0; j < lastAlert.size(); j++) {
				if (newAlert.get(i).equals(lastAlert.get(j))) {
					newAlertFlag = false;
				}
			}
			if (newAlertFlag)
				return true;
		}
		return false;
	}


	/**
	 * Packs every sound and display setting as an extra for NotificationGenerator under the
	 * SEND_ALERT action; importance_sound carries the importance level from
	 * checkNotificationNeeded.
	 */
	private static void callGenerateNotification(Context context, String oref_id, ArrayList<String> areas, String sound, boolean is_bypass_silent, int volume, int times, boolean vibrate, boolean wake_screen, int importance_sound){
		Intent i = new Intent(context, NotificationGenerator.class);
		i.setAction("com.rallelia.cumtaalerts.action.SEND_ALERT");
		i.putExtra("type", NotificationGenerator.NotificationType.ALERT);
		i.putExtra("oref_id", oref_id);
		i.putStringArrayListExtra("areas", areas);
		i.putExtra("sound", sound);
		i.putExtra("bypass_silent", is_bypass_silent);
		i.putExtra("volume", volume);
		i.putExtra("times", times);
		i.putExtra("vibrate", vibrate);
		i.putExtra("importance_sound", importance_sound);
		i.putExtra("wake_screen", wake_screen);
		// From Oreo on we can't start a normal service, we must start a foreground service
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
			context.startForegroundService(i);
		} else {
			context.startService(i);
		}
	}
	public static boolean isCloseEnough(Context context, Location cumtaLocation, ArrayList<City> cities) {
		int distancePreference = PreferenceManager.getDefaultSharedPreferences(context).getInt("notifications_gps_distance",100);
		// The preference is in kilometres and distanceTo returns metres, so the default 100
		// becomes 100000 m.
		float maxDistance = (float) distancePreference*1000;
		for (City city : cities) {
			Location cityLocation = new Location("point B");
			cityLocation.setLatitude(city.getLat());
			cityLocation.setLongitude(city.getLng());
			// A city whose latitude or longitude is exactly 0 counts as having no location and
			// never matches, even when it is within range.
			if (cityLocation.distanceTo(cumtaLocation) <= maxDistance && (city.getLat() != 0 && city.getLng() != 0)) {
				return true;
			}
		}
		return false;
	}
}
