package app.list;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.academia.psc.learning.app.R;
import com.appyet.context.ApplicationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The files screen: the files of the app's download folder; a row's menu deletes its file.
 */
public class FileListFragment extends Fragment {
    public FileListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.file_list, container, false);
        File[] found = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        List<File> files = new ArrayList<File>(Arrays.asList(found != null ? found : new File[0]));
        adapter = new FileListAdapter(appContext, files, R.layout.file_list_item);
        adapter.setListener((position, view) -> {
            File file = adapter.getItem(position);
            PopupMenu menu = new PopupMenu(getActivity(), view);
            menu.getMenu().add(R.string.delete);
            menu.setOnMenuItemClickListener(item -> {
                if (file.delete()) {
                    adapter.removeFile(file);
                }
                return true;
            });
            menu.show();
        });
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        return list;
    }
}
