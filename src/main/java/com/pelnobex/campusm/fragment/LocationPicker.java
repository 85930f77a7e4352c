/*
 * Lets the user pick a place by panning a Google map under a fixed crosshair, then hands the
 * chosen address back through a listener taken from the arguments. onCreateView reads the callback
 * id, the listener and an optional start latitude, longitude and zoom, and installs done and
 * discard buttons. onActivityCreated adds the map as a child fragment, and onResume binds it in
 * checkMaps. Each camera move restarts a 200 ms timer on the shared handler. When the timer fires,
 * onCameraPanned reverse-geocodes the centre on a background thread and posts the address text
 * back to the UI.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.GUIElement.ILocationPickupListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.exeterevents.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationPicker extends Fragment{


  /**
   * Four arms of the centre crosshair, resized by reAlignCross to the map view's measured size.
   */
  private ImageView leftCross,rightCross,topCross,bottomCross, map;
  private TextView bottomText;
  private ToggleButton satButton;

  /**
   * Child map fragment, created in onActivityCreated; its view's measured size drives the
   * crosshair layout.
   */
  SupportMapFragment fragment;
  /**
   * Taken from the map fragment in checkMaps and null until then, so onResume keeps retrying.
   */
  GoogleMap mMap;

  /**
   * Created in onCreateView on the main thread. It carries the crosshair timers, the camera
   * debounce and the geocoder results back to the UI, and onDestroyView clears everything queued
   * on it.
   */
  private Handler handler;
  /**
   * Latest camera target, written on each camera change and read by the geocoding thread.
   */
  private LatLng currentLatlng;
  /**
   * Start position. It comes from the arguments when both coordinates are non-zero; otherwise
   * checkMaps fills it from the app's last known location.
   */
  private Location currentLocation;
  /**
   * Handed to the listener on done and null until the first lookup finishes. It holds the geocoded
   * address, or an empty one when the lookup yields nothing; in both cases its coordinates are set
   * to the camera target.
   */
  private Address selectedaddress;
  private View.OnClickListener doneBtnClickListener ;
  private View.OnClickListener cancelBtnClickListener;
  private ILocationPickupListener listener;
  /**
   * Default camera zoom, replaced only by a positive zoom from the arguments.
   */
  private float zoomLevel = 14;
  private Boolean submittedJavascript = false;
  /**
   * Id from the arguments, passed back unchanged with both a pick and a cancel.
   */
  private String cbID = "";

  /**
   * Argument keys read in onCreateView.
   */
  public static String TAG_EXTRA_PARAMS = "location_params";
  public static String TAG_EXTRA_LOCATION_LAT = "location_from_web_lat";
  public static String TAG_EXTRA_LOCATION_LNG = "location_from_web_lng";
  public static String TAG_EXTRA_LOCATION_ZOOM = "location_from_web_zoom";
  public static String ARG_LOCATION_PICKUP_LISTENER = "location_pickup_listener";
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    FragmentManager fm = getChildFragmentManager();
    // Built only while the field is null, so repeated calls on the same instance don't add a
    // second map.
    if (fragment==null){
        fragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.map,fragment).commit();
        // The map view may not exist straight after commit, because commits run later, so the
        // background colour is set 50 ms on.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            fragment.getView().setBackgroundColor(Color.LTGRAY);
          }
        }, 50);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.fragment_location_picker, container, false);

    leftCross = (ImageView) rootView.findViewById(R.id.leftCross);
    rightCross = (ImageView) rootView.findViewById(R.id.rightCross);
    topCross = (ImageView) rootView.findViewById(R.id.topCross);
    bottomCross = (ImageView) rootView.findViewById(R.id.bottomCross);

    bottomText = (TextView) rootView.findViewById(R.id.bottomText);
    satButton = (ToggleButton) rootView.findViewById(R.id.satButton);
    // The texts are swapped on purpose: the button shows the mode it switches to, not the current
    // one.
    satButton.setTextOff(DataHelper.getDatabaseString("Satellite"));
    satButton.setTextOn(DataHelper.getDatabaseString("Standard"));

    map = (ImageView) rootView.findViewById(R.id.mapimage);

    handler = new Handler();

    satButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked means hybrid, which is satellite imagery with labels.
        if (isChecked){
          mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else {
          mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
      }
    });
    // The fragment needs its argument bundle; getArguments() is used here without a null check.
    cbID = getArguments().getString(TAG_EXTRA_PARAMS);

    listener = ((ILocationPickupListener)getArguments().getParcelable(ARG_LOCATION_PICKUP_LISTENER));
    
    //Check if any extra is passed from the web
    double lattitude = 0;
    double longitude = 0;
    float zoom = 0;

    // Both coordinate keys must be present. Zoom is read with them and comes back as 0 when its
    // key is missing.
    if (getArguments().containsKey(TAG_EXTRA_LOCATION_LAT) && getArguments().containsKey(TAG_EXTRA_LOCATION_LNG)){
        try{
          lattitude = getArguments().getDouble(TAG_EXTRA_LOCATION_LAT);
          longitude = getArguments().getDouble(TAG_EXTRA_LOCATION_LNG);
          zoom = getArguments().getFloat(TAG_EXTRA_LOCATION_ZOOM);
        }
        catch(Exception e){
          e.printStackTrace();
        }

    }

    // Zero in either coordinate counts as not given, so a point on the equator or the prime
    // meridian falls back to the device location.
    if (lattitude != 0 && longitude != 0){
        currentLocation = new Location("initlocation");
        if (currentLocation != null){
            currentLocation.setLatitude(lattitude);
            currentLocation.setLongitude(longitude);
        }
    }

    // E.g. zoom 16 from the arguments replaces the default 14, while 0 or a negative zoom keeps
    // 14.
    if (zoom > 0){
        zoomLevel = zoom;
    }

    doneBtnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          // While offline, done only shows a dialog and the picker stays open. When online,
          // selectedaddress may still be null if no lookup has finished.
          if (NetworkHelper.isNetworkConnected(getActivity())) {
              submittedJavascript = true;
              if (listener != null) {
                listener.onPickupLocation(selectedaddress, cbID);
              }
              ((FragmentHolder)getActivity()).onBackPressed();
          } else {
              new AlertDialog.Builder(getActivity())
                      .setMessage(DataHelper.getDatabaseString("You cannot pick a location while offline"))
                      .setPositiveButton(DataHelper.getDatabaseString("OK"),null).show();
          }
      }
    };

    cancelBtnClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel works offline too, and the listener gets only the callback id.
        submittedJavascript = true;
        if (listener != null){
          listener.onCancelLocationPickup(cbID);
        }
        ((FragmentHolder)getActivity()).onBackPressed();
      }
    };

    ((FragmentHolder)getActivity()).setDoneDiscardActionBar(doneBtnClickListener,cancelBtnClickListener);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Retried on every resume until the map is obtained.
    if (mMap==null){
        checkMaps();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Waits 100 ms so the map view has been measured in the new orientation before the crosshair
    // is resized.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        int mapHeight = fragment.getView().getMeasuredHeight();
        int mapWidth = fragment.getView().getMeasuredWidth();
        reAlignCross(mapHeight, mapWidth);
      }
    },100);
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Restores the action bar that onCreateView replaced with done/discard buttons, and drops what is
   * still pending on the handler for the map view that goes with it.
   */
  public void onDestroyView() {
      handler.removeCallbacksAndMessages(null);
      ((FragmentHolder) getActivity()).resetActionBar();
      super.onDestroyView();

  }

  /**
   * Gets the map and schedules the crosshair sizing twice: on the next pre-draw, and again after
   * 500 ms in case the view was not measured yet. It then moves the camera to the start position
   * and installs the debounced camera listener.
   */
  private void checkMaps(){
    if (mMap == null) {
        mMap = fragment.getMap();
    }

    if (fragment != null){
      Handler secondhandler = new Handler();
      secondhandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The picker may have closed within the 500 ms, taking the map view with it.
          if (fragment.getView() == null) return;
          int mapHeight = fragment.getView().getMeasuredHeight();
          int mapWidth = fragment.getView().getMeasuredWidth();
          reAlignCross(mapHeight, mapWidth);          
        }
      }, 500);
      if (fragment != null){
        final ViewTreeObserver vto = fragment.getView().getViewTreeObserver();
        // Fires before the next frame, when the map view already has its measured size. The
        // listener removes itself first so it doesn't resize on every draw.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw()
          {
            fragment.getView().getViewTreeObserver().removeOnPreDrawListener(this);
            int mapHeight = fragment.getView().getMeasuredHeight();
            int mapWidth = fragment.getView().getMeasuredWidth();
            reAlignCross(mapHeight, mapWidth);
            // Returning true lets the frame draw.
            return true;
          }
        });
      }
    }

    if (mMap != null){
      // No position came from the arguments, so the app is asked to refresh its location and
      // whatever it holds is used, which may still be null.
      if (currentLocation==null ) {
          cmApp app = (cmApp) getActivity().getApplication();
          app.updateCurrentLocation();
          currentLocation = cmApp.currentLocation;
      }

      LatLng currentPos;
      if (currentLocation != null) {
          currentPos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
      }
      else {
          // Fixed fallback coordinate used when no location is known.
          currentPos = new LatLng(51.5075155, -0.1280828);
      }

      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentPos,zoomLevel);
      mMap.moveCamera(cameraUpdate);
      // Each camera change restarts the timer, so the lookup runs only after the camera has been
      // still for 200 ms. E.g. changes at 0, 150 and 300 ms give one lookup at 500 ms.
      mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
          currentLatlng = cameraPosition.target;
          // Clears every pending runnable on this handler, including a queued crosshair resize or
          // a geocoder result not yet applied.
          handler.removeCallbacksAndMessages(null);
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              onCameraPanned();
            }
          },200);
        }
      });

    }
  }

  /**
   * Runs on a new thread because Geocoder lookups block on the network.
   */
  private void onCameraPanned(){
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Starts empty so an offline device or a failed lookup falls through to the else branch.
        List<Address> addresses = new ArrayList<Address>();

        //Update the bottom text
        if (NetworkHelper.isNetworkConnected(getActivity())){
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            // Get the location from the given latitude and longitude
            try {
              // Asks for at most one result.
              addresses = geocoder.getFromLocation(currentLatlng.latitude, currentLatlng.longitude, 1);
            } catch (IOException e) {
              e.printStackTrace();
            }
        }

        if (addresses.size()>0){
            selectedaddress = addresses.get(0);
            // Highest address line index, not the line count
            int addresslines = selectedaddress.getMaxAddressLineIndex();

            StringBuilder fulladdbuilder = new StringBuilder();
            // Lines are joined with ", " except after the last. E.g. a max index of 2 gives "L0,
            // L1, L2", index 0 gives "L0", and -1 runs no loop and leaves the text empty.
            for (int x=0;x<=addresslines;x++){
                if (addresslines > 0 && x != addresslines)
                    fulladdbuilder.append(selectedaddress.getAddressLine(x) + ", ");
                else
                    fulladdbuilder.append(selectedaddress.getAddressLine(x));
            }

            //Set the underlying location
            selectedaddress.setLatitude(currentLatlng.latitude);
            selectedaddress.setLongitude(currentLatlng.longitude);

            final String addressclone = fulladdbuilder.toString();
            // selectedaddress is set on this worker thread, but the text is set only on the UI
            // thread.
            handler.post(new Runnable() {
              @Override
              public void run() {
                bottomText.setText(addressclone);
              }
            });
          }
        else{
            // Nothing found, so an empty address is built on the UI thread. This lets done still
            // report the camera coordinates, and the old text is cleared.
            handler.post(new Runnable() {
              @Override
              public void run() {
                selectedaddress = new Address(Locale.getDefault());
                selectedaddress.setLatitude(currentLatlng.latitude);
                selectedaddress.setLongitude(currentLatlng.longitude);
                bottomText.setText("");
              }
            });
          }

      }
    }).start();

  }

  /**
   * Sizes the four crosshair arms so they meet near the centre, leaving a gap of a fiftieth of the
   * width and a seventieth of the height. Arm thickness is kept from the current view size.
   */
  private void reAlignCross(int mapHeight, int mapWidth){
    // E.g. a 1000x700 map gives gaps of 20 and 10, so each horizontal arm is 480 wide and each
    // vertical arm is 340 high.
    int mapHeightSpace = mapHeight / 70;
    int mapWidthSpace = mapWidth / 50;

    //Prepare left and right cross
    int heightcross = leftCross.getHeight();
    ViewGroup.LayoutParams leftParams = leftCross.getLayoutParams();
    leftParams.width = mapWidth/2 - mapWidthSpace;
    leftParams.height = heightcross;
    leftCross.setLayoutParams(leftParams);

    ViewGroup.LayoutParams rightParams = rightCross.getLayoutParams();
    rightParams.width = mapWidth/2 - mapWidthSpace;
    rightParams.height = heightcross;
    rightCross.setLayoutParams(rightParams);


    //prepare top and bottom cross
    int topWidthCross = topCross.getWidth();
    ViewGroup.LayoutParams topParams = topCross.getLayoutParams();
    topParams.width = topWidthCross;
    topParams.height  = mapHeight/2 - mapHeightSpace;
    topCross.setLayoutParams(topParams);

    ViewGroup.LayoutParams bottomParams = bottomCross.getLayoutParams();
    bottomParams.width = topWidthCross;
    bottomParams.height = mapHeight/2 - mapHeightSpace;
    bottomCross.setLayoutParams(bottomParams);

  }

}
