/*
 * Tests the share text of a system message in English and its subject in Russian, reading each
 * shared intent back with nextShared.
 */
package com.rallelia.cumtaalerts.structures;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.rallelia.cumtaalerts.AppHost;

import org.json.JSONObject;
import org.junit.Test;

public class NewsObjectsTest extends AppHost {

    @Test
    public void shareTextNamesAMessageAndTurnsLineBreaksIntoNewlines() throws Exception {
        startServer();
        // The English content uses both the '<br/>' and the '<br />' spelling.
        server.addNews(new JSONObject("{id: 9, datetime: '09:00:00 02/05/2024', he: true, en: true, ru: true, pinned: false,"
                + " title_he: 'x', title_en: 'Update', title_ru: 'x', content_he: 'x', content_en: 'a<br/>b<br />c', content_ru: 'x'}"));
        prefs().edit().putString("cumta_language", "en").commit();
        loadListsAndRecents();

        NewsObjects.getNewsById(9).shareNews(app);
        Intent send = nextShared();
        assertEquals("*System Message (09:00:00 02/05/2024)*", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each break becomes a single newline.
        assertEquals("*System Message (09:00:00 02/05/2024)*:\n\na\nb\nc"
                + "\n\n Sent via Cumta - Red Alert: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts",
                send.getStringExtra(Intent.EXTRA_TEXT));
        // in Russian too the title names a system message
        prefs().edit().putString("cumta_language", "ru").commit();
        // Nothing is reloaded after the switch: the subject follows the language that is set when
        // the message is shared.
        NewsObjects.getNewsById(9).shareNews(app);
        assertEquals("*Системное сообщение (09:00:00 02/05/2024)*", nextShared().getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
