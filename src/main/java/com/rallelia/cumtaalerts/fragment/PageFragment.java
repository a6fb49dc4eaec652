/*
 * Shows a page of HTML text with tappable links, plus either a continue button or, for the report
 * type, a contact form that posts a JSON report to a server. onCreateView reads the page type,
 * content and button flag from the arguments, inflates page_view into rootView, then calls
 * runNormalPage or runReportPage. Both of those look their views up through rootView, so it must
 * be set before either runs. The report path gathers the form fields, notification settings, the
 * stored preferences and device details, sends them with OkHttp without blocking, and reports the
 * outcome in a snackbar.
 */
package com.rallelia.cumtaalerts.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.utils.BasicUtils;
import com.rallelia.cumtaalerts.activities.MainActivity;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads three arguments: "type" (NORMAL_PAGE or REPORT_PAGE), "content" (HTML text) and
 * "IsNextButton".
 */
public class PageFragment extends Fragment {

    /**
     * Values of the "type" argument; any other value leaves only the bare inflated layout.
     */
    public static final int NORMAL_PAGE = 0;
    public static final int REPORT_PAGE = 1;
    /**
     * This instance's view. The run methods read it instead of a local.
     */
    public View rootView;
    /**
     * Content type of the report request body; its UTF-8 charset is also used to encode the JSON
     * text.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Every branch inflates the same page_view layout; the type only decides which of its
        // views are filled and shown. Without arguments the layout is returned as inflated.
        Bundle bundle = getArguments();

        if(bundle != null){
            int type = bundle.getInt("type", NORMAL_PAGE);

            if (type == NORMAL_PAGE) {
                rootView = inflater.inflate(R.layout.page_view, container, false);
                String content = bundle.getString("content", "Error");
                // The button flag defaults to false here, but to true for a report page, so a
                // report page given no flag still gets its send button.
                boolean isNextButton = bundle.getBoolean("IsNextButton", false);

                runNormalPage(content, isNextButton);

            } else if (type == REPORT_PAGE) {
                rootView = inflater.inflate(R.layout.page_view, container, false);
                String content = bundle.getString("content", "Error");
                boolean isNextButton = bundle.getBoolean("IsNextButton", true);

                // container is passed so the snackbars have a parent view and a way to post back
                // to the UI thread.
                runReportPage(content, isNextButton, container);

            } else {
                rootView = inflater.inflate(R.layout.page_view, container, false);
            }
        } else {
            rootView = inflater.inflate(R.layout.page_view, container, false);
        }
        return rootView;
    }

    private void runNormalPage(String content, boolean isNextButton) {
        TextView textView = (TextView) rootView.findViewById(R.id.info_text);
        // Html.fromHtml parses the content as HTML, and LinkMovementMethod makes its links respond
        // to taps; a missing "content" shows the literal text "Error".
        textView.setText(Html.fromHtml(content));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (isNextButton) {
            Button button = (Button) rootView.findViewById(R.id.continue_button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                // The cast requires the hosting activity to be a MainActivity; the tap asks it to
                // change fragment, passing 0.
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).changeFragment(0);
                }
            });
        } else {
            // With no button, the scroll view's margins are set to 0 on all sides; the cast
            // requires the scroll view's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.scrollView).getLayoutParams();
            lay.setMargins(0, 0, 0, 0);
            rootView.findViewById(R.id.scrollView).setLayoutParams(lay);
        }
    }

    private void runReportPage(String content, boolean isNextButton, final ViewGroup container){
        // The four form inputs are made visible only on a report page; runNormalPage leaves them
        // as the layout defines them.
        final EditText nameInput = (EditText) rootView.findViewById(R.id.nameEdit);
        final EditText emailInput = (EditText) rootView.findViewById(R.id.emailEdit);
        final EditText phoneInput = (EditText) rootView.findViewById(R.id.phoneEdit);
        final EditText messageInput = (EditText) rootView.findViewById(R.id.messageEdit);

        nameInput.setVisibility(View.VISIBLE);
        emailInput.setVisibility(View.VISIBLE);
        phoneInput.setVisibility(View.VISIBLE);
        messageInput.setVisibility(View.VISIBLE);

        TextView textView = (TextView) rootView.findViewById(R.id.info_text);
        textView.setText(Html.fromHtml(content));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (isNextButton) {
            final Button send = (Button) rootView.findViewById(R.id.continue_button);
            // The context is captured now for the delayed runnable and the network callback,
            // because getContext() returns null once the fragment is detached.
            final Context ctx = getContext();
            send.setText(getResources().getString(R.string.send_hebrew));
            send.setVisibility(View.VISIBLE);

            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap disables and grays the button before any check. The timer
                    // re-enables it after 10000 ms (10 s) and restores the send label, which may
                    // have been replaced by report_sent. A rejected form also stays disabled until
                    // then.
                    send.setClickable(false);
                    send.setTextColor(Color.GRAY);

                    // Handler() binds to the calling thread's looper, here the main thread,
                    // because onClick runs there.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            send.setClickable(true);
                            send.setTextColor(Color.WHITE);
                            send.setText(ctx.getResources().getString(R.string.send_hebrew));
                        }
                    }, 10000);

                    // Get Firebase token
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // "Error" is sent as the token when none has been stored.
                    String firebaseToken = prefs.getString("cumta_firebase_token", "Error");

                    // Notifications settings
                    SharedPreferences serverPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // With nothing stored, alerts count as on, silent and GPS alerts as off, and
                    // both area lists as the all_areas string.
                    Boolean isMainNotifications = serverPrefs
                            .getBoolean("notifications_receive_alerts", true);
                    String mainAreas = serverPrefs
                            .getString("notifications_new_selected_cities", getResources().getString(R.string.all_areas));
                    Boolean isSecondaryNotification = serverPrefs
                            .getBoolean("notifications_silent_alerts", false);
                    String secondaryAreas = serverPrefs
                            .getString("notifications_new_secondary_selected_cities", getResources().getString(R.string.all_areas));
                    Boolean isGpsAlert = serverPrefs
                            .getBoolean("notifications_gps_alerts", false);

                    // Settings Full data
                    SharedPreferences sharedPref =
                            PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Every stored preference except the five keys removed below goes into
                    // full_data.
                    Map<String, ?> allEntries = sharedPref.getAll();
                    allEntries.remove("cumta_recent_file_new");
                    allEntries.remove("cumta_new_areas");
                    allEntries.remove("cumta_custom_names");
                    allEntries.remove("cumta_new_cities");
                    allEntries.remove("cumta_local_areas");

                    JSONArray fullData = new JSONArray();

                    // Each entry becomes its own one-key object with the value as text. For
                    // example, a stored false under "notifications_gps_alerts" gives
                    // {"notifications_gps_alerts":"false"}, and the array collects one such object
                    // per key.
                    for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put(entry.getKey(), entry.getValue().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        fullData.put(jsonObject);
                     }

                    // The message is required, and so is at least one contact field. For example,
                    // message "x", email "", phone "050" passes; message "x" with both contact
                    // fields empty shows the snackbar and sends nothing.
                    if (messageInput.getText().toString().equals("") || (emailInput.getText().toString().equals("") && phoneInput.getText().toString().equals(""))) {
                        Snackbar.make(container, getResources().getString(R.string.make_sure_entered), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // The label changes as soon as the request is queued, before the server
                    // answers; the snackbar in the callback reports the real outcome.
                    send.setText(getResources().getString(R.string.report_sent));

                    // isIgnoringBatteryOptimizations exists from API 23 (M). Below that, a fixed
                    // text replaces "true"/"false".
                    String is_fixed_optimization;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                        is_fixed_optimization = Boolean.toString(pm.isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName()));
                    } else {
                        is_fixed_optimization = "Below Android M";
                    }


                    // Every value is sent as a string: the booleans through Boolean.toString, and
                    // full_data as the serialized array text, so the nested JSON reaches the
                    // server as a string.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("name", nameInput.getText().toString());
                        json.put("email", emailInput.getText().toString());
                        json.put("phone", phoneInput.getText().toString());
                        json.put("message", messageInput.getText().toString());
                        json.put("token", firebaseToken);
                        json.put("device", Build.DEVICE);
                        json.put("model", Build.MODEL + " (" + Build.PRODUCT + ")");
                        json.put("os", System.getProperty("os.version"));
                        json.put("device_id", Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID));
                        json.put("android", Build.VERSION.SDK_INT + "(" +Build.VERSION.RELEASE + ")");
                        json.put("version", "0.98.8");
                        json.put("is_fixed_optimization", is_fixed_optimization);


                        json.put("is_main", Boolean.toString(isMainNotifications));
                        json.put("main_areas", mainAreas);
                        json.put("is_second", Boolean.toString(isSecondaryNotification));
                        json.put("second_areas", secondaryAreas);
                        json.put("is_gps", Boolean.toString(isGpsAlert));
                        json.put("full_data", fullData.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A new client is built for each tap that passes validation.
                    OkHttpClient client = new OkHttpClient();

                    RequestBody body = RequestBody.create(JSON, json.toString());
                    // The address comes from BasicUtils.serverUrl, which is given the context and
                    // a fixed address; the request is a POST of the JSON body.
                    Request request = new Request.Builder()
                            .url(BasicUtils.serverUrl(getContext(), "https://alerts.example/systems/app/android/report.php"))
                            .post(body)
                            .build();
                    // enqueue returns at once. Both callbacks run on OkHttp's worker thread, not
                    // the main thread, so the snackbar is posted to the container, with the
                    // activity's resources: the fragment may be gone by then.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Called when no response arrives, for example on a network error or
                            // timeout.
                            showResult(R.string.report_not_sent);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Only a successful status counts as sent. The body is only logged.
                            showResult(response.isSuccessful() ? R.string.report_sent : R.string.report_not_sent);
                            try {
                                // string() reads the whole body and closes it, which releases the
                                // response.
                                Log.d("CumtaReport", response.body().string());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Both outcomes go through here, so the snackbar is always shown from the
                        // UI thread.
                        private void showResult(final int text) {
                            container.post(new Runnable() {
                                public void run() {
                                    Snackbar.make(container, ctx.getResources().getString(text), Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // Same margin reset as on a normal page without a button.
            RelativeLayout.LayoutParams lay = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.scrollView).getLayoutParams();
            lay.setMargins(0, 0, 0, 0);
            rootView.findViewById(R.id.scrollView).setLayoutParams(lay);
        }
    }

    /**
     * Removes rootView from its parent, leaving the parent's other children.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // rootView is null if onCreateView never ran, and getParent() is null once it is already
        // detached, so only an attached view is removed.
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }
        }
    }
}
