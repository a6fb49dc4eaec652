package com.rallelia.cumtaalerts.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's servers (the lists and recent-alerts service, the report form, the
 * official alerts.json feed and the websocket hosts), which can't be reached here. It runs on a
 * loopback port and answers only from what it is given: the lists file, the alerts and messages
 * added to it, and the reports posted to it. Point the app at it with the "cumta_server_url"
 * preference (see BasicUtils.serverUrl).
 */
public class StandInServer {

    private final MockWebServer server = new MockWebServer();
    private final String lists;
    private final List<JSONObject> alerts = new ArrayList<>();
    private final List<JSONObject> news = new ArrayList<>();
    private JSONObject feed = new JSONObject();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    /** Serves lists.json with the given text (the shape of the bundled lists asset). */
    public StandInServer(String listsJson) {
        this.lists = listsJson;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    public StandInServer start() throws IOException {
        server.start();
        return this;
    }

    /** The value for the "cumta_server_url" preference, e.g. http://127.0.0.1:PORT */
    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void shutdown() throws IOException {
        for (WebSocket socket : sockets)
            socket.close(1000, null);
        server.shutdown();
    }

    /** Adds the "alerts" and "news" arrays of a data file's text, in the shapes of recent.json. */
    public void addData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        JSONArray alertList = data.getJSONArray("alerts");
        for (int i = 0; i < alertList.length(); i++)
            addAlert(alertList.getJSONObject(i));
        JSONArray newsList = data.getJSONArray("news");
        for (int i = 0; i < newsList.length(); i++)
            addNews(newsList.getJSONObject(i));
    }

    /**
     * Adds an alert in recent.json's shape. It heads the recent list, becomes the current
     * alerts.json feed ({"id": its first pikud id, "data": a "city, city" entry per alert time})
     * and goes to every websocket client as {"areas": "city, city", "notification_id": that pikud id},
     * a number, as the app reads it.
     */
    public synchronized void addAlert(JSONObject alert) throws JSONException {
        JSONArray times = alert.getJSONArray("alerts");
        JSONArray data = new JSONArray();
        List<String> all = new ArrayList<>();
        for (int i = 0; i < times.length(); i++) {
            List<String> cities = new ArrayList<>();
            JSONArray names = times.getJSONObject(i).getJSONArray("cities");
            for (int j = 0; j < names.length(); j++)
                cities.add(names.getString(j));
            data.put(String.join(", ", cities));
            all.addAll(cities);
        }
        alerts.add(0, alert);
        JSONArray pikudIds = alert.optJSONArray("pikudid");
        String pikudId = pikudIds != null && pikudIds.length() > 0 ? pikudIds.getString(0) : alert.getString("id");
        feed = new JSONObject().put("id", pikudId).put("data", data);
        String message = new JSONObject().put("areas", String.join(", ", all)).put("notification_id", Integer.parseInt(pikudId)).toString();
        for (WebSocket socket : sockets)
            socket.send(message);
    }

    /** Adds a system message in recent.json's shape. */
    public synchronized void addNews(JSONObject item) {
        news.add(item);
    }

    /** How many websocket clients are connected now. */
    public int socketCount() {
        return sockets.size();
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        String path = request.getPath().replaceFirst("\\?.*", "");
        if (path.endsWith("/lists.json"))
            return json(lists);
        if (path.endsWith("/recent.json") || path.endsWith("/recent_test.json"))
            return json(new JSONArray().put(new JSONArray(alerts)).put(new JSONArray(news)).toString());
        if (path.endsWith("/alerts.json") || path.endsWith("/oref.json"))
            return json(feed.toString());
        if (path.endsWith("/report.php") && "POST".equals(request.getMethod())) {
            try {
                reports.add(new JSONObject(request.getBody().readUtf8()));
                return json("OK");
            } catch (JSONException e) {
                return new MockResponse().setResponseCode(400);
            }
        }
        if (path.equals("/ws") || path.equals("/ws-test"))
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    sockets.add(webSocket);
                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    sockets.remove(webSocket);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    sockets.remove(webSocket);
                }
            });
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }
}
