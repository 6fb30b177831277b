/*
 * Each setImageUrl call stores its url in mCurUrl and starts a new download thread. That thread
 * hands its result back to the view with post, and the result is only applied if its url still
 * matches mCurUrl. This lets calls overlap without an older picture replacing a newer one. The
 * constructors add nothing to ImageView.
 */
package com.cyrelio.Utils.image;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a picture from a url. The download runs on its own thread and the
 * picture is set on the UI thread; when the url is empty or the download fails, the fallback
 * resource (if any) is shown. Only the latest url set is shown.
 */
public class SmartImageView extends ImageView {
	/**
	 * Url of the latest request, null until the first call. setImageUrl writes it and the
	 * runnables it posts read it; both run on the UI thread.
	 */
	private String mCurUrl = null;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null);
	}

	public void setImageUrl(final String url, final Integer fallbackResource) {
		// Stored before the empty check, so an empty url also stops a download that is still
		// running from being shown.
		mCurUrl = url;
		if (url == null || url.length() == 0) {
			if (fallbackResource != null)
				setImageResource(fallbackResource);
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Both limits are in milliseconds. A stalled server is given up after 10
					// seconds for connecting, or 10 seconds between reads, and the exception
					// leaves bitmap null.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					InputStream is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					conn.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				final Bitmap result = bitmap;
				post(new Runnable() {
					@Override
					public void run() {
						// Drops a result that a later call has overtaken. For example, after
						// setImageUrl(A) and then setImageUrl(B), A's result fails this test and
						// only B's is shown.
						if (!url.equals(mCurUrl))
							return;
						if (result != null)
							setImageBitmap(result);
						else if (fallbackResource != null)
							setImageResource(fallbackResource);
					}
				});
			}
		}).start();
	}
}
