/*
 * Stand-in for the Baidu map SDK's MapView (stubs/): a plain view that layouts inflate. It keeps
 * the overlays it is given; it renders no map tiles.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void destroy() {
		overlays.clear();
	}
}
