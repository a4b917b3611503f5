/*
 * Each lifecycle override first calls its Fragment super method, where it has one, and then the
 * matching hook, so every hook runs after the framework has done its own work for that step.
 */
package com.alnovan.droid.timesfree.v2.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hands the fragment lifecycle to the onV* methods that subclasses override.
 */
public class VerveFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Whatever onVCreateView returns becomes the fragment's view.
        return onVCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onVSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        onVResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        onVPause();
    }

    /**
     * Subclasses override this to build their view; the default null leaves the fragment with no
     * UI.
     */
    public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onVSaveInstanceState(Bundle outState) {
    }

    public void onVResume() {
    }

    public void onVPause() {
    }
}
