package com.appyet.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;

/**
 * The launcher: the home list of the app's modules; a module opens in main_content_frame.
 */
public class MainActivity extends AppCompatActivity {
    public ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
