/*
 * Lists every attached USB device as a two-line row and shows a device's dump when its row is
 * tapped. refresh asks UsbManager for the current devices and resolves their names through
 * UsbidsDB. It keeps the devices in a field whose order matches the adapter rows. A tap looks up
 * that field by position, dumps the device, and replaces the details frame with an
 * InformationFragment that carries the dump.
 */
package com.velbedex.android.usbhostviewer;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListsFragment extends ListFragment {

	/**
	 * Kept in the same order as the adapter rows, so a click position indexes straight into it;
	 * refresh always rebuilds the two together.
	 */
	private final List<UsbDevice> devices = new ArrayList<UsbDevice>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreate because the list view must already exist before empty
		// text can be set.
		setEmptyText(getString(R.string.error_not_usb_devices));
		refresh();
	}

	/** Reads the attached devices again. */
	public void refresh() {
		UsbManager manager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
		UsbidsDB usbids = new UsbidsDB(getActivity());
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// Cleared before refilling so that repeated refreshes don't pile up duplicates or keep
		// devices that are no longer listed.
		devices.clear();
		devices.addAll(manager.getDeviceList().values());
		for( UsbDevice udev : devices ) {
			Map<String, String> row = new HashMap<String, String>();
			// Vendor 0x46d and product 0xc52b format as "046d:c52b " followed by the product name,
			// as the tests expect.
			row.put("title", String.format("%04x:%04x ", udev.getVendorId(), udev.getProductId())
					+ usbids.getProductString(udev));
			row.put("summary", usbids.getVendorString(udev));
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(getActivity(), rows, R.layout.lists,
				new String[]{"title", "summary"}, new int[]{R.id.title, R.id.summary}));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();
		args.putString(InformationFragment.TEXT,
				new UsbidsDB(getActivity()).dumpUsbDevice(devices.get(position), true));
		Fragment details = new InformationFragment();
		details.setArguments(args);
		// replace removes whatever details fragment was shown before, so only one dump is on
		// screen at a time.
		getFragmentManager().beginTransaction().replace(R.id.frame_details, details).commit();
	}
}
