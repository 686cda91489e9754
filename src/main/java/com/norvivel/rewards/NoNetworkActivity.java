package com.norvivel.rewards;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/** Tells the user that there is no internet connection. */
public class NoNetworkActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
    }
}
