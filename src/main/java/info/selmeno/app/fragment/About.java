/*
 * Shows the app's about page in a fragment by inflating the about layout.
 */
package info.selmeno.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.selmeno.app.R;

/**
 * Page about the app.
 */
public class About extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated view to the container to the fragment
        // machinery, which adds it itself.
        return inflater.inflate(R.layout.about, container, false);
    }
}
