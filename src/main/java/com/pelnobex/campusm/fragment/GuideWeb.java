package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.ILocationPickupListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideWeb extends Fragment {

    private WebView webview;
    private View v;
    private Handler handler;
    private SharedPreferences sp;
    private ProgressBar pbLoading;
    private cmApp app;
    private boolean isAbout =false;
    private ILocationPickupListener listener;
    
    /**
     * Scroll position as a fraction of content height; -1 means nothing was saved, so
     * onPageFinished skips the restore.
     */
    float lastScroll = -1.0f;
    
    private String title="";

    /**
     * Set to the description of the last brokered action and reset to empty by a runnable posted
     * 500 ms or 2000 ms later.
     */
    String LastAction="";
    /**
     * A pending javascript: URL from sendLocationData, run once at the end of the next page load
     * and then cleared.
     */
    String jsonPayload=null;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
    	
        super.onCreateView(inflater, container, savedInstanceState);
        
    	v = inflater.inflate(R.layout.fragment_guide_web, null);
    	handler=new Handler();
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

		app=(cmApp) getActivity().getApplication();
		
		/*
		 * Is there a saved state?
		 */
		if(savedInstanceState != null){
			// Overrides the default of -1, so the page load that follows scrolls back to the saved
			// fraction.
			if(savedInstanceState.containsKey("lastScroll")){
				lastScroll = savedInstanceState.getFloat("lastScroll");
			}
		}
    	
        return v;
    }
    
    
    /*
     * On resumption, set up the webview
     */
    @Override
    public void onResume(){
    	super.onResume();
    	// The page is rebuilt on every resume, which is why onPause stores the scroll fraction
    	// first.
    	setupWebView();
    	Dbg.d("GUIDEWEB", "Title: " + title);
    	updateActionBarTitle();
    }
    
    /*
     * Sets the correct title for the action bar
     */
    private void updateActionBarTitle(){
    	((FragmentHolder) getActivity()).getSupportActionBar().setTitle(title);
    }
    
    /*
     * Saves the last scroll progression to an instance field
     */
    @Override
    public void onPause(){
    	super.onPause();
    	lastScroll = calculateProgression(webview);
    }
    
    /*
     * Saves the last scroll progression to the bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
    	outState.putFloat("lastScroll", calculateProgression(webview));
    	super.onSaveInstanceState(outState);
    }
    
    /*
     * Returns the scroll position of the given webview as a fraction of its content height, or 0 if there is no webview
     */
    private float calculateProgression(WebView content) {
        // webview stays null until setupWebView runs in onResume, so state can be saved before any
        // page exists.
        if (content == null) {
            return 0.0f;
        }
        float positionTopView = content.getTop();
        float contentHeight   = content.getContentHeight();
        float currentScrollPosition = content.getScrollY();
        // Example: with top 0, content height 2000 and scrollY 500, this returns (500 - 0) / 2000
        // = 0.25.
        return (currentScrollPosition - positionTopView)/contentHeight;
    }
    
    /*
     * If there is a possibility to go back, then go back. Otherwise do nothing
     */
    public boolean onBackPressed(){
    	// Returning true tells the caller the back press was used for WebView history; false
    	// leaves it to the caller.
    	if(webview != null && webview.canGoBack()){
    		webview.goBack();
    		return true;
    	}
    	
    	return false;
    }
    
    
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(){
    	
		webview = (WebView) v.findViewById(R.id.webview);

		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setDomStorageEnabled(true);

		// Just using the one WebViewClient for all URLs...
		webview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pbLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				Dbg.d("GUIDEWEB", "Url: " + url);
				if(url.contains("resource://")){ // If it's a resource, make it campusm
					url = url.replace("resource://", "campusm://resource");
				}
				if(url.contains("uniloc://")){
					url=url.replace("uniloc://", "campusm://uniloc");
				}
				
		    	// Downloadable files are checked before any scheme, so a matching link never
		    	// reaches the broker or navigate.
		    	if(NetworkHelper.isFileToDownload(url)){
		    		NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
		    		return true;
		    	}
				
				if(url.contains("campusm://")){ // being used as broker, so use it and do nothing
					
					ActionBroker actionBroker=new ActionBroker(getActivity());
					ActionBroker.ActionInstance action=actionBroker.parseUrlAction(url);

					// Falls back to the legacy parser; if it throws, the trace is printed, action
					// stays null and the error below is logged.
					if (action == null) {
						try {
							action=actionBroker.parseUrlActionLegacy(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// The listener travels in the action extras, so the picker's result or cancel
					// comes back through sendLocationData.
					if(url.contains("locationPicker") && action != null){
			    		listener = new ILocationPickupListener(){

							@Override
							public void onPickupLocation(Address address,String cbid) {
								sendLocationData(cbid, address);
							}

							@Override
							public void onCancelLocationPickup(String cbid) {
								sendLocationData(cbid);
							}
			    			
			    		};
			    		
			    		action.getExtras().putParcelable(LocationPicker.ARG_LOCATION_PICKUP_LISTENER, listener);
			    	}
					
					
					if(action != null){
						// Address and stored-address pickers keep LastAction for 500 ms; all other
						// actions keep it for 2000 ms.
						if(url.contains("addressPicker") || url.contains("storedAddress")){
							LastAction=action.getDescription();
							handler.postDelayed(new Runnable(){
										@Override
										public void run() {
											LastAction="";
										}
							
							},500);
						}else{
							LastAction=action.getDescription();
							handler.postDelayed(new Runnable(){
										@Override
										public void run() {
											LastAction="";
										}
							
							},2000);
						}

						// Only the address pickers get this fragment passed along with the action.
						if(url.contains("addressPicker") || url.contains("storedAddress")){
							((FragmentHolder)getActivity()).performAction(action,GuideWeb.this);
						}else{
							((FragmentHolder)getActivity()).performAction(action);
						}
						
						
					}else{
						Dbg.e("POCKETGUIDE_WEB", "Action could not be parsed. Url: " + url);
					}
				}else if(url.contains("tel:")){
		    		// The go-home listener is removed before handing off to the dialer or the mail
		    		// chooser.
		    		app.removeGoHomeListener();
		    		Intent dialIntent = new Intent(Intent.ACTION_DIAL);
		    		dialIntent.setData(Uri.parse(url));
		    		startActivity(dialIntent);
		    	}else if(MailTo.isMailTo(url)){
		    		app.removeGoHomeListener();
		    		Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		    		startActivity(Intent.createChooser(mailIntent, "Send Email"));
		    	}else{ // if it's not an action or a resource then open a new web view with the contents
		    		
		    		// Any other URL opens in a new screen with the URL as its argument, not inside
		    		// this WebView.
		    		Bundle args=new Bundle();
					args.putString("url", url);
					((FragmentHolder) getActivity()).navigate(17, args);
		    	}

				// Always true, so the WebView itself never navigates to a clicked link.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pbLoading.setVisibility(View.GONE);
				// Restores after 300 ms. Example: top 0, content height 3000 and lastScroll 0.25
				// give 750, so it scrolls to y 750.
				if(lastScroll >= 0){
					handler.postDelayed(new Runnable(){
						@Override
						public void run(){
							// Calculate the size of the entire WebView content
							
							float webviewsize = webview.getContentHeight() - webview.getTop(); 
							
							// Scale the previous progression proportionally
							float positionInWV = webviewsize * lastScroll;
							// Align this to the WebView coordinate system
							int positionY = Math.round(webview.getTop() + positionInWV);
							// Scroll to the new location
							webview.scrollTo(0, positionY);
						}
					}, 300);
				}
				
				// Runs here because returning from the picker resumes the fragment and reloads the
				// page; clearing the payload stops it from running again.
				if(jsonPayload != null){
					webview.loadUrl(jsonPayload);
					jsonPayload = null;
				}
			}
		
		});

		// getArguments() must be non-null; a missing itemHTML joins the page as the text "null"
		// through string concatenation.
		String itemHTML = getArguments().getString("itemHTML");
		String itemCSS = getArguments().getString("itemCSS");
		title=getArguments().getString("title");
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE ,title);
		updateActionBarTitle();
		isAbout=getArguments().getBoolean("isAbout");
		String itemNo = getArguments().getString("itemNo");

		String header = "";
		String footer = "";
		String css = "";
		String javascript="";

		// Header and footer stay empty when there is no device content or the key is absent.
		HashMap<String,String> dev = app.dh.getContentForDevice("Android", app.profileId);

		if (dev != null && dev.containsKey("header")) {
			header = dev.get("header");
		}

		if (dev != null && dev.containsKey("footer")) {
			footer = dev.get("footer");
		}

		// The CSS is fetched and wrapped in a style tag only when a non-empty CSS name is given.
		if (itemCSS != null && !itemCSS.equals("")) {
			css = "<STYLE type=\"text/css\">" + app.dh.getCssForURL(itemCSS, app.profileId)	+ "</STYLE>";
		}

		if (itemNo != null) {

			ArrayList<String> js = app.dh.getJSURLForItemNo(itemNo, app.profileId);

			// Each script URL is inlined as its own script tag, in list order.
			for(String jsurl:js){
				javascript +="<script type=\"text/javascript\">" + app.dh.getJSForURL(jsurl,app.profileId) + "</script>";
			}
		}

		// The page order is header, styles, scripts, item body, then footer.
		String htmlString = header + css + javascript + itemHTML + footer;
		
		Dbg.v("CM",htmlString);
		
		// webHost must be present; a null value would throw at endsWith.
		String baseURL=app.startupData.get("webHost");
		
		// Strip the trailing slash
		if(baseURL.endsWith("/")){
			// Example: "host/" becomes "host".
			baseURL=baseURL.substring(0, baseURL.length()-1);
		}
		
		// The base URL lets relative links and assets resolve against webHost; the history URL is
		// empty.
		webview.loadDataWithBaseURL(baseURL, htmlString, "text/html", "UTF-8", "");
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
    	// Adds no items of its own.
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
	

	public void sendLocationData(String cbID,Address address){
		
		// Done before any pan was looked up leaves no address: the page is told nothing was picked
		if(address == null){
			sendLocationData(cbID);
			return;
		}
		
		JsonObject object=new JsonObject();
		
		// getMaxAddressLineIndex() returns the largest index, so add one for the line count
		int addresslines=address.getMaxAddressLineIndex()+1;
		StringBuilder fulladdbuilder = new StringBuilder();
		
		for(int i=0;i<addresslines;i++){
			
			// A comma goes after every line but the last, so three lines a, b, c give "a, b, c".
			if(addresslines>0 && i!=addresslines-1)
				fulladdbuilder.append(address.getAddressLine(i)+", ");
			else
				fulladdbuilder.append(address.getAddressLine(i));
				
		}
		
		object.addProperty("address", fulladdbuilder.toString());
		String postcode=address.getPostalCode();
		
		if(postcode==null)
			postcode="";
		
		
		object.addProperty("postcode", postcode);
		
		// With cbID "cb" this gives
		// javascript:cb("complete",lat,lng,{"address":...,"postcode":...}); it does not run until
		// the next onPageFinished.
		jsonPayload="javascript:"+cbID+"(\"complete\"," + address.getLatitude() + "," + address.getLongitude() + "," + object.toString() + ");";
				
	}
	
	public void sendLocationData(String cbID){
		// With cbID "cb" this gives javascript:cb("cancel");
		jsonPayload="javascript:"+cbID+"(\"cancel\");";
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Returns true for every item, so every selection counts as handled here.
		return true;
	}


	
	/**
	 * Shifts the view one pixel right, then back after 5 ms, forcing the WebView to redraw without
	 * changing its final position.
	 */
	public void correctWebViewRenderingError(){
		if(webview != null){
			webview.scrollTo( webview.getScrollX()+1, webview.getScrollY());
			handler.postDelayed(new Runnable(){
				@Override
				public void run(){
					webview.scrollTo( webview.getScrollX()-1, webview.getScrollY());
				}
			}, 5);
		}
	}

}
