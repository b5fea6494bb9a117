/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps the camera, works out the visible region from the camera and the
 * view's size as a Web Mercator map would, and lists its markers in the fragment's view, where a
 * tap on a marker or its info window reaches the listeners.
 */
public final class GoogleMap implements Marker.Host {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnCameraIdleListener cameraIdleListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	/** Without tiles the type changes nothing. */
	public void setMapType(int type) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		camera = new CameraPosition(update.target, zoom, camera.tilt, camera.bearing);
		// the camera settles once the change is drawn
		handler.post(new Runnable() {
			public void run() {
				if (cameraIdleListener != null)
					cameraIdleListener.onCameraIdle();
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		// Jumps at once and calls onFinish before returning, where Play services animates and
		// finishes later.
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	/** The region a 256-dp-tile Mercator map of the view's size shows around the camera. */
	public Projection getProjection() {
		View view = fragment.getView();
		float density = fragment.getResources().getDisplayMetrics().density;
		// Unlike a real map, an unmeasured view counts as 360 by 560 dp. At zoom 10 the world is
		// 262,144 dp wide, so 360 dp span about 0.49 degrees of longitude.
		double widthDp = view != null && view.getWidth() > 0 ? view.getWidth() / density : 360;
		double heightDp = view != null && view.getHeight() > 0 ? view.getHeight() / density : 560;
		double worldDp = 256 * Math.pow(2, camera.zoom);
		double lngSpan = 360 * widthDp / worldDp;
		double centerY = mercatorY(camera.target.latitude);
		double ySpan = 2 * Math.PI * heightDp / worldDp;
		LatLng southwest = new LatLng(latitude(centerY - ySpan / 2), camera.target.longitude - lngSpan / 2);
		LatLng northeast = new LatLng(latitude(centerY + ySpan / 2), camera.target.longitude + lngSpan / 2);
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double latitude(double y) {
		return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		render();
		return marker;
	}

	@Override
	public void remove(Marker marker) {
		markers.remove(marker);
		render();
	}

	@Override
	public void showInfoWindow(final Marker marker) {
		ViewGroup window = fragment.infoWindowFrame();
		if (window == null)
			return;
		window.removeAllViews();
		// Only getInfoWindow is asked, and when it gives null the title alone shows, whereas Play
		// services then asks getInfoContents.
		View content = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (content == null) {
			TextView title = new TextView(window.getContext());
			title.setText(marker.getTitle());
			content = title;
		}
		if (content.getParent() != null)
			((ViewGroup) content.getParent()).removeView(content);
		content.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		window.addView(content);
	}

	/** Lists the markers in the fragment's view, each in its colour; a tap reaches the listener. */
	void render() {
		LinearLayout list = fragment.markerList();
		if (list == null)
			return;
		list.removeAllViews();
		for (final Marker marker : markers) {
			TextView row = new TextView(list.getContext());
			row.setText("\u25CF " + marker.getTitle());
			row.setTextColor(Color.HSVToColor(new float[] { marker.getHue(), 1f, 0.8f }));
			row.setPadding(8, 8, 8, 8);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A listener that returns false gets the info window but no camera move, which
					// Play services also makes.
					if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
						marker.showInfoWindow();
				}
			});
			list.addView(row);
		}
	}
}
