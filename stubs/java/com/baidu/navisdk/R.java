// Stands in for the navigation SDK's resource class com.baidu.navisdk.R. The resources live in
// stubs/res and are pinned to these ids by stubs/res/values/public.xml (entries from 0x0f00 on, which
// the app's own R does not use).
package com.baidu.navisdk;

public final class R {
	public static final class drawable {
		public static final int nsdk_drawable_common_bg_prj_card_selector = 0x7f020f00;
		public static final int nsdk_drawable_common_bg_prj_card_night = 0x7f020f01;
		public static final int nsdk_drawable_common_ic_map_back = 0x7f020f02;
		public static final int nsdk_drawable_common_ic_map_back_night = 0x7f020f03;
		public static final int nsdk_drawable_rg_ic_pickpoint_confirm = 0x7f020f04;
		public static final int nsdk_drawable_rg_bg_pickpoint_pop = 0x7f020f05;
	}

	public static final class id {
		public static final int pickpoint_title_layout = 0x7f070f00;
		public static final int pickpoint_title_tv = 0x7f070f01;
		public static final int btn_pickpoint_back = 0x7f070f02;
		public static final int btn_confirm_pickpoint = 0x7f070f03;
		public static final int pickpoint_pop_layout = 0x7f070f04;
		public static final int pickpoint_pop_title_tv = 0x7f070f05;
		public static final int pickpoint_pop_subtitle_tv = 0x7f070f06;
	}

	public static final class layout {
		public static final int nsdk_layout_rg_selectpt_view = 0x7f030f00;
		public static final int nsdk_layout_rg_pickpoint_pop = 0x7f030f01;
	}

	public static final class string {
		public static final int nsdk_string_rg_pickpoint_title = 0x7f080f00;
		public static final int nsdk_string_rg_pick_point = 0x7f080f01;
		public static final int nsdk_string_rg_pick_via_point = 0x7f080f02;
		public static final int nsdk_string_rg_pick_end_point = 0x7f080f03;
	}
}
