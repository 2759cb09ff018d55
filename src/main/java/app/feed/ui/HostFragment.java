package app.feed.ui;

import androidx.fragment.app.Fragment;

/** Parent that hosts a feed list with its own search: the list then hides the app-bar search field. */
public class HostFragment extends Fragment {
}
