/*
 * Base activity that turns on AppCompat vector drawables from resources once, when the class
 * loads, and opens the private "MobileDialer" preferences each time an activity is created.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class BaseActivity extends AppCompatActivity {
    private SharedPreferences pref;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
    }

    private void initLanguage() {
    }
}
