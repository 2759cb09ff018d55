package app.ui;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** Ties the activity's refresh action to the fragment it shows. */
public class FragmentRefreshCallback {
    public final MainActivity activity;
    public final Fragment fragment;

    public FragmentRefreshCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
