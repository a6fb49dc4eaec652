/*
 * Shows a list of recent items, either alerts or news depending on the "typeAdapter" argument. The
 * list has swipe-to-delete, pull-to-refresh, an empty-list message, a banner ad and a warning row
 * while the app is not exempt from battery optimization. onCreateView wires the warning and calls
 * setAlertsList, which creates the SwipeHelper and starts an initial RecentsUpdater load. Each
 * load's callback calls updateLists, which rebuilds the adapter and touch helper and stops the
 * refresh spinner. Deleting an item records its id in the "cumta_removed_alerts" preference set,
 * capped at 50 ids.
 */
package com.rallelia.cumtaalerts.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.activities.ProblemSolvingActivity;
import com.rallelia.cumtaalerts.adapters.RecentAlertsAdapter;
import com.rallelia.cumtaalerts.services.RecentsUpdater;
import com.rallelia.cumtaalerts.structures.MainPageList;
import com.rallelia.cumtaalerts.utils.OnFragmentInteractionListener;
import com.rallelia.cumtaalerts.utils.SwipeHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class RecentAlertsFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created in setAlertsList during onCreateView; onResume and updateLists use it without a null
     * check, so they rely on the view having been created first.
     */
    public SwipeHelper swipeController = null;
    /**
     * The touch helper attached to list; kept so the previous one can be detached when updateLists
     * builds a new one.
     */
    private ItemTouchHelper itemTouchhelper;
    /**
     * Decides which empty-list message updateNoHistoryMessage shows.
     */
    private RecentAlertsAdapter.TypeAdapter typeAdapter;
    /**
     * The warning row; it can be null if the layout has no such view, and every use checks for
     * that.
     */
    private TextView backgroundStatus;
    /**
     * This instance's views.
     */
    public View rootView;
    public RecyclerView list;
    public RecyclerView newsList;
    private AdView mAdView;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_item_list, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        list = (RecyclerView) rootView.findViewById(R.id.item_list);
        newsList = (RecyclerView) rootView.findViewById(R.id.news_list);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swiperefresh_recent_alerts);

        Bundle bundle = getArguments();
        // The fragment must be created with arguments holding a RecentAlertsAdapter.TypeAdapter
        // under "typeAdapter".
        typeAdapter = (RecentAlertsAdapter.TypeAdapter) bundle.getSerializable("typeAdapter");

        backgroundStatus = rootView.findViewById(R.id.background_not_allowed);

        if (backgroundStatus != null) {
            backgroundStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the warning opens ProblemSolvingActivity with a custom action string
                    // and logs a select_content analytics event.
                    Intent problemSolving = new Intent(RecentAlertsFragment.this.getContext(), ProblemSolvingActivity.class);
                    problemSolving.setAction("com.rallelia.cumtaalerts.action.OPEN_NO_ALERTS_PROBLEM_SOLVING");
                    startActivity(problemSolving);

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "open_type");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Clicked_Open_Background_Bug");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "open_type");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            });

            // Called only when the warning row exists, so it starts out matching the current
            // battery setting.
            updateProblemStatus();
        }

        // Must run after list and mSwipeRefreshLayout are found, because the SwipeHelper and the
        // refresh listener use them.
        setAlertsList();

        mAdView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads the banner with a default AdRequest.
        mAdView.loadAd(adRequest);

        return rootView;
    }

    @Override
    public void onResume() {
        // Swiping is re-enabled on every resume. The empty message and the warning are then
        // rechecked, since the battery setting may have changed while another screen was open.
        swipeController.allowedSwipe = true;
        super.onResume();
        updateNoHistoryMessage();
        updateProblemStatus();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise the
            // exception is rethrown with a message naming the activity. The reference is cleared
            // in onDetach.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * An exempt app hides the warning; true gives GONE and false gives VISIBLE.
     */
    private void setProblemStatus(boolean isFixedAutostart) {
        if (backgroundStatus != null) {
            if(isFixedAutostart)
                backgroundStatus.setVisibility(View.GONE);
            else
                backgroundStatus.setVisibility(View.VISIBLE);
        }
    }

    private void updateProblemStatus() {
        // Battery optimization exists from API 23 (M); older versions count as exempt, so the
        // warning stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            boolean isWhiteListing = pm.isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName());
            setProblemStatus(isWhiteListing);
        } else {
            setProblemStatus(true);
        }
    }

    private void setAlertsList() {
        String deleteText = getResources().getString(R.string.delete);
        // Adds one delete button under each swiped row of list.
        swipeController = new SwipeHelper(getContext(), list) {
            @Override
            public void instantiateUnderlayButton(final RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {

                underlayButtons.add(new SwipeHelper.UnderlayButton(
                        deleteText,
                        0,
                        Color.parseColor("#FF3C30"),
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int position) {
                                // The id is read before removeItem, because after removal the same
                                // position refers to a different item.
                                int cumta_id = ((RecentAlertsAdapter)recyclerView.getAdapter()).getCumtaIdByPos(position);
                                ((RecentAlertsAdapter)recyclerView.getAdapter()).removeItem(position);

                                Set<String> cumtaRemovedAlerts = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("cumta_removed_alerts", null);
                                ArrayList<String> previousSetToArray;
                                if (cumtaRemovedAlerts != null) {
                                    previousSetToArray = new ArrayList<>(cumtaRemovedAlerts);
                                } else {
                                    previousSetToArray = new ArrayList<>();
                                }

                                // Example: 50 stored ids plus this one makes 51, so one is dropped
                                // to keep 50. The stored set has no order, so index 0 is whichever
                                // id the set's iteration gave first, not necessarily the oldest.
                                previousSetToArray.add(Integer.toString(cumta_id));
                                if (previousSetToArray.size() > 50)
                                    previousSetToArray.remove(0);

                                // A fresh HashSet is stored, which also collapses duplicate ids,
                                // rather than the set returned by getStringSet.
                                Set<String> set = new HashSet<>();
                                set.addAll(previousSetToArray);
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putStringSet("cumta_removed_alerts", set).apply();

                                updateNoHistoryMessage();
                            }
                        }
                ));
            }
        };

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-to-refresh runs a full load; its callback rebuilds the lists
                        // through updateLists.
                        RecentsUpdater alertsUpdater = new RecentsUpdater(getContext(), RecentsUpdater.TypeUpdate.FULL_LOAD);
                        alertsUpdater.run(new Callable<Void>() {
                            @Override
                            public Void call() {
                                updateLists(getContext());
                                return null;
                            }
                        });
                        // The empty message is refreshed right after the update starts, and again
                        // by updateLists when the callback runs.
                        updateNoHistoryMessage();
                    }
                });

        // The spinner is shown for the initial load and turned off in updateLists.
        mSwipeRefreshLayout.setRefreshing(true);
        RecentsUpdater recentUpdater = new RecentsUpdater(getContext(), RecentsUpdater.TypeUpdate.INITIAL_LOAD);
        recentUpdater.run(new Callable<Void>() {
            @Override
            public Void call() {
                updateLists(getContext());
                return null;
            }
        });
        updateNoHistoryMessage();
    }

    /**
     * Each call builds a new adapter and a new ItemTouchHelper, which takes the previous one's place.
     */
    public void updateLists(Context context) {
        // Re-enables swiping on the shared SwipeHelper before the new adapter is attached to it.
        swipeController.swipeActivated = true;

        RecentAlertsAdapter alertsAdapter = new RecentAlertsAdapter(context, swipeController, typeAdapter);

        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(alertsAdapter);

        // The old helper is detached first so that only one helper handles swipes on list.
        if (itemTouchhelper != null)
            itemTouchhelper.attachToRecyclerView(null);
        itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(list);

        // Stops the spinner for both the initial load and a pull-to-refresh.
        mSwipeRefreshLayout.setRefreshing(false);
        updateNoHistoryMessage();
    }

    public void updateNoHistoryMessage() {
        // Counts come from the MainPageList singleton. FULL and NEWS each show their own message
        // when their count is 0, and any other type leaves the view untouched.
        if (typeAdapter == RecentAlertsAdapter.TypeAdapter.FULL) {
            if (MainPageList.getInstance().getViewAlertAmount() == 0) {
                rootView.findViewById(R.id.empty_history).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.empty_history)).setText(R.string.empty_history);
            } else {
                rootView.findViewById(R.id.empty_history).setVisibility(View.GONE);
            }
        } else if (typeAdapter == RecentAlertsAdapter.TypeAdapter.NEWS) {
            if (MainPageList.getInstance().getViewNewsAmount() == 0) {
                rootView.findViewById(R.id.empty_history).setVisibility(View.VISIBLE);
                ((TextView)rootView.findViewById(R.id.empty_history)).setText(R.string.empty_system_messages);
            } else {
                rootView.findViewById(R.id.empty_history).setVisibility(View.GONE);
            }
        }
    }
}
