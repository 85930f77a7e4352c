/*
 * Shows the app's news feeds in a drag-sortable list. Tapping a row opens that feed, and the order
 * menu item turns on drag mode with a done button. Rows come from app.feeds through a
 * NewsListAdapter rebuilt on each resume. A drop moves the row in the adapter and stores its new
 * position through the app's data helper. Done turns dragging off, restores the action bar and
 * sends the feeds back home through the host activity.
 */
package com.pelnobex.campusm.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.news.NewsListAdapter;

import java.util.HashMap;

public class NewsList extends Fragment {
    private cmApp app;
    private View v;
    private NewsListAdapter listAdapter;
    private DragSortListView lv;
    private String title = "";

    /**
     * Opens screen 13 of the host, with the row's "desc" as the title and its position as
     * feedindex.
     */
    private AdapterView.OnItemClickListener listlistener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id){
            Bundle args = new Bundle();
            args.putString("title",(String) ((HashMap) listAdapter.getItem(position)).get("desc"));
            args.putInt("feedindex",position);
            ((FragmentHolder)getActivity()).navigate(13,args);
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        app = (cmApp) getActivity().getApplication();
        v = inflater.inflate(R.layout.fragment_news_list, null);
        // Arguments win over saved state; the saved title is used only when there are no
        // arguments.
        if (getArguments() != null){
            if (getArguments().containsKey("title")) title = getArguments().getString("title");
        }
        else if (savedInstanceState != null){
            if (savedInstanceState.containsKey("title")) title = savedInstanceState.getString("title");
        }
        lv = (DragSortListView) v.findViewById(R.id.list);
        // Dragging starts off and is switched on only from the order menu item.
        lv.setDragEnabled(false);

        lv.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // E.g. dragging the row at index 4 to index 1 removes it, inserts it at index 1
                // and stores position 2.
                Object item = listAdapter.getItem(from);
                listAdapter.remove(item);
                listAdapter.insert(item,to);
                // The adapter is updated first so the row moves immediately. The stored order is
                // one-based.
                app.dh.reorderFeeds((String) ((HashMap)item).get("code"),to+1,app.profileId);
            }
        });

        // Logs a page hit under the current title each time the view is created.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * Builds a new adapter over app.feeds on every call, so each resume shows the app's current
     * feed list.
     */
    private void setupListView(){
        //Set the list view
        listAdapter = new NewsListAdapter(getActivity(),R.layout.listitem_newsfeed,getActivity(),app.feeds);
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(listlistener);
    }

    @Override
    public void onResume() {
        super.onResume();
        app = (cmApp) getActivity().getApplication();
        setupListView();
        if (listAdapter!=null) listAdapter.notifyDataSetInvalidated();
        // Drag mode lives on the list view and survives a pause. The new adapter takes it, and the
        // done bar is reinstalled if it is still on.
        listAdapter.setEditMode(lv.isDragEnabled());
        if (lv.isDragEnabled()){
            setupEditActionBar();
        }
        try{
            if (title != null){
                ((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title",title);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.news_feeds,menu);
        // Switches dragging on and tells the adapter before showing the done bar.
        menu.findItem(R.id.action_order).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                lv.setDragEnabled(true);
                listAdapter.setEditMode(lv.isDragEnabled());
                hackRefreshList();
                setupEditActionBar();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adds and at once removes a throwaway row, so the adapter's items end as they began. Both
     * callers run it straight after setEditMode.
     */
    private void hackRefreshList(){
        HashMap<String,String> tempItem = new HashMap<String,String>();
        tempItem.put("code","lol");
        listAdapter.add(tempItem);
        listAdapter.remove(tempItem);
    }

    private void setupEditActionBar() {
        // Does nothing while the fragment is detached from its activity.
        if (getActivity() != null) {
            ((FragmentHolder) getActivity()).setDoneActionBar(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reverses the order menu item: dragging off, adapter told, then the normal
                    // bar and menu are restored.
                    lv.setDragEnabled(false);
                    listAdapter.setEditMode(lv.isDragEnabled());
                    ((FragmentHolder) getActivity()).resetActionBar(false);
                    ((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();
                    hackRefreshList();
                    ((FragmentHolder) getActivity()).sendFeedsBackHome();
                }
            });
        }
    }

}
