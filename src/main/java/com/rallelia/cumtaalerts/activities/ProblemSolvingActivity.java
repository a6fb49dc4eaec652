package com.rallelia.cumtaalerts.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.fragment.ProblemSolvingFragment;
import com.rallelia.cumtaalerts.fragment.problem_solving_fragments.NoAlertsFragment;
import com.rallelia.cumtaalerts.utils.BasicUtils;

/**
 * Shows the problem-solving screen, and the screens it links to, in R.id.container. The action
 * ACTION_OPEN_NO_ALERTS opens the "no alerts" screen directly.
 */
public class ProblemSolvingActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    public static final String ACTION_OPEN_NO_ALERTS = "com.rallelia.cumtaalerts.action.OPEN_NO_ALERTS_PROBLEM_SOLVING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_solving);
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("cumta_language", "he").equals("he"))
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.problem_solving_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the shown screen itself.
        if (savedInstanceState == null) {
            Fragment fragment = ACTION_OPEN_NO_ALERTS.equals(getIntent().getAction()) ? new NoAlertsFragment() : new ProblemSolvingFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * Opens a linked preference screen on top of the current one, as MainActivity does.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(pref.getExtras());
        fragment.setTargetFragment(caller, 0);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * The up arrow acts as back: it pops a linked screen, and leaves from the first one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BasicUtils.withChosenLanguage(newBase));
    }
}
