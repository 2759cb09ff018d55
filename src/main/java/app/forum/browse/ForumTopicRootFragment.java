package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.academia.psc.learning.app.R;

/**
 * Parent of a topic list tab (Subscribed, Unread, ...). Its layout owns forum_topic_root_frame,
 * where the list and the topic lists it opens go, and forum_browse_root_frame, where the forums
 * it opens are browsed.
 */
public class ForumTopicRootFragment extends Fragment {

    /** The arguments are those of the ForumTopicFragment it shows. */
    public static ForumTopicRootFragment newInstance(Bundle topicArguments) {
        ForumTopicRootFragment fragment = new ForumTopicRootFragment();
        fragment.setArguments(topicArguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }
}
