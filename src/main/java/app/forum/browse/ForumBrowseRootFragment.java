/*
 * Hosts the forum browse screen as a container for one child. It reads a module id from its
 * arguments when its view is created. Once the activity exists, it adds a ForumBrowseFragment
 * carrying that id into R.id.forum_browse_root_frame, unless a child with that tag already exists.
 * On resume it registers itself with the host activity's refresh callback.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.academia.psc.learning.app.R;
import com.appyet.activity.MainActivity;

import app.ui.FragmentRefreshCallback;
import app.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

    /**
     * Copied from the "ModuleId" argument in onCreateView and handed to the child. onCreateView
     * runs before onActivityCreated, so the posted runnable reads a value that has already been
     * set.
     */
    private long moduleId;

    public ForumBrowseRootFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A zero-delay post runs the child transaction on a later pass of the main thread's
            // message loop, not inside this lifecycle callback. The isAdded check covers the
            // fragment being removed before the runnable gets to run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ForumBrowseRootFragment.this.isAdded()) {
                        return;
                    }
                    FragmentManager fm = getChildFragmentManager();
                    // Lookup by tag means a child kept across re-creation (it retains its
                    // instance) is reused rather than added a second time.
                    Fragment f = fm.findFragmentByTag("ForumBrowseFragment");
                    if (f == null) {

                        f = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        f.setArguments(args);
                        f.setRetainInstance(true);
                        FragmentTransaction t = fm.beginTransaction();
                        t.replace(R.id.forum_browse_root_frame, f, "ForumBrowseFragment");
                        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        t.commit();
                    }
                }
            }, 0L);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires non-null arguments; if the "ModuleId" key is absent, getLong returns 0.
        moduleId = this.getArguments().getLong("ModuleId");

        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            // Any host other than MainActivity throws ClassCastException here, which is caught and
            // logged, and no refresh callback is set.
            MainActivity activity = (MainActivity) getActivity();
            activity.setRefreshCallback(new FragmentRefreshCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }
}
