/*
 * Runs the real activity under Robolectric with USB devices described on the command line and
 * prints what a user would see. attach builds each device with one interface and two bulk
 * endpoints and registers it with the shadowed UsbManager. run attaches every device before
 * launching, prints the title and the list rows (or the empty text), then taps each row in turn
 * and prints the dump that appears.
 */
package com.velbedex.android.usbhostviewer;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host, with stand-in devices attached through
 * ShadowUsbManager, and prints what a user sees: the list, then each row's details.
 * mvn -q test -Dtest=Launch [-Ddevices=vvvv:pppp:cc:ss:pp,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/** A stand-in device with one interface of the given class and a bulk IN and OUT endpoint. */
	static UsbDevice attach(String name, int vid, int pid, int cls, int sub, int proto) {
		// Interface number 0, alternate setting 0, no name; the class, subclass and protocol
		// triple is what the list and dump look up.
		UsbInterface uif = new UsbInterface(0, 0, null, cls, sub, proto);
		// Address 0x81 reads as endpoint number 1 IN and 0x02 as number 2 OUT, and type 2 prints
		// as Bulk, as UsbidsDBTest expects.
		uif.setEndpoints(new Parcelable[]{ new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new Parcelable[]{ uif });
		UsbDevice udev = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[]{ config }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		// The true flag grants permission for the device, and registering it makes the device
		// appear in getDeviceList for the app.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
				.addOrUpdateUsbDevice(udev, true);
		return udev;
	}

	@Test
	public void run() {
		// Each entry is vvvv:pppp:cc:ss:pp in hex. Empty entries are skipped, and an entry with
		// fewer than five fields throws when it is indexed.
		String[] ids = System.getProperty("devices", "046d:c52b:03:01:02,0781:5567:08:06:50").split(",");
		for( int i=0; i<ids.length; i++ ) {
			if( ids[i].isEmpty() ) continue;
			int[] n = new int[5];
			String[] f = ids[i].split(":");
			// For example, "0781:5567:08:06:50" gives 0x781, 0x5567, 8, 6 and 0x50.
			for( int j=0; j<n.length; j++ ) n[j] = Integer.parseInt(f[j], 16);
			// Names count from 002 by position, so the first entry becomes /dev/bus/usb/001/002. A
			// skipped empty entry still uses up a number.
			attach("/dev/bus/usb/001/" + String.format("%03d", i+2), n[0], n[1], n[2], n[3], n[4]);
		}
		// Devices are attached first because the list reads them only once, in onActivityCreated.
		UsbHostViewerActivity activity = Robolectric.buildActivity(UsbHostViewerActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		System.out.println("== " + activity.getTitle());
		if( list.getCount() == 0 ) {
			System.out.println(((TextView) list.getEmptyView()).getText());
		}
		for( int i=0; i<list.getCount(); i++ ) {
			// A null convertView makes the adapter build each row fresh, so rows can be read
			// without being laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.title)).getText() + "\n    "
					+ ((TextView) row.findViewById(R.id.summary)).getText());
		}
		for( int i=0; i<list.getCount(); i++ ) {
			// The click reaches onListItemClick. Idling the main looper lets the committed
			// fragment transaction run before the text view is looked up.
			list.performItemClick(null, i, i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("\n== row " + (i+1) + "\n" + ((TextView) activity.findViewById(R.id.text)).getText());
		}
	}
}
