/*
 * Drives the whole activity under Robolectric and checks what the user sees. Each test attaches
 * devices through Launch.attach, starts the activity, and then reads list rows, taps rows, or
 * clicks menu items through the activity shadow. Because the list loads devices only when the
 * activity is created, attaching before or after start decides whether rows appear without a
 * refresh. The helpers rebuild row views from the adapter and read the details text after the
 * fragment transaction has run.
 */
package com.velbedex.android.usbhostviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsbHostViewerActivityTest {

	private UsbHostViewerActivity start() {
		// setup drives the activity through create, start and resume, and idling flushes any
		// pending main-thread work, such as fragment transactions.
		UsbHostViewerActivity activity = Robolectric.buildActivity(UsbHostViewerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static ListView list(UsbHostViewerActivity activity) {
		return activity.findViewById(android.R.id.list);
	}

	private static String row(ListView list, int position) {
		// Builds the row view fresh from the adapter, so its text reflects the adapter data
		// whether or not the row is on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText() + " / "
				+ ((TextView) row.findViewById(R.id.summary)).getText();
	}

	private static String tap(UsbHostViewerActivity activity, int position) {
		// Goes through the list's click listener into onListItemClick, then idles so that the
		// replaced details fragment has created its view.
		list(activity).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void launcherStartsWithListDetailsAndMenus() {
		UsbHostViewerActivity activity = start();
		Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		// The launcher intent for the package must resolve to this activity.
		assertEquals(UsbHostViewerActivity.class.getName(), launcher.getComponent().getClassName());
		assertNotNull(activity.getActionBar());
		assertNotNull(activity.findViewById(R.id.frame_details));
		assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragment_lists));
		// Items are looked up by string resource id, because onCreateOptionsMenu uses those ids as
		// item ids.
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.string.menu_refresh);
		assertEquals("Refresh", refresh.getTitle());
		assertNotNull(refresh.getIcon());
		assertEquals(3, shadowOf(activity).getOptionsMenu().size());
	}

	@Test
	public void listsEachDeviceWithNames() {
		// Both devices are attached before start because the list is filled only during activity
		// creation.
		Launch.attach("/dev/bus/usb/001/002", 0x46d, 0xc52b, 3, 1, 2);
		Launch.attach("/dev/bus/usb/001/003", 0x781, 0x5567, 8, 6, 0x50);
		ListView list = list(start());
		Set<String> rows = new HashSet<String>();
		// Compared as a set because the order of getDeviceList values is not fixed.
		for( int i=0; i<list.getCount(); i++ ) rows.add(row(list, i));
		assertEquals(Set.of("046d:c52b Unifying Receiver / Logitech, Inc.",
				"0781:5567 Cruzer Blade / SanDisk Corp."), rows);
	}

	@Test
	public void emptyListSaysNoDevices() {
		// Nothing is attached, so the device list is empty and the list falls back to its empty
		// view.
		ListView list = list(start());
		assertEquals(0, list.getCount());
		assertEquals("No USB devices are attached.", ((TextView) list.getEmptyView()).getText().toString());
	}

	@Test
	public void tapShowsTheDump() {
		UsbDevice udev = Launch.attach("/dev/bus/usb/001/002", 0x781, 0x5567, 8, 6, 0x50);
		UsbHostViewerActivity activity = start();
		// The expected text is computed by the same dump call the fragment uses, so the test
		// checks the wiring rather than the dump format.
		assertEquals(new UsbidsDB(activity).dumpUsbDevice(udev, true), tap(activity, 0));
	}

	@Test
	public void refreshReadsTheDevicesAgain() {
		UsbHostViewerActivity activity = start();
		// Attached after start, so the list stays empty until the refresh menu item reads the
		// devices again.
		Launch.attach("/dev/bus/usb/001/002", 0x46d, 0xc52b, 3, 1, 2);
		assertEquals(0, list(activity).getCount());
		assertTrue(shadowOf(activity).clickMenuItem(R.string.menu_refresh));
		assertEquals("046d:c52b Unifying Receiver / Logitech, Inc.", row(list(activity), 0));
	}

	@Test
	public void shareSendsTheShownDumpOrSaysThereIsNone() {
		Launch.attach("/dev/bus/usb/001/002", 0x781, 0x5567, 8, 6, 0x50);
		UsbHostViewerActivity activity = start();
		// Sharing before any tap finds no details fragment, so it shows a toast and starts
		// nothing.
		shadowOf(activity).clickMenuItem(R.string.menu_share);
		assertEquals("No device is shown to share.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		String dump = tap(activity, 0);
		shadowOf(activity).clickMenuItem(R.string.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the SEND intent in EXTRA_INTENT, and the shared text must equal the
		// dump that was just displayed.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(dump, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void informationShowsNameAndAuthor() {
		UsbHostViewerActivity activity = start();
		shadowOf(activity).clickMenuItem(R.string.menu_info);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("USB Host Viewer", shadowOf(dialog).getTitle().toString());
		assertEquals("by velbedex", shadowOf(dialog).getMessage().toString());
	}
}
