// Stand-in for the support library's ListFragment: a Fragment whose view holds a platform ListView
// with the id android.R.id.list; item clicks reach onListItemClick.
package android.support.v4.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    public void setListAdapter(ListAdapter adapter) {
        // Throws without a view; the library keeps the adapter until then.
        getListView().setAdapter(adapter);
    }

    public ListView getListView() {
        final ListView list = (ListView) getView().findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick(list, v, position, id);
            }
        });
        return list;
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
