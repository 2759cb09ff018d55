package app.feed.ui;

import androidx.fragment.app.Fragment;

/** Parent of feed lists shown as tabs: such a list leaves the action bar and title to it. */
public class HomeTabsFragment extends Fragment {
}
