/*
 * Displays a text block passed in through the fragment arguments; ListsFragment creates it when a
 * row is tapped, and the activity reads the same argument back when sharing.
 */
package com.velbedex.android.usbhostviewer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows one device's dump, handed in as the argument TEXT. */
public class InformationFragment extends Fragment {

	public static final String TEXT = "text";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.information, container, false);
		((TextView) view.findViewById(R.id.text)).setText(getArguments().getString(TEXT));
		return view;
	}
}
