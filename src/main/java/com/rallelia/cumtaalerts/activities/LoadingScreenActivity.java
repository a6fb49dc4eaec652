package com.rallelia.cumtaalerts.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallelia.cumtaalerts.R;
import com.rallelia.cumtaalerts.utils.BasicUtils;

/**
 * The loading screen NotificationsActions shows while it refreshes the recent list before opening
 * an alert, a message or a map. It finishes once that screen covers it.
 */
public class LoadingScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_main);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BasicUtils.withChosenLanguage(newBase));
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
