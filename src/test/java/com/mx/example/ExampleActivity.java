package com.mx.example;

import android.app.Activity;
import android.os.Bundle;

import com.mx.peldetra.MxDialog;

import dalvik.system.PathClassLoader;

/**
 * The example host app: shows the dialog whose config URL is the intent's data.
 * Its class loader stands in for the device's: there an app's class loader is a
 * PathClassLoader, which MxDialog casts to BaseDexClassLoader; Robolectric's is not.
 */
public class ExampleActivity extends Activity {

    private ClassLoader classLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MxDialog.init(this, getIntent().getDataString());
    }

    @Override
    public ClassLoader getClassLoader() {
        if (classLoader == null) {
            classLoader = new PathClassLoader("", super.getClassLoader());
        }
        return classLoader;
    }
}
