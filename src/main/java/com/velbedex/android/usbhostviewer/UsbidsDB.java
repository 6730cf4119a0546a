/*
 * Builds a SQLite lookup table from the bundled usb.ids asset and uses it to turn numeric USB
 * vendor, product, class, subclass and protocol codes into names, then formats a text report of a
 * UsbDevice with its interfaces and endpoints. makeDB parses the asset into rows whose key is the
 * parent id with the child ids appended, and isRemakeDB reports an empty table so the caller can
 * build it before lookups. Each public entry point opens and closes its own helper and database,
 * so no connection is kept between calls. Vendor keys look like "abcd", product keys "abcd1234",
 * and class keys start with "C ", such as "C 03", "C 0301" or "C 030102".
 */
package com.velbedex.android.usbhostviewer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.velbedex.android.usbhostviewer.util.ELog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UsbidsDB {
	
	private static final String USBIDS_CUR_TABLE = "usbids_cur";
	private static final String USBIDS_CUR_CREATE_TABLE = "CREATE TABLE " + USBIDS_CUR_TABLE + " (usbid TEXT,name TEXT);";
	private static final String USBIDS_CUR_INSERT_TABLE = "INSERT INTO " + USBIDS_CUR_TABLE + " (usbid,name) VALUES (?,?);";
	private static final String USBIDS_CUR_DROP_TABLE = "DROP TABLE IF EXISTS " + USBIDS_CUR_TABLE;
	
	private final Context ctx; 
	
	public UsbidsDB(Context context) {
		ctx = context;
	}
			
	/**
	 * The whole import runs in one transaction, committed only if the loop finishes; mainNum and
	 * subNum carry the current vendor or class and subclass from earlier lines to the indented
	 * lines under them.
	 */
	private void makeUSBIDs(SQLiteDatabase db){
		SQLiteStatement insertStatement = null;
    	BufferedReader br = null;
    	
    	String mainNum = null;
    	String subNum = null;
    	String name = null;
    	db.beginTransaction();
    	insertStatement = db.compileStatement(USBIDS_CUR_INSERT_TABLE);
    	try {
    		// make database
    		String line = null;
    		char[] lineDt = new char[3];
    		br = new BufferedReader(new InputStreamReader(ctx.getAssets().open("usb.ids")));
			while( ( line = br.readLine() ) != null ){
				// Lines shorter than six characters are skipped, which also keeps the three charAt
				// reads below in range.
				if( line == null ||  line.length() < 6 ){
					continue;
				}
				// split char
	    		for( int i=0; i<lineDt.length; i++ ) lineDt[i] = line.charAt(i);
	    		if ( lineDt[0] == '#' ) {
	    			// comment
	    			continue;
	    		}
				else if ( lineDt[0] == 'A'){
					// stop parsing
	    			break;
	    		}
	    		else if ( lineDt[0] != '\t' ) {
	    			// vendor or class
					mainNum = line.substring(0,4);
					// A header such as "abcd  Name" or "C 03  Name" has a four-character id, two
					// separators, then the name from index 6.
					name = line.substring(6);
					addDatabase( insertStatement, mainNum, "", "", name );
	    		}
				else {
					// product or subclass
					if( mainNum == null ) {
						// This RuntimeException is not caught by the IOException handler; the
						// finally block still ends the transaction without marking it successful,
						// so every insert from this run is rolled back.
						throw new RuntimeException("Unknown parameter : " + line );
					}
					if( lineDt[1] != '\t' ) {
						// product or subclass
						if( mainNum.charAt(0) == 'C' ) {
							// Under a class, "\t01  Name" gives a two-digit subclass at 1..3 and
							// the name from 5; under a vendor, "\t1234  Name" gives a four-digit
							// product at 1..5 and the name from 7.
							subNum = line.substring(1,3);
							name = line.substring(5);
						}
						else {
							subNum = line.substring(1,5);
							name = line.substring(7);
						}
						addDatabase( insertStatement, mainNum, subNum, "", name );
					}
					else {
						// protocol or interface
						if( subNum == null ) {
							throw new RuntimeException("Unknown parameter : " + line );
						}
						// Only class entries have a third level, "\t\t02  Name", read as protocol
						// digits 2..4 and name from 6.
						if( mainNum.charAt(0) == 'C' ) {
							// protocol
							String pNum = line.substring(2,4);
							name = line.substring(6);
							addDatabase( insertStatement, mainNum, subNum, pNum, name );
						}
						else {
							// interface entries are not supported
							throw new RuntimeException("Unknown parameter : " + line );
						}
					}
				}
			}
			db.setTransactionSuccessful();
    	} 
    	catch (IOException e) {
    		ELog.e(e.toString());
    	} 
    	finally {
			if( br != null ) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			// Ending the transaction without setTransactionSuccessful discards the inserts, as
			// happens after a logged IOException.
			db.endTransaction();
    	}
	}
	
	private void addDatabase( SQLiteStatement insertStatement,String mainNum,String subNum,String pNum,String name) {
		if (mainNum == null || subNum == null || pNum == null || name == null) throw new IllegalArgumentException("parameter is null!");
		// Empty strings stand in for missing levels, so vendor "abcd" with product "1234" gives
		// "abcd1234" and class "C 03", subclass "01", protocol "02" gives "C 030102".
		String usbid = mainNum + subNum + pNum;
		insertStatement.bindString(1, usbid);
		insertStatement.bindString(2, (name==null) ? "" : name);
		insertStatement.executeInsert();
	}
	
	
	/**
	 * Version 1 schema; an upgrade drops the table and recreates it empty, after which isRemakeDB
	 * reports true again.
	 */
	private class USBIDsDBHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "usbids.db";
		
		public USBIDsDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(USBIDS_CUR_CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(USBIDS_CUR_DROP_TABLE);
			onCreate(db);
		}
	}
	
	/**
	 * Opening the helper runs onCreate when the database file does not exist, so on first use the
	 * query finds an empty table and this returns true.
	 */
	public boolean isRemakeDB() {
		// remake when the table is empty
		boolean ret = false;
		int num  = 0;
		USBIDsDBHelper helper = new USBIDsDBHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cu = db.query( USBIDS_CUR_TABLE, new String[]{"usbid"}, null, null, null, null,null);
		cu.moveToFirst();
		num = cu.getCount();
		cu.close();
		db.close();
		helper.close();
		if ( num < 1 ) ret = true;
		return ret;
			
	}
	/**
	 * Rows are appended to whatever the table already holds; getName returns the last row that
	 * matches a key.
	 */
	public void makeDB() {
		USBIDsDBHelper helper = new USBIDsDBHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		makeUSBIDs(db);
		db.close();
		helper.close();
	}
	
	/**
	 * Returns "" when no row matches; with several matches buf keeps the last name, and a warning
	 * is logged from the third match on, since i > 1 is first true at i = 2.
	 */
	private String getName(String usbid_) {
		String buf="";
		USBIDsDBHelper helper = new USBIDsDBHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cu = db.query( USBIDS_CUR_TABLE, new String[]{"name"}, "usbid == ?", new String[]{usbid_}, null, null,null);
		cu.moveToFirst();
		int num = cu.getCount();
		for( int i=0;i<num;i++ ) {
			buf = cu.getString(0);
			if ( i > 1) {
				ELog.w("Unknown status... : "+ buf);
			}
			cu.moveToNext();
		}
		cu.close();
		db.close();
		helper.close();
		return buf;
	}
	
	public String getVendorString(UsbDevice udev) {
		return getVendorString(udev.getVendorId());
	}
	public String getVendorString(int vid_){
		// Formats lower-case and zero-padded to at least four hex digits, so 0x1A2B becomes "1a2b"
		// to match the parsed key.
		return getName(String.format("%04x",vid_));
	}
	
	public String getProductString(UsbDevice udev) {
		return 	getProductString(udev.getVendorId(), udev.getProductId());
	}
	public String getProductString(int vid_,int pid_) {
		return getName( String.format("%04x%04x",vid_,pid_));
	}
		
	public String getClassString( int cls_ ) {
		// A class of 3 becomes "C 03", matching the first four characters of a class header line.
		return getName( String.format("C %02x",cls_));
		
	}
	
	public String getSubClassString( int cls_, int sub_ ) {
		return getName( String.format("C %02x%02x",cls_,sub_));
	}
	
	public String getProtocolString( int cls_, int sub_, int protocol_ ) {
		return getName( String.format("C %02x%02x%02x",cls_,sub_,protocol_));
	}
	
	
	/**
	 * Builds the report by string concatenation; each name lookup opens the database again, so one
	 * call opens it a number of times that grows with the interface count.
	 */
	public String dumpUsbDevice( UsbDevice udev, boolean verbose ) {
		String disp = "";
		String devname = udev.getDeviceName();
		int vid = udev.getVendorId();
		int pid = udev.getProductId();
		int devclass = udev.getDeviceClass();
		int subclass = udev.getDeviceSubclass();
		int protocol = udev.getDeviceProtocol();
		disp += String.format("%04x:%04x ",vid,pid) + getProductString(vid,pid) + "\n";
		disp += "Device : " + devname + "\n";
		disp += String.format("  Vendor   : 0x%04x ",vid) + getVendorString(vid) + "\n";
		disp += String.format("  Product  : 0x%04x ",pid) + getProductString(vid,pid) +"\n";
		disp += String.format("  Class    : 0x%02x ",devclass) + getClassString(devclass) + "\n";
		disp += String.format("  SubClass : 0x%02x ",subclass) + getSubClassString(devclass, subclass) + "\n";
		disp += String.format("  Protocol : 0x%02x ",protocol) + getProtocolString(devclass,subclass,protocol) + "\n";
		// Interface
		int max_if = udev.getInterfaceCount();
		for ( int i=0; i<max_if; i++ ) {
			UsbInterface uif = udev.getInterface(i);
			int if_class = uif.getInterfaceClass();
			int if_proto = uif.getInterfaceProtocol();
			int if_subclass = uif.getInterfaceSubclass();
			disp += "\n";
			disp += String.format("Interface (%d/%d)\n",i+1,max_if);
			disp += String.format("  Class    : 0x%02x ",if_class) + getClassString(if_class) + "\n";
			disp += String.format("  SubClass : 0x%02x ",if_subclass) +
					getSubClassString(if_class,if_subclass) + "\n";
			disp += String.format("  Protocol : 0x%02x ",if_proto) +
					getProtocolString(if_class,if_subclass,if_proto) + "\n";
			int max_ep = uif.getEndpointCount();
			for ( int j=0; j<max_ep; j++ ) {
				UsbEndpoint uep = uif.getEndpoint(j);
				int ep_addr = uep.getAddress();
				int ep_dir = uep.getDirection();
				int ep_enum = uep.getEndpointNumber();
				int ep_inter = uep.getInterval();
				int ep_maxpacket = uep.getMaxPacketSize();
				int ep_type = uep.getType();
				disp += "\n";
				disp += String.format("Endpoint (%d/%d)\n",j+1,max_ep);
				// The raw address byte is printed in hex, followed by the endpoint number and
				// direction as UsbEndpoint decodes them.
				disp += String.format("  Attr.    : 0x%02x (num=%d,",ep_addr,ep_enum) +getEndpointDirString(ep_dir) + ")\n";
				disp += "  Type     : " + getEndpointTypeString( ep_type ) + "\n";
				disp += String.format("  Interval : 0x%02x\n", ep_inter);
				disp += String.format("  Packsize : 0x%04x (%d)\n", ep_maxpacket,ep_maxpacket);
			}
		}
		
		return disp;
	}
	
	/**
	 * Maps the four UsbConstants transfer types to labels and returns "(unknown)" for any other
	 * value.
	 */
	private String getEndpointTypeString( int type_ ) {
		String buf = "(unknown)";
		switch( type_ ) {
		case UsbConstants.USB_ENDPOINT_XFER_BULK:
			buf = "Bulk";
		break;
		case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
			buf = "Control";
		break;
		case UsbConstants.USB_ENDPOINT_XFER_INT:
			buf = "Interrupt";
			break;
		case UsbConstants.USB_ENDPOINT_XFER_ISOC:
			buf = "Isochronous";
		break;
		}
		return buf;
	}
	
	/**
	 * Any value other than USB_DIR_IN or USB_DIR_OUT gives "(unknown)".
	 */
	private String getEndpointDirString( int dir_ ) {
		String buf = "(unknown)";
		switch( dir_ ) {
		case UsbConstants.USB_DIR_IN:
			buf = "IN";
		break;
		case UsbConstants.USB_DIR_OUT:
			buf = "OUT";
		break;
		}
		return buf;
	}
	
}
