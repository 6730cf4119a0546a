/*
 * Main screen of the app. It ensures the USB name database exists, then inflates a layout that
 * holds the device list fragment and a details frame. The options menu refreshes the list, shares
 * the dump currently shown in the details frame as plain text, or shows an about dialog. Menu
 * items are matched by their string resource ids.
 */
package com.velbedex.android.usbhostviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class UsbHostViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UsbidsDB usbids = new UsbidsDB(this);
		// Builds the name database only when isRemakeDB says so. This happens before
		// setContentView, so the list fragment's first refresh can find names.
		if ( usbids.isRemakeDB() ) {
			usbids.makeDB();
		}
		setContentView(R.layout.main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string ids serve as the item ids.
		menu.add(Menu.NONE, R.string.menu_refresh, Menu.NONE, R.string.menu_refresh)
			.setIcon(R.drawable.ic_menu_refresh)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, R.string.menu_share, Menu.NONE, R.string.menu_share);
		menu.add(Menu.NONE, R.string.menu_info, Menu.NONE, R.string.menu_info);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case R.string.menu_refresh:
			((ListsFragment) getFragmentManager().findFragmentById(R.id.fragment_lists)).refresh();
			return true;
		case R.string.menu_share:
			Fragment details = getFragmentManager().findFragmentById(R.id.frame_details);
			// Null until a row has been tapped, because only ListsFragment puts a fragment into
			// frame_details.
			if( details == null ) {
				Toast.makeText(this, R.string.error_not_share_data, Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// Shares exactly the string the details fragment displays, read from its arguments
			// rather than from its view.
			intent.putExtra(Intent.EXTRA_TEXT, details.getArguments().getString(InformationFragment.TEXT));
			startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
			return true;
		case R.string.menu_info:
			new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.app_author)
				.show();
			return true;
		}
		// Items not handled above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
