/*
 * Holds the brushes by id in a singleton that is built on the first getInstance call. On
 * construction it fills itself with seven blurred, fully opaque round brushes in the default
 * color, with ids 0 to 6. getBrush looks one up by id, and getSortedBrushes returns a new Vector
 * ordered by id.
 */
package com.ixlevia.photostudio.paint;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BrushLibrary {
	private static BrushLibrary instance;
	private Map<Integer, Brush> brushes = new HashMap<Integer, Brush>();

	private BrushLibrary() {
		populate();
	}

	public static BrushLibrary getInstance() {
		if (instance == null) {
			instance = new BrushLibrary();
		}
		return instance;
	}

	private void addBrush(Brush brush) {
		// A duplicate id is ignored, so the first brush added for an id is kept.
		if (!brushes.containsKey(brush.getId())) {
			brushes.put(brush.getId(), brush);
		}
	}

	private void populate() {
		Brush brush;

		int startId = 0;

		int defaultBrushColor = AvatarsApplication.getInstance().getResources()
				.getColor(R.color.brush_default);
		// The sizes step evenly up to 70% of the preview size: with baseSize 100 the step is 10,
		// giving sizes 10, 20, up to 70.
		float sizeStep = Brush.baseSize * 0.7f / 7;

		for (int i = 1; i <= 7; i++) {
			brush = new Brush(startId++, i * sizeStep, null, 255,
					defaultBrushColor, false, true);
			addBrush(brush);
		}
	}

	public Brush getBrush(int id) {
		return brushes.get(id);
	}

	public Vector<Brush> getSortedBrushes() {
		Comparator<Brush> comp = new Comparator<Brush>() {

			@Override
			public int compare(Brush object1, Brush object2) {
				return compareIds(object1, object2);
			}

			private int compareIds(Brush one, Brush two) {
				// Ids here run from 0 to 6, so the subtraction cannot overflow.
				return (one).getId() - (two).getId();
			}
		};
		Vector<Brush> values = new Vector<Brush>(brushes.values());
		Collections.sort(values, comp);
		return values;
	}
}
