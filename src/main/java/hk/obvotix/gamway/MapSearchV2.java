/*
 * Shows a map that, each time the camera comes to rest, fetches an XML list of buildings inside
 * the visible bounds and puts one red marker on the map for each building. A custom info window
 * shows each marker, and tapping it opens a property list for that building. The camera-idle
 * listener stores the visible box in shared fields and starts an InitTask. Its background step,
 * downloadXML, fills four parallel string arrays and lastCount, and its UI-thread step turns those
 * arrays into markers, but only if it is the most recently started task. A separate path, started
 * by showMyLocation, builds a high-accuracy location request, checks device settings, asks for
 * permission if needed, and then tracks the device with a magenta marker.
 */
package hk.obvotix.gamway;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MapSearchV2 extends ABActivity
	implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
	/**
	 * Request code passed when the location-settings resolution dialog is started.
	 */
	static final int REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE = 101;
	/**
	 * Request code for the permission prompt; onRequestPermissionsResult matches it to retry
	 * callCurrentLocation.
	 */
	static final int REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE = 102;
	/**
	 * Default view at zoom 14, used only while mapCenterLatLng is still null, that is, before the
	 * first camera-idle event.
	 */
	static final CameraPosition CENTER = new CameraPosition.Builder()
			.target(new LatLng(22.336196, 114.197976))
			.zoom(14)
			.bearing(0)
			.tilt(0)
			.build();
	/**
	 * Set to this in onChangeLocale and used as the Context for the download, dialogs and
	 * localized strings, so those calls rely on onChangeLocale having run.
	 */
	public Activity activity;
	private GoogleMap mMap;
	/**
	 * Visible region from the last camera-idle event: start is the southwest corner, end the
	 * northeast, span their difference. For example, latitudes 22.30 to 22.37 give spanLat 0.07.
	 * All six values go into the request query.
	 */
	private double startLat, startLng, endLat, endLng, spanLat, spanLng;
	/**
	 * Parallel arrays filled by downloadXML; index i is the i-th item element, and absent fields
	 * become empty strings.
	 */
	private String[] dCbsname, dCount, dLatitude, dLongitude;
	/**
	 * Markers added by finished tasks, removed from the map by clearMarkers.
	 */
	private ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private InitTask initTask;
	/**
	 * Creation time of the newest task; onPostExecute compares against it to drop stale results.
	 */
	private long activeTaskID = 0;
	/**
	 * Item count of the last download, and the bound onPostExecute loops to; it is 0 after any
	 * failure, so nothing is drawn.
	 */
	int lastCount = 0;
	/**
	 * Last camera target; once set, setUpMap no longer jumps to CENTER, so re-running setup on
	 * resume keeps the user's view.
	 */
	LatLng mapCenterLatLng;
	SupportMapFragment mapFragment;
	FusedLocationProviderClient mFusedLocationClient;
	LocationCallback locationCallback;
	Location lastLocation = null;
	Location currentLocation = null;
	Marker mCurrLocationMarker;
	LocationRequest locationRequest;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onChangeLocale() {
		// Sets layout, top bar title and the activity field, then starts map setup; the fields
		// used later all come from here.
		super.onChangeLocale();
        setContentView(R.layout.mapsearchv2);
		TopBar.add(this, "MapSearch", getResources().getString(R.string.Map_Search));
		this.activity = this;
		setUpMapIfNeeded();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies listeners when the map already exists, otherwise requests it again.
		setUpMapIfNeeded();
	}

	@Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public void onDestroy() {
		// Stops tracking only if callCurrentLocation registered a callback; mFusedLocationClient
		// exists by then, since setUpMapIfNeeded creates it.
		if (locationCallback != null)
			mFusedLocationClient.removeLocationUpdates(locationCallback);
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The map arrives asynchronously from getMapAsync; setUpMap dereferences mMap, so it runs
		// only once a map exists.
		if(googleMap != null){
			this.mMap = googleMap;
			setUpMap();
		}
	}

	/**
	 * Try to get the map object, and to set it up.
	 */
	private void setUpMapIfNeeded() {
		// Right after getMapAsync mMap is still null, so the second check fails and setup happens
		// in onMapReady instead; later calls take the second branch.
		if (mMap == null) {
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}
		if (mMap != null) {
			setUpMap();
		}
	}
	
	/**
	 * Set up the map object.
	 */
	public void setUpMap() {
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMarkerClickListener(this);
		if (mapCenterLatLng == null)
			changeCamera(CameraUpdateFactory.newCameraPosition(MapSearchV2.CENTER), false);
		// Every pan or zoom ends here, so the marker set always follows the visible box.
		mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				mapCenterLatLng = mMap.getCameraPosition().target;
				LatLngBounds curScreen = mMap.getProjection().getVisibleRegion().latLngBounds;
				startLat = curScreen.southwest.latitude;
				startLng = curScreen.southwest.longitude;
				endLat = curScreen.northeast.latitude;
				endLng = curScreen.northeast.longitude;
				spanLat = endLat - startLat;
				spanLng = endLng  - startLng;
				// A new task per idle event; earlier tasks keep running, but the taskID check
				// discards their results.
				initTask = new InitTask();
				initTask.execute(activity);
			}
		});
	}

	public void onInfoWindowClick(Marker marker) {
		// The current-location marker has no building behind it, so its window opens nothing.
		if (!marker.equals(mCurrLocationMarker)) {
			String selectedTitle = marker.getTitle();
			Intent intent = new Intent(this, PropList.class);
			Bundle bundle = new Bundle();
			bundle.putString("building", selectedTitle);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * The default view uses animate=false so it applies immediately.
	 */
	private void changeCamera(CameraUpdate update, boolean animate) {
		if(animate) {
			mMap.animateCamera(update, null);
		} else {
			mMap.moveCamera(update);
		}
	}
	
	/**
	 * Clear map markers.
	 */
	protected void clearMarkers() {
		Iterator<Marker> iterator = mMarkers.iterator();
		while(iterator.hasNext()) {
			Marker marker = iterator.next();
			marker.remove();
		}
	}
	
	/**
	 * Download an XML document.
	 */
	public boolean downloadXML() {
		// Reset first so a failure at any later step leaves lastCount at 0.
		lastCount = 0;
		boolean result=false;
		boolean isEnglish = Language.getLocale(activity).equals(Locale.ENGLISH);
		try {
			String script = isEnglish ? "map_search_en.php" : "map_search.php";
			// The query carries the language, the agent code from resources, and the visible box
			// as corners and spans, taken from the fields written by the idle listener.
			String urlStr = "http://app.listings.example/agent/rss/" + script + "?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + activity.getResources().getString(R.string.app_agtcode) + "&lat1=" + startLat + "&lat2=" + endLat + "&long1=" + startLng  + "&long2=" + endLng + "&latspan=" + spanLat + "&longspan=" + spanLng;
			URL url = new URL(urlStr);
			System.out.println("===url " + url);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Refuse DTDs so external entities are never resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Parser does not support this feature; go on with its defaults
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(url.openStream());
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("item");
			// Arrays are sized to the item count; zero items give empty arrays and a true result.
			int cnt = nodeList.getLength();
			lastCount = cnt;
			dCbsname = new String[cnt];
			dCount = new String[cnt];
			dLatitude = new String[cnt];
			dLongitude = new String[cnt];
			for(int i = 0; i < cnt; i++) {
				Node node = nodeList.item(i);
				NodeList children = node.getChildNodes();
				for(int j = 0; j < children.getLength(); j++){
					Node child = children.item(j);
					String nodeName = child.getNodeName();
					if (!child.hasChildNodes()) continue; // an empty element is a field the feed left out
					if(nodeName.equalsIgnoreCase("cbsname"))
						dCbsname[i] = child.getFirstChild().getNodeValue().trim();
					else if(nodeName.equalsIgnoreCase("count"))
						dCount[i] = child.getFirstChild().getNodeValue().trim();
					else if(nodeName.equalsIgnoreCase("latitude"))
						dLatitude[i] = child.getFirstChild().getNodeValue().trim();
					else if(nodeName.equalsIgnoreCase("longitude"))
						dLongitude[i] = child.getFirstChild().getNodeValue().trim();
				}
				// Gaps become empty strings so onPostExecute never reads null; an empty coordinate
				// then fails parseDouble and only that marker is skipped.
				if(dCbsname[i] == null)
					dCbsname[i] = "";
				if(dCount[i] == null)
					dCount[i] = "";
				if(dLatitude[i] == null)
					dLatitude[i] = "";
				if(dLongitude[i] == null)
					dLongitude[i] = "";
			}
			result = true;
		} catch(Exception e){
			// Any network or parse error ends here and returns false, which InitTask reports as
			// XMLERROR.
			System.out.println("XML Pasing Excpetion = " + e);
			lastCount = 0;
		}
		return result;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so the map does not also move its camera, which would
		// fire camera-idle and start another download.
		marker.showInfoWindow();
		return true;
	}

	public void showMyLocation(View view) {
		// Order matters: checkForLocationRequest must run first because both later steps read
		// locationRequest.
		checkForLocationRequest();
		checkForLocationSettings();
		callCurrentLocation();
	}

	public void checkForLocationRequest() {
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	public void checkForLocationSettings() {
		try {
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest);
			builder.addLocationRequest(locationRequest);
			SettingsClient client = LocationServices.getSettingsClient(this);
			Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
			task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
				@Override
				public void onSuccess(LocationSettingsResponse locationSettingsResponse) { }
			});
			task.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					int statusCode = ((ApiException) e).getStatusCode();
					// RESOLUTION_REQUIRED means a system dialog can fix the settings, and
					// startResolutionForResult shows it; other status codes are left alone.
					if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
						try {
							ResolvableApiException resolvableApiException = (ResolvableApiException) e;
							resolvableApiException.startResolutionForResult(MapSearchV2.this, REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE);
						} catch (IntentSender.SendIntentException ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void callCurrentLocation() {
		try {
			// Runtime permission is checked only when both the device and the app's target are API
			// 23 or higher; if the target lookup fails it stays -1 and the check is skipped.
			if (Build.VERSION.SDK_INT >= 23) {
				int targetSdkVersion = -1;
				try {
					PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
					targetSdkVersion = pi.applicationInfo.targetSdkVersion;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if (targetSdkVersion >= 23) {
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						// Returns without tracking; onRequestPermissionsResult calls back here
						// once access is granted.
						requestPermissions(REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE);
						return;
					}
				}
			}

			// Removes an earlier callback so repeated taps do not stack listeners.
			if (locationCallback != null)
				mFusedLocationClient.removeLocationUpdates(locationCallback);
			// Each fix replaces the magenta marker and pans to it; the pan fires camera-idle and
			// so reloads buildings around the new position. Looper.myLooper() delivers fixes on
			// the calling thread, here the UI thread.
			mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					currentLocation = locationResult.getLastLocation();
					if (mCurrLocationMarker != null) {
						mCurrLocationMarker.remove();
					}
					LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(latLng);
					markerOptions.title(Language.MyLocalizedString(activity, R.string.Current_Location));
					markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
					mCurrLocationMarker = mMap.addMarker(markerOptions);
					mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				}
			}, Looper.myLooper());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startLocationPermissionRequest(int requestCode) {
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, requestCode);
	}

	private void requestPermissions(final int requestCode) {
		startLocationPermissionRequest(requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE) {
			// Only the first result, for fine location (first in the requested array), decides the
			// retry.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callCurrentLocation();
			}
		}
	}

	public void onClickPropertySearch(View v){
		Intent intent = new Intent(this, PropSearcher.class);
		startActivity(intent);
	}

	/**
	 * One view is inflated once and refilled for every marker; because getInfoWindow returns it,
	 * it replaces the whole default window frame.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
		private final View mWindow;

		CustomInfoWindowAdapter(){
			mWindow = getLayoutInflater().inflate(R.layout.map_info_window, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// The map calls this only when getInfoWindow returns null, which never happens here.
			return null;
		}

		private void render(Marker marker, View view) {
			String title = marker.getTitle();
			TextView tvTitle = view.findViewById(R.id.title);
			if(title != null){
				tvTitle.setText(title);
			}else{
				tvTitle.setText("");
			}
			String snippet = marker.getSnippet();
			TextView tvSnippet = view.findViewById(R.id.snippet);
			// The snippet is hidden when empty; the current-location marker has none, so its
			// window shows the title only.
			if (snippet != null && snippet.length() > 0) {
				tvSnippet.setText(snippet);
				tvSnippet.setVisibility(View.VISIBLE);
			} else {
				tvSnippet.setText("");
				tvSnippet.setVisibility(View.GONE);
			}
			ImageView imageArrow = view.findViewById(R.id.imageArrow);
			// The arrow is hidden on the current-location marker, matching onInfoWindowClick,
			// which ignores taps on it.
			if (marker.equals(mCurrLocationMarker)) {
				imageArrow.setVisibility(View.GONE);
			} else {
				imageArrow.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A task to make the server connection in the background.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		private long taskID;

		@Override
		protected String doInBackground(Context... params) {
			if (!downloadXML()) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread in the order tasks are executed, so the most
			// recently started task holds activeTaskID.
			taskID = System.currentTimeMillis();
			activeTaskID = taskID;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A newer task has started since this one, so its arrays may already be overwritten;
			// the result is dropped without touching markers.
			if (taskID != activeTaskID) return;
			// After a failed download lastCount is 0, so the code below clears the markers and
			// adds none.
			if (result.equals("XMLERROR")) {
				Dialog.connectionFailed(activity);
			}
			clearMarkers();
			if (lastCount > 0) {
				for (int i = 0; i < lastCount; i++) {
					// Each item is guarded separately, so one bad coordinate skips only its own
					// marker; the snippet is the localized label followed by the count.
					try {
						double latitude = Double.parseDouble(dLatitude[i]);
						double longitude = Double.parseDouble(dLongitude[i]);
						Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
							.title(dCbsname[i])
							.snippet(Language.MyLocalizedString(activity, R.string.Total_Properties__CO) + dCount[i])
							.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
						mMarkers.add(marker);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
