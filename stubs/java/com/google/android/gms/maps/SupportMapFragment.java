/*
 * Stand-in for Google Play services, which Robolectric lacks: only the members the app calls.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

/** The map's fragment: its view lists the markers and shows the open info window above them. */
public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap(this);
	private LinearLayout markerList;
	private FrameLayout infoWindow;

	/**
	 * No map tiles are drawn here, unlike Play services.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFE8F0E0);
		infoWindow = new FrameLayout(inflater.getContext());
		root.addView(infoWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		markerList = new LinearLayout(inflater.getContext());
		markerList.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(inflater.getContext());
		scroll.addView(markerList);
		root.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		map.render();
		return root;
	}

	/**
	 * Posts at once from any thread; Play services demands the main thread and waits until the map
	 * loads.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	LinearLayout markerList() {
		return markerList;
	}

	ViewGroup infoWindowFrame() {
		return infoWindow;
	}
}
