/*
 * Tests how an alert from the test server is summed up and shared. It checks the title text built
 * from regional councils and major cities, the separate lists of each, and the share text in
 * English and Russian. Each alert has the fixed time 12:00:00 01/05/2024 and one or more timed
 * entries of city names. The lists and recents are loaded only after all alerts have been added,
 * and share intents are read back with nextShared.
 */
package com.rallelia.cumtaalerts.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rallelia.cumtaalerts.AppHost;

import org.json.JSONObject;
import org.junit.Test;

public class AlertObjectsTest extends AppHost {

    /**
     * times is the raw content of the alerts array: one or more objects, each holding a time and
     * its cities.
     */
    private void addAlert(int id, String times) throws Exception {
        server.addAlert(new JSONObject("{id: " + id + ", datetime: '12:00:00 01/05/2024', map: '', pikudid: [], alerts: [" + times + "]}"));
    }

    @Test
    public void titleTakesCouncilsThenMajorsElseAllNames() throws Exception {
        startServer();
        addAlert(1, "{datetime: '12:00:05 01/05/2024', cities: ['ניר עם', 'כפר עזה', 'אשדוד - א,ב,ד,ה', 'אשדוד - ג,ו,ז', 'שדרות', 'גבעתיים']}");
        // One city appears again in a later entry of the same alert.
        addAlert(2, "{datetime: '12:00:05 01/05/2024', cities: ['גבעתיים', 'בני ברק']}, {datetime: '12:01:00 01/05/2024', cities: ['גבעתיים']}");
        addAlert(3, "{datetime: '12:00:05 01/05/2024', cities: ['גבעתיים', 'כפר שאינו ברשימה']}");
        // Loaded after the alerts are added, so that they appear in the recents.
        loadListsAndRecents();

        AlertObjects.Alert mixed = AlertObjects.getAlertByCumtaId(1);
        // a council stands for its cities; a major city shows under its custom name
        assertEquals("שער הנגב, אשדוד, שדרות", mixed.getLocalAreasAndMajors());
        assertEquals("שער הנגב", mixed.getLocalAreas());
        assertEquals("אשדוד, שדרות", mixed.getImportantCities());
        // getCities gives every name as received and in order, including both districts of one
        // city.
        assertEquals("ניר עם, כפר עזה, אשדוד - א,ב,ד,ה, אשדוד - ג,ו,ז, שדרות, גבעתיים", mixed.getCities());
        // neither council nor major city: every name, once
        assertEquals("גבעתיים, בני ברק", AlertObjects.getAlertByCumtaId(2).getLocalAreasAndMajors());
        // An alert with no major city gives an empty string, not null.
        assertEquals("", AlertObjects.getAlertByCumtaId(2).getImportantCities());
        // a city missing from the lists counts as a major city
        assertEquals("כפר שאינו ברשימה", AlertObjects.getAlertByCumtaId(3).getLocalAreasAndMajors());
    }

    @Test
    public void shareTextFollowsTheLanguage() throws Exception {
        startServer();
        addAlert(1, "{datetime: '12:00:05 01/05/2024', cities: ['ניר עם', 'שדרות', 'אשדוד - א,ב,ד,ה']}");
        addAlert(2, "{datetime: '12:00:05 01/05/2024', cities: ['גבעתיים']}");
        prefs().edit().putString("cumta_language", "en").commit();
        loadListsAndRecents();

        AlertObjects.getAlertByCumtaId(1).shareAlert(app);
        Intent send = nextShared();
        // The subject holds the alert's own time, not the time of its entry.
        assertEquals("*Red Alert (12:00:00 01/05/2024)*", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The entry's time heads one bulleted line per area, each listing its cities. The major
        // cities line and the councils line follow, then the footer.
        assertEquals("*Red Alert (12:00:00 01/05/2024)*:\n\n*12:00:05 01/05/2024*:"
                + "\n \u2022 Gaza Envelope: Nir Am, Sderot\n \u2022 Lakhish: Ashdod - A,B,D,E"
                + "\n\n || Major Cities: Sderot, Ashdod || \n\n || Regional Councils: Sha'ar HaNegev || "
                + "\n\n Sent via Cumta - Red Alert: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // no major city and no council: no such lines
        AlertObjects.getAlertByCumtaId(2).shareAlert(app);
        assertEquals("*Red Alert (12:00:00 01/05/2024)*:\n\n*12:00:05 01/05/2024*:\n \u2022 Dan: Givatayim"
                + "\n\n Sent via Cumta - Red Alert: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts",
                nextShared().getStringExtra(Intent.EXTRA_TEXT));

        prefs().edit().putString("cumta_language", "ru").commit();
        // Reloaded after the switch to Russian, before sharing again.
        loadListsAndRecents();
        AlertObjects.getAlertByCumtaId(1).shareAlert(app);
        String ru = nextShared().getStringExtra(Intent.EXTRA_TEXT);
        // Each check passes the whole text as its message, so a failure shows it.
        assertTrue(ru, ru.startsWith("*Сирена (12:00:00 01/05/2024)*:"));
        assertTrue(ru, ru.contains("\n \u2022 Приграничье Газы: Нир-Ам, Сдерот\n"));
        assertTrue(ru, ru.contains(" || центральные населённые пункты: Сдерот, Ашдод || "));
        assertTrue(ru, ru.contains(" || региональный совет: Шаар-ха-Негев || "));
        assertTrue(ru, ru.endsWith("\n\n Отправлено с помощью кумта - сирена: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts"));
    }
}
