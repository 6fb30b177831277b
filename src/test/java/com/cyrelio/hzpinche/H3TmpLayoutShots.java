package com.cyrelio.hzpinche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.cyrelio.Utils.ResolutionSet;

// throwaway (H3): inflates the 18 layouts and saves pictures of them
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class H3TmpLayoutShots {
	static final String[] NAMES = {"act_accept_emerorder", "act_changepwd", "act_comm_addr", "act_mainmenu",
		"act_myorders", "act_notice", "act_order_detail", "act_pairing", "act_pairing_confirm", "act_pairsuccess",
		"act_paysuccess", "act_searchpairing", "act_searchpos", "act_withdrawlogs", "driver_pop_view", "pop_view",
		"view_order_item", "view_withdrawlog_item"};

	@Test
	public void shots() throws Exception {
		StringBuilder errs = new StringBuilder();
		for (String name : NAMES) {
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			try {
				int id = R.layout.class.getField(name).getInt(null);
				View v = LayoutInflater.from(a).inflate(id, null);
				boolean item = name.startsWith("view_") || name.endsWith("pop_view");
				FrameLayout holder = new FrameLayout(a);
				holder.addView(v, new FrameLayout.LayoutParams(item ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.MATCH_PARENT,
						item ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
				a.setContentView(holder);
				int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
				ResolutionSet.instance.iterateChild(v, w, h);
				for (String vis : new String[]{"carno_layout", "pay_layout", "rlResult", "operation_layout", "img_news_menu", "img_new_announcement", "location_tips", "rlMenu"}) {
					View x = v.findViewById(R.id.class.getField(vis).getInt(null));
					if (x != null && System.getProperty("h3.showall") != null) x.setVisibility(View.VISIBLE);
				}
				holder.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
				holder.layout(0, 0, w, h);
				Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				holder.draw(new Canvas(b));
				try (FileOutputStream o = new FileOutputStream("/tmp/h3/shots/" + name + (System.getProperty("h3.showall") != null ? "_all" : "") + ".png")) {
					b.compress(Bitmap.CompressFormat.PNG, 100, o);
				}
				System.out.println("OK " + name);
			} catch (Throwable t) {
				errs.append(name).append(": ").append(t).append('\n');
				t.printStackTrace();
			}
		}
		System.out.println("ERRORS:\n" + errs);
	}
}
