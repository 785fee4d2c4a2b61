/*
 * Lists text labels, each with an icon on its left, in the platform's select-dialog row layout. A
 * row's icon comes from the icons array at the same index.
 */
package com.pelranex.voice.recorder.player;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class IconArrayAdapter extends ArrayAdapter<String> {
	private List<Integer> _icons;

	public IconArrayAdapter(Context context, String[] objects,
			Integer[] icons) {
		super(context, android.R.layout.select_dialog_item, objects);
		_icons = Arrays.asList(icons);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		TextView tv = v.findViewById(android.R.id.text1);
		// icons needs at least as many entries as objects, or this lookup throws.
		tv.setCompoundDrawablesWithIntrinsicBounds(_icons.get(position), 0, 0, 0);
		// Converts 12 dp to pixels for this screen, used as the gap between icon and text.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12, getContext().getResources().getDisplayMetrics());
        tv.setCompoundDrawablePadding(padding);
        return v;
	}
}
