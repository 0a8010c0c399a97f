/*
 * Hands a loaded background list to the backgrounds activity; LoadBackgroundsRunnable posts it to
 * the UI thread so addNewFiles runs there.
 */
package velrezo.applock;

import java.util.ArrayList;

import model.BackgroundItem;

class DeliverListRunnable implements Runnable {
	private final ArrayList<BackgroundItem> items;
	final LoadBackgroundsRunnable loader;
	
	DeliverListRunnable(LoadBackgroundsRunnable loader, ArrayList<BackgroundItem> items) {
		this.loader = loader;
		this.items = items;
	}

	public void run() {
		loader.activity.addNewFiles(items);
	}
}
