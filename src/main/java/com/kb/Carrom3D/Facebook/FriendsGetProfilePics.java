/*
 * Keeps profile pictures by user id and downloads each one on its own thread, telling the list
 * adapter on the main thread when one arrives. getInfo stores a null entry before the download
 * starts, so later calls for that uid start no second thread.
 */
package com.kb.Carrom3D.Facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/** Cache of friends' profile pictures, fetched in the background; the list is told when one arrives. */
public class FriendsGetProfilePics {
	public static class ItemInfo {
		public Bitmap image;
	}

	private final HashMap<String, ItemInfo> pics = new HashMap<String, ItemInfo>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BaseAdapter listener;

	public void setListener(BaseAdapter listener) {
		this.listener = listener;
	}

	/** Returns null until the picture of uid has been fetched. */
	public synchronized ItemInfo getInfo(final String uid, final String picSquareUrl) {
		if (pics.containsKey(uid))
			return pics.get(uid);
		// A failed download leaves this null entry in place, so that uid is never fetched again.
		pics.put(uid, null);
		new Thread(new Runnable() {
			public void run() {
				try (InputStream in = new URL(picSquareUrl).openStream()) {
					ItemInfo info = new ItemInfo();
					info.image = BitmapFactory.decodeStream(in);
					// The map is guarded by this object's lock, the same one the synchronized
					// getInfo holds.
					synchronized (FriendsGetProfilePics.this) {
						pics.put(uid, info);
					}
					// The handler is tied to the main looper, so the adapter is notified on the UI
					// thread.
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
		return null;
	}
}
