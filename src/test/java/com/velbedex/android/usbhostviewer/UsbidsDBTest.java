/*
 * Tests UsbidsDB against the bundled name data under Robolectric. The first test checks that the
 * database needs building at first, no longer needs it after makeDB, and then answers vendor,
 * product and class lookups. The second test checks the layout of the text dump for a device built
 * by Launch.attach.
 */
package com.velbedex.android.usbhostviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbidsDBTest {

	/**
	 * Created once per test, against the application of that test's Robolectric environment.
	 */
	private final UsbidsDB usbids = new UsbidsDB(RuntimeEnvironment.getApplication());

	@Test
	public void buildsOnceFromTheAssetAndLooksUpNames() {
		// A fresh environment starts without the database, so a rebuild is reported as needed
		// until makeDB runs.
		assertTrue(usbids.isRemakeDB());
		usbids.makeDB();
		assertFalse(usbids.isRemakeDB());
		assertEquals("Logitech, Inc.", usbids.getVendorString(0x46d));
		assertEquals("Unifying Receiver", usbids.getProductString(0x46d, 0xc52b));
		assertEquals("Mass Storage", usbids.getClassString(8));
		assertEquals("SCSI", usbids.getSubClassString(8, 6));
		assertEquals("Bulk-Only", usbids.getProtocolString(8, 6, 0x50));
		// Unknown ids give an empty string, not null.
		assertEquals("", usbids.getVendorString(0xffff));
		assertEquals("", usbids.getProductString(0x46d, 0xffff));
	}

	@Test
	public void dumpsDeviceInterfaceAndEndpoints() {
		// makeDB runs first so that the dump can resolve vendor, product and class names.
		usbids.makeDB();
		String dump = usbids.dumpUsbDevice(Launch.attach("/dev/bus/usb/001/002", 0x781, 0x5567, 8, 6, 0x50), true);
		assertTrue(dump, dump.startsWith("0781:5567 Cruzer Blade\nDevice : /dev/bus/usb/001/002\n"
				+ "  Vendor   : 0x0781 SanDisk Corp.\n"));
		assertTrue(dump, dump.contains("Interface (1/1)\n  Class    : 0x08 Mass Storage\n"
				+ "  SubClass : 0x06 SCSI\n  Protocol : 0x50 Bulk-Only\n"));
		// Endpoint address 0x81 is shown as number 1 IN, and type 2 is shown as Bulk.
		assertTrue(dump, dump.contains("Endpoint (1/2)\n  Attr.    : 0x81 (num=1,IN)\n  Type     : Bulk\n"));
		assertTrue(dump, dump.contains("Endpoint (2/2)\n  Attr.    : 0x02 (num=2,OUT)\n"));
	}
}
