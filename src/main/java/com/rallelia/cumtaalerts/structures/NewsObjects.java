/*
 * Stores loaded news messages in a static list and lets one message be shared as text. Callers
 * clear and fill the list, look a message up by id, then read its language flags, pinned and
 * deleted state, title and content. shareNews picks strings by the saved language preference,
 * turns line-break tags in the content into newlines and opens the system share chooser.
 */
package com.rallelia.cumtaalerts.structures;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallelia.cumtaalerts.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NewsObjects {
    public static ArrayList<NewsItem> newsItems = new ArrayList<>();

    private final static NewsObjects holder = new NewsObjects();

    public static NewsObjects getInstance() {  return holder; }

    /**
     * Reassigns rather than clears, so references to the old list keep their items.
     */
    public static void clearNewsList() { newsItems = new ArrayList<>(); }

    public static void addNews(NewsItem n) { newsItems.add(n); }

    /**
     * Returns the first message with this id, or null; deleted messages are still found.
     */
    public static NewsItem getNewsById(int id) {
        for(NewsItem news: newsItems) {
            if (news.getId() == id) {
                return news;
            }
        }
        return null;
    }

    public static class NewsItem {
        private int id;
        private Calendar datetime;
        /**
         * he, en and ru are stored flags read through getHe, getEn and getRu; no method in this
         * class filters by them.
         */
        private boolean he;
        private boolean en;
        private boolean ru;
        private boolean pinned;
        private boolean deleted;
        private String title;
        private String content;

        public NewsItem(int id, Calendar datetime, boolean he, boolean en, boolean ru, boolean pinned, boolean deleted, String title, String content) {
            this.id = id;
            this.datetime = datetime;
            this.he = he;
            this.en = en;
            this.ru = ru;
            this.pinned = pinned;
            this.deleted = deleted;
            this.title = title;
            this.content = content;
        }

        public int getId() {
            return this.id;
        }

        public Calendar getDatetime() {
            return datetime;
        }

        public String getDatetimePrintable() {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
            return sdf.format(datetime.getTime());
        }

        public boolean getHe() {
            return he;
        }
        public boolean getEn() {
            return en;
        }
        public boolean getRu() {
            return ru;
        }
        public String getTitle() {
            return title;
        }
        public String getContent() {
            return content;
        }
        public boolean isPinned() {
            return pinned;
        }
        public boolean isDeleted() { return deleted; }


        /**
         * The language comes from the cumta_language preference, defaulting to "he"; "ru" selects
         * Russian strings and any other value English.
         */
        public void shareNews(Context context) {
            SharedPreferences sharedPreferences;
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String lang = sharedPreferences.getString("cumta_language", "he");

            String newsTitle;
            if (lang.equals("he")) {
                newsTitle = "*הודעת מערכת (" + this.getDatetimePrintable() + ")*";
            } else if(lang.equals("ru")) {
                newsTitle = "*Системное сообщение (" + this.getDatetimePrintable() + ")*";
            } else {
                newsTitle = "*System Message (" + this.getDatetimePrintable() + ")*";
            }

            // The regex turns <br>, <br/>, <br /> and forms with several spaces before the
            // optional slash into newlines. Other HTML tags stay in the text, and the match is
            // case-sensitive, so <BR> is kept. content must not be null here.
            String news = newsTitle + ":\n\n" + this.content.replaceAll("<br *\\/?>", "\n");

            if (lang.equals("he")) {
                news += "\n\n נשלח באמצעות כומתה - צבע אדום: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts";
            } else if(lang.equals("ru")) {
                news += "\n\n Отправлено с помощью кумта - сирена: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts";
            } else {
                news += "\n\n Sent via Cumta - Red Alert: https://play.google.com/store/apps/details?id=com.rallelia.cumtaalerts";
            }

            Intent sendIntent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK on this intent and the chooser lets sharing start from a
            // non-Activity context.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, newsTitle);
            sendIntent.putExtra(Intent.EXTRA_TEXT,  news);
            Intent chooser = Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_via));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }

}
