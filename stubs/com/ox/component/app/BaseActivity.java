// Stand-in for the app maker's base activity (com.ox.component.app.BaseActivity); the app's own
// activities build on it.
package com.ox.component.app;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
