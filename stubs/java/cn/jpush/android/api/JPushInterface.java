/*
 * Stand-in for the JPush push service's JPushInterface. There is no push server: setAliasAndTags
 * keeps the alias and tags in the app's SharedPreferences file "jpush" (keys "alias" and "tags";
 * null leaves the value as it was) and answers the callback with 0 on the main thread.
 */
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		SharedPreferences.Editor editor = context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit();
		if (alias != null)
			editor.putString("alias", alias);
		if (tags != null)
			editor.putStringSet("tags", tags);
		editor.commit();
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Always 0 here; JPush itself reports failures, such as timeouts, with nonzero
					// codes.
					callback.gotResult(0, alias, tags);
				}
			});
		}
	}
}
