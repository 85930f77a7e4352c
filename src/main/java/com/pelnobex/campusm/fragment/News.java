/*
 * Hosts the news screen, swapping one child container between a feed list and a feed manager, and
 * keeps an editing flag across re-creation. The edit menu item calls setupEditor, which switches
 * to the manager and installs done and discard buttons. Done first sends the feeds back home
 * through the host activity, and both buttons then return to the list. onResume re-applies
 * whichever mode isEditing holds, and onPause restores the host's action bar.
 */
package com.pelnobex.campusm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.exeterevents.R;

public class News extends Fragment {
  /**
   * Saved in onSaveInstanceState and read back in onCreateView, so an edit session survives
   * re-creation.
   */
  private boolean isEditing = false;
  private View v;
  /**
   * Taken from saved state, else from the "desc" argument, else empty; passed on to NewsList under
   * "title".
   */
  private String title;
  private NewsManager newsManager;
  private NewsList newsList;
  private static final int MODE_LIST = 0;
  private static final int MODE_EDIT = 1;

  public News() {
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    v = inflater.inflate(R.layout.fragment_news,null);

    if (savedInstanceState != null){
      if (savedInstanceState.containsKey("title")) title = savedInstanceState.getString("title");
      isEditing = savedInstanceState.getBoolean("isEditing",false);
    }
    else{
      if (getArguments() != null) title = getArguments().getString("desc");
      else title = "";
    }

    setupFragments();
    setHasOptionsMenu(true);
    return v;
  }

  private void setupFragments(){
    // Each child is built once per instance and reused on every mode switch.
    if (newsList==null){
      Bundle listArgs = new Bundle();
      listArgs.putString("title",title);
      newsList = new NewsList();
      newsList.setArguments(listArgs);
    }
    if (newsManager==null) newsManager = new NewsManager();
  }

  private void replaceFragment(int id, Fragment f){
    // Exceptions from the transaction, such as an IllegalStateException from committing after
    // state was saved, are printed and ignored, and the current child stays in place.
    try{
      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      ft.replace(id, f);
      ft.commit();
    }
    catch (Exception e){
      e.printStackTrace();
    }

  }

  public void setTitle(){
    ((FragmentHolder)getActivity()).setTitle(title);
  }

  public void onResume(){
    super.onResume();
    setTitle();
    if (isEditing){
      setMode(MODE_EDIT);
      setupDoneDiscard();
    }
    else{
      setMode(MODE_LIST);
    }

  }

  public void onPause() {
    super.onPause();
    ((FragmentHolder)getActivity()).resetActionBar();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("title",title);
    outState.putBoolean("isEditing",isEditing);
    super.onSaveInstanceState(outState);
  }

  private void setupEditor(){
    isEditing = true;
    setMode(MODE_EDIT);
    setupDoneDiscard();
  }

  /**
   * After swapping the child it invalidates the options menu, so onCreateOptionsMenu runs again
   * and shows or hides the edit item to match isEditing.
   */
  private void setMode(int mode){
    // The edit container is hidden in both modes; either child goes into fvList.
    FrameLayout fvEdit = (FrameLayout) v.findViewById(R.id.fvEdit);
    fvEdit.setVisibility(View.GONE);
    if (mode==MODE_LIST){
      replaceFragment(R.id.fvList, newsList);
    }
    else{
      replaceFragment(R.id.fvList, newsManager);
    }
    ((FragmentHolder)getActivity()).supportInvalidateOptionsMenu();


  }

  private void setupDoneDiscard(){
    View.OnClickListener discardAction = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doDoneDiscardAction();
      }
    };

    View.OnClickListener doneAction = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((FragmentHolder)getActivity()).sendFeedsBackHome();
        doDoneDiscardAction();
      }
    };

    ((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneAction, discardAction);
  }

  /**
   * Shared ending for done and discard: normal action bar, list mode, editing off.
   */
  private void doDoneDiscardAction(){
    ((FragmentHolder) getActivity()).resetActionBar();
    setMode(MODE_LIST);
    isEditing = false;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.news_manage,menu);
    MenuItem edit = menu.findItem(R.id.action_edit);
    // Hidden while editing, since the done and discard buttons take over.
    if (isEditing){
      edit.setVisible(false);
    }
    else{
      edit.setVisible(true);
      edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
          setupEditor();
          return true;
        }
      });
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_edit) {

    }
    return super.onOptionsItemSelected(item);
  }

}
