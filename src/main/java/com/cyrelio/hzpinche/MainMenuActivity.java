/*
 * Runs the main map screen. It shows the user's position and nearby drivers on a Baidu map, a
 * slide-out side menu, a fan of role buttons (driver or passenger), a fan of route shortcuts and
 * the real-time pairing switch. User actions send CommManager requests, and the
 * AsyncHttpResponseHandler fields take the replies and update views or start other activities.
 * State lives in view fields, in flags that record which fan or menu is open, and in values stored
 * through Global such as identity, verify state, plate, last coordinates and the pairing flag.
 * Order matters: onCreate initialises the map SDK before inflating the layout, onResume restarts
 * location and may resume pairing polls after 3 s, and onPause stops location and any polling.
 */
package com.cyrelio.hzpinche;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STCustomDist;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.ResolutionSet;
import com.cyrelio.Utils.image.SmartImageView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenuActivity extends SuperActivity {

	/**
	 * Request code for the address search opened by onClickPublishEmerOrder; onActivityResult
	 * turns its reply into a PublishActivity launch.
	 */
	private final int REQCODE_SEARCHDST_POSITION = 1;
	/**
	 * Request code for ChangePayPwdActivity; a RESULT_OK reply leads straight to TransferActivity.
	 */
	private final int REQCODE_SET_PAYPWD = 2;

	/**
	 * True while the driver/passenger fan is open; ExpandAndCollapseIdentify flips it when the
	 * animation starts. bExpandableType does the same for the route-type fan.
	 */
	private boolean bExpandableIdentity = false;
	private boolean bExpandableType = false;
	/**
	 * Animation length in ms for both fans; CollapseCommonType also waits this long before hiding
	 * rlMenu.
	 */
	private final int DURATION = 250;
	/**
	 * Fan radii in layout units. They are scaled by ResolutionSet's getPro factor and halved when
	 * the offsets are computed. The three type radii put the route buttons at growing distances
	 * along one 45° line.
	 */
	private final int RADIUS = 300;
	private final int TYPE_RADIUS_HOME = 400;
	private final int TYPE_RADIUS_COMMUTE = 800;
	private final int TYPE_RADIUS_COMMON = 1200;
	/**
	 * Slide time in ms for the side menu when the menu button or drag view toggles it; menu items
	 * close it with 1 ms instead.
	 */
	private final int ANIM_DURATION = 300;

	private RelativeLayout carnoLayout = null;
	private EditText edtCarno = null;
	private Button btnConfirmCarno;
	private Button btnCancelCarno;

	private RelativeLayout mainLayout = null;
	private RelativeLayout menuLayout = null;
	private ImageView imgShadowView = null;
	private ImageButton btnMenu = null;
	private TextView dragView = null;

	/**
	 * menuState holds one of these two values and decides whether onClickMenu shows or hides the
	 * side menu.
	 */
	private final int MENU_STATE_SHOW = 0x0000;
	private final int MENU_STATE_HIDE = 0x0001;
	private int menuState = MENU_STATE_HIDE;

	/**
	 * Shared by the one-shot 3 s delay in onResume and the 5 s polling started by
	 * startPairingTimer; stopPairingTimer cancels whichever is present.
	 */
	private TimerTask realtime_pairing_task = null;
	private Timer realtime_pairing_timer = null;

	// menu layout
	private ImageView imgHasNews = null;
	private ImageView imgHasNews_Menu = null;
	private SmartImageView imgUserPhoto = null;
	private TextView txtUserName = null;
	private ImageButton btnVerifyUser = null;
	private ImageButton btnUserInfo = null;
	private ImageButton btnAnnouncements = null;
	private ImageButton btnSearchReserveOrders = null;
	private ImageButton btnMyOrders = null;
	private ImageButton btnCommAddr = null;

	private Button btnLogout = null;
	private Button btnTransfer = null;

	/**
	 * rlMenu holds the route-type fan; it is shown before the fan expands and hidden DURATION ms
	 * after the fan collapses.
	 */
	private RelativeLayout rlMenu = null;
	private ImageView imgIdentity = null;
	private ImageView imgDriver = null;
	private ImageView imgPassenger = null;
	private RelativeLayout rlGoHome = null;
	private RelativeLayout rlCommute = null;
	private RelativeLayout rlCommon = null;
	private ImageView imgPlus = null;
	private ImageView imgCancel = null;
	private Button btnResvPass = null;
	private Button btnPubPass = null;

	private Button btnPair = null;

	/**
	 * driver_search_layout shows only in driver mode, and hint_layout only when no identity is
	 * stored (see initUserIdentity).
	 */
	private RelativeLayout operation_layout = null;
	private RelativeLayout driver_search_layout = null;
	private RelativeLayout hint_layout = null;

	// for Baidu Map
	private MapView mapView = null;
	/**
	 * location keeps the last location result that had an address and stays null until the first
	 * one arrives; isInit records that the map has been centred once.
	 */
	private BaiduMap baiduMap = null;
	private LocationClient bm_loc_client;
	private MyLocationData mLocData;
	private BDLocation location = null;
	private boolean isInit = false;

	/**
	 * mainMarker is the overlay drawn from mPopupView at the current position. point is its
	 * position, which the info window that replaces the marker on click reuses.
	 */
	private Marker mainMarker;
	private OverlayOptions option;
	private LatLng point;
	private TextView popText;
	private View mPopupView;

	// quick pair informations
	private class DriverLocation {
		/**
		 * One nearby driver as parsed by driverListHandler; driverId is stored, but only lat and
		 * lng are drawn.
		 */
		int driverId;
		double lat;
		double lng;
	}

	/**
	 * Replaced on each successful driver-list reply, and redrawn by displayDriverLocations after
	 * each map move.
	 */
	private ArrayList<DriverLocation> driverLocations = new ArrayList<DriverLocation>();

	/**
	 * Period of getAcceptableEmerOrder polls, in ms.
	 */
	private final int RTPAIR_INTERVAL = 5000; // 5s

	/**
	 * initBaidu runs before setContentView because the layout holds a MapView, and the Baidu SDK
	 * must be initialised before one is inflated. initControls then binds views and starts
	 * locating, and initResolution scales the layout once it is measured.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initBaidu();
		setContentView(R.layout.act_mainmenu);
		initControls();
		initResolution();
		Global.startLocationUpdate(getApplicationContext());
	}

	private void initBaidu() {
		SDKInitializer.initialize(getApplicationContext());
	}
	
	/**
	 * Binds every view and click handler, then sets the identity display and starts the map. The
	 * user ID is first registered as the push tag, so user ID 42 becomes the tag set {"42"}.
	 */
	public void initControls() {
		long userid = Global.loadUserID(getApplicationContext());
		setNotiTag("" + userid);

		carnoLayout = (RelativeLayout) findViewById(R.id.carno_layout);
		carnoLayout.setVisibility(View.GONE);
		edtCarno = (EditText) findViewById(R.id.edt_carno);
		btnConfirmCarno = (Button) findViewById(R.id.btn_inputcarno);
		btnConfirmCarno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty entry and an invalid plate each get a toast and leave the dialog open;
				// only a plate that Global.isValidCarNo accepts goes on.
				if (edtCarno.getText().toString().equals("")) {
					Global.showAdvancedToast(MainMenuActivity.this,
							getResources().getString(R.string.input_carno),
							Gravity.CENTER);
				} else {
					if (!Global.isValidCarNo(edtCarno.getText().toString())) {
						Global.showAdvancedToast(
								MainMenuActivity.this,
								getResources().getString(
										R.string.chepaihaogeshibuzhengque),
								Gravity.CENTER);
					} else {
						// Same steps as onClickDriver with a stored plate: save the plate, send
						// the driver profile with it, store the identity, close the fan and switch
						// the view to driver mode.
						carnoLayout.setVisibility(View.GONE);
						// registered carno bind into local info
						Global.saveCarno(getApplicationContext(), edtCarno
								.getText().toString());
						setUserProfile(Global.IDENTIFY_DRIVER(), edtCarno.getText().toString());
						Global.saveIdentify(getApplicationContext(),
								Global.IDENTIFY_DRIVER());
						// expand user identity button
						ExpandAndCollapseIdentify();
						imgIdentity.setImageResource(R.drawable.drivericon);
						// update quick passenger status
						hint_layout.setVisibility(View.INVISIBLE);
						driver_search_layout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		btnCancelCarno = (Button) findViewById(R.id.btn_cancelinput);
		btnCancelCarno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling keeps the old identity; the fan still closes because it was open when
				// the driver button was pressed.
				carnoLayout.setVisibility(View.GONE);
				ExpandAndCollapseIdentify();
			}
		});

		mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		mainLayout.setVisibility(View.VISIBLE);
		menuLayout = (RelativeLayout) findViewById(R.id.menu_layout);
		menuLayout.setVisibility(View.VISIBLE);
		imgShadowView = (ImageView) findViewById(R.id.shadow_view);
		imgShadowView.setVisibility(View.GONE);
		btnMenu = (ImageButton) findViewById(R.id.btnSubMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMenu(ANIM_DURATION);
			}
		});
		dragView = (TextView) findViewById(R.id.txt_drag_view);
		dragView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch-down on the drag view toggles the menu. The view is visible and
				// enabled only while the menu is shown, so a tap on the uncovered part of the
				// screen closes it. Returning true consumes the whole gesture.
				int maskedEvent = event.getAction() & MotionEvent.ACTION_MASK;
				switch (maskedEvent) {
				case MotionEvent.ACTION_DOWN:
					onClickMenu(ANIM_DURATION);
					break;
				}
				return true;
			}
		});
		// Starts hidden and disabled to match MENU_STATE_HIDE.
		dragView.setVisibility(View.INVISIBLE);
		dragView.setEnabled(false);

		btnTransfer = (Button) findViewById(R.id.btn_transfer);
		btnTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickTransfer();
			}
		});
		btnUserInfo = (ImageButton) findViewById(R.id.btn_user_info);
		btnUserInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickUserInfo();
			}
		});

		imgIdentity = (ImageView) findViewById(R.id.imgIdentity);
		imgIdentity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpandAndCollapseIdentify();
			}
		});

		imgDriver = (ImageView) findViewById(R.id.imgDriver);
		imgDriver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDriver();
			}
		});

		imgPassenger = (ImageView) findViewById(R.id.imgPassenger);
		imgPassenger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPassenger();
			}
		});

		imgPlus = (ImageView) findViewById(R.id.imgPlus);
		imgPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpandCommonType();
			}
		});

		imgCancel = (ImageView) findViewById(R.id.imgCancel);
		imgCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CollapseCommonType();
			}
		});

		rlGoHome = (RelativeLayout) findViewById(R.id.rlGoHome);
		rlGoHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickGoHome();
			}
		});
		rlCommute = (RelativeLayout) findViewById(R.id.rlCommute);
		rlCommute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCommute();
			}
		});
		rlCommon = (RelativeLayout) findViewById(R.id.rlCommon);
		rlCommon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCommon();
			}
		});

		rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);
		btnResvPass = (Button) findViewById(R.id.btnPrecPass);
		btnResvPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickResvPass();
			}
		});

		btnPubPass = (Button) findViewById(R.id.btnPubPass);
		btnPubPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPublishEmerOrder();
			}
		});

		btnPair = (Button) findViewById(R.id.btnPair);
		btnPair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPairDriver();
			}
		});

		operation_layout = (RelativeLayout) findViewById(R.id.operation_layout);
		driver_search_layout = (RelativeLayout) findViewById(R.id.driver_search);
		hint_layout = (RelativeLayout) findViewById(R.id.hint_layout);

		// init user identity
		initUserIdentity();

		// init Baidu Control
		initBaiduControl();

		// menu
		imgHasNews = (ImageView) findViewById(R.id.img_news_menu);
		imgHasNews_Menu = (ImageView) findViewById(R.id.img_new_announcement);
		imgUserPhoto = (SmartImageView) findViewById(R.id.photo_view);
		txtUserName = (TextView) findViewById(R.id.txt_username);
		btnVerifyUser = (ImageButton) findViewById(R.id.btn_verify);
		btnVerifyUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickVerifyUser();
			}
		});
		btnAnnouncements = (ImageButton) findViewById(R.id.btn_announce);
		btnAnnouncements.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAnnouncements();
			}
		});
		btnSearchReserveOrders = (ImageButton) findViewById(R.id.btn_reserveorder);
		btnSearchReserveOrders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSearchReserveOrders();
			}
		});
		btnMyOrders = (ImageButton) findViewById(R.id.btn_myorders);
		btnMyOrders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMyOrders();
			}
		});
		btnCommAddr = (ImageButton) findViewById(R.id.btn_comm_addr);
		btnCommAddr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCommAddrs(true);
			}
		});
		btnLogout = (Button) findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickLogOut();
			}
		});
	}

	/**
	 * Picks the identity icon and the visible info layout from the stored identity. With neither
	 * driver nor passenger stored, the icon keeps its layout default and the hint layout is shown
	 * instead.
	 */
	private void initUserIdentity() {

		if (Global.loadIdentify(getApplicationContext()) == Global
				.IDENTIFY_DRIVER()) {
			imgIdentity.setImageResource(R.drawable.drivericon);
			driver_search_layout.setVisibility(View.VISIBLE);
			hint_layout.setVisibility(View.INVISIBLE);
		} else if (Global.loadIdentify(getApplicationContext()) == Global
				.IDENTIFY_PASSENGER()) {
			imgIdentity.setImageResource(R.drawable.passengericon);
			driver_search_layout.setVisibility(View.INVISIBLE);
			hint_layout.setVisibility(View.INVISIBLE);
		} else {
			driver_search_layout.setVisibility(View.INVISIBLE);
			hint_layout.setVisibility(View.VISIBLE);
		}
	}

	// Baidu Map
	private void initBaiduControl() {
		// Sets up the map at zoom 16 with zoom and scale controls hidden, prepares the popup view
		// used for the position marker, then starts locating.
		mapView = (MapView) findViewById(R.id.viewMap);
		mapView.showZoomControls(false);
		mapView.showScaleControl(false);
		baiduMap = mapView.getMap();
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16));
		
		// mPopupView is inflated once and reused both as the marker bitmap and as InfoWindow
		// content; it is scaled with mScrSize as it stands at this point.
		mPopupView = LayoutInflater.from(this).inflate(R.layout.pop_view, null);
		ResolutionSet.instance.iterateChild(mPopupView, mScrSize.x, mScrSize.y);
		popText = (TextView) mPopupView.findViewById(R.id.location_tips);
		
		// locate
		autoLocate();
	}

	/**
	 * Rescales the whole view tree through ResolutionSet whenever a layout pass reports a screen
	 * size different from mScrSize, including the first pass, when mScrSize is still 0×0. The
	 * listener stays registered, so the check runs on every layout pass but rescales only on a
	 * change.
	 */
	private void initResolution() {
		RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
		parent_layout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Point ptTemp = getScreenSize();
						boolean bNeedUpdate = false;
						if (mScrSize.x == 0 && mScrSize.y == 0) {
							mScrSize = ptTemp;
							bNeedUpdate = true;
						} else if (mScrSize.x != ptTemp.x
								|| mScrSize.y != ptTemp.y) {
							mScrSize = ptTemp;
							bNeedUpdate = true;
						}

						if (bNeedUpdate) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ResolutionSet.instance.iterateChild(findViewById(R.id.parent_layout),
											mScrSize.x, mScrSize.y);
								}
							});
						}
					}
				});
	}

	/**
	 * Starts the location client in high-accuracy mode with Baidu's bd09ll coordinates, addresses
	 * and device direction. The listener stops the client after the first usable result, so the 5
	 * s scan span only matters until then; onResume starts the client again.
	 */
	private void autoLocate() {
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16));

		bm_loc_client = new LocationClient(this);
		bm_loc_client.registerLocationListener(new BDLocationListenerImpl());

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000 * 5); // request interval: 5s
		option.setIsNeedAddress(true);

		option.setNeedDeviceDirect(true);
		option.setOpenGps(true);
		bm_loc_client.setLocOption(option);
		bm_loc_client.start();
	}
	
	/**
	 * Draws the position marker from a bitmap of mPopupView at zIndex 5, above the driver markers
	 * at zIndex 1, and sets the click and map-move listeners. This runs on every accepted location
	 * result.
	 */
	private void showPopupOverlay(BDLocation location) {
		point = new LatLng(location.getLatitude(), location.getLongitude());
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(mPopupView));

        option = new MarkerOptions()
        .position(point)
        .zIndex(5)
        .icon(bitmap); 

       // The returned Marker is kept so the click listener can tell it apart from the driver
       // markers.
       mainMarker = (Marker) baiduMap.addOverlay(option);
       
	   baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
	         @Override
	         public boolean onMarkerClick(Marker marker) {
	           // Clicking the position marker swaps it for an InfoWindow built from the same view.
	           // The window shows the last address, or empty text when no location is held. Clicks
	           // on other markers are consumed without effect.
	           if(marker == mainMarker) {
	        	   mainMarker.remove();
	        	   if( MainMenuActivity.this.location == null ) {
	        		   popText.setText("");
	        	   } else {
	        		   popText.setText(MainMenuActivity.this.location.getAddrStr());
	        	   }
	        	   popText.setVisibility(View.VISIBLE);
	        	   // A y offset of 0 anchors the window at the marker's own point.
	        	   InfoWindow mInfoWindow = new InfoWindow(mPopupView, point, 0);
	               baiduMap .showInfoWindow(mInfoWindow);  
	           }
			   return true;   
	         }   
	     });
	   
	   baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
		    // When the user starts moving the map, every overlay is cleared and the address text
		    // hidden. The position marker is then rebuilt from the stored location.
		    public void onMapStatusChangeStart(MapStatus status) {
		    	baiduMap.clear();
		    	if( popText != null ) popText.setVisibility(View.GONE);
		    	point = new LatLng(MainMenuActivity.this.location.getLatitude(), MainMenuActivity.this.location.getLongitude());
		        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(mPopupView));

		        option = new MarkerOptions()
		        .position(point)
		        .zIndex(5)
		        .icon(bitmap); 

		       mainMarker = (Marker) baiduMap.addOverlay(option);
		       // Driver markers are redrawn from driverLocations, since clear removed them as
		       // well.
		       displayDriverLocations();
		    }
		    public void onMapStatusChangeFinish(MapStatus status) {
		    }
		    public void onMapStatusChange(MapStatus status) {
		    }
		  });
	}
	
	/**
	 * Renders a view to a bitmap by measuring it with no size limit, laying it out at its measured
	 * size and reading its drawing cache. The popup view is never attached to a window, so this
	 * manual layout is what gives it a size.
	 */
	public static Bitmap getBitmapFromView(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		   view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		   view.buildDrawingCache();
		   return view.getDrawingCache();
	}

	/**
	 * Toggles the driver/passenger fan on the UI thread. When opening, the driver button goes to
	 * 70° and the passenger button to 10° above horizontal, at half RADIUS. With getPro() = 1, the
	 * driver button moves by (51.3, -141.0) and the passenger button by (147.7, -26.0); negative Y
	 * is upward.
	 */
	private void ExpandAndCollapseIdentify() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bExpandableIdentity) {
					// Toggle: the flag flips at once, not when the animation ends. Callers that
					// pick a role rely on the fan being open, so this call closes it. Each item
					// slides back to where it rests.
					imgDriver
							.animate()
							.setDuration(DURATION)
							.translationX(0)
							.translationY(0);
					imgPassenger
							.animate()
							.setDuration(DURATION)
							.translationX(0)
							.translationY(0);

					bExpandableIdentity = false;
				} else {
					imgDriver
							.animate()
							.setDuration(DURATION)
							.translationX(
									(float) (ResolutionSet.instance
											.getPro()
											* RADIUS
											* Math.cos(70
													* Math.PI / 180) / 2 * 1))
							.translationY(
									(float) (ResolutionSet.instance
											.getPro()
											* RADIUS
											* Math.sin(70
													* Math.PI / 180) / 2 * -1));
					imgPassenger
							.animate()
							.setDuration(DURATION)
							.translationX(
									(float) (ResolutionSet.instance
											.getPro()
											* RADIUS
											* Math.cos((90 - 80)
													* Math.PI / 180) / 2 * 1))
							.translationY(
									(float) (ResolutionSet.instance
											.getPro()
											* RADIUS
											* Math.sin((90 - 80)
													* Math.PI / 180) / 2 * -1));
					bExpandableIdentity = true;
				}
			}
		});
	}

	/**
	 * Opens the route-type fan, first closing the identity fan if it is open. All three buttons
	 * move along 45° by half their radius. With getPro() = 1: home moves (141.4, -141.4), commute
	 * (282.8, -282.8) and common (424.3, -424.3). Calling it while the fan is open only re-shows
	 * rlMenu.
	 */
	private void ExpandCommonType() {
		rlMenu.setVisibility(View.VISIBLE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bExpandableIdentity == true) {
					// collapse identity menu
					ExpandAndCollapseIdentify();
				}
				if (bExpandableType == false) {
					rlGoHome.animate()
							.setDuration(DURATION)
							.translationX(
									(float) (ResolutionSet.instance
											.getPro()
											* TYPE_RADIUS_HOME
											* Math.cos((90 - 45)
													* Math.PI / 180) / 2 * 1))
							.translationY(
									(float) (ResolutionSet.instance
											.getPro()
											* TYPE_RADIUS_HOME
											* Math.sin((90 - 45)
													* Math.PI / 180) / 2 * -1));
					rlCommute.animate()
							.setDuration(DURATION)
							.translationX(
									(float) (ResolutionSet.instance
											.getPro()
											* TYPE_RADIUS_COMMUTE
											* Math.cos((90 - 45)
													* Math.PI / 180) / 2 * 1))
							.translationY(
									(float) (ResolutionSet.instance
											.getPro()
											* TYPE_RADIUS_COMMUTE
											* Math.sin((90 - 45)
													* Math.PI / 180) / 2 * -1));
					rlCommon.animate()
							.setDuration(DURATION)
							.translationX(
									(float) (ResolutionSet.instance
											.getPro()
											* TYPE_RADIUS_COMMON
											* Math.cos((90 - 45)
													* Math.PI / 180) / 2 * 1))
							.translationY(
									(float) (ResolutionSet.instance
											.getPro()
											* TYPE_RADIUS_COMMON
											* Math.sin((90 - 45)
													* Math.PI / 180) / 2 * -1));

					bExpandableType = true;
				}
			}
		});
	}

	/**
	 * Slides the three route buttons back if the fan is open. In every case it hides rlMenu after
	 * DURATION ms, which is when the 250 ms slide has ended.
	 */
	private void CollapseCommonType() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bExpandableType == true) {
					rlGoHome.animate()
							.setDuration(DURATION)
							.translationX(0)
							.translationY(0);
					rlCommute
							.animate()
							.setDuration(DURATION)
							.translationX(0)
							.translationY(0);
					rlCommon.animate()
							.setDuration(DURATION)
							.translationX(0)
							.translationY(0);
					bExpandableType = false;
				}
			}
		});

		// The Handler binds to the calling thread's looper; the click handlers that reach this
		// method run on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rlMenu.setVisibility(View.INVISIBLE);
			}
		}, DURATION);
	}

	/**
	 * Restarts location and the map, then refreshes the side-menu header from stored values. The
	 * name gets a suffix for verified, for unverified, or, for any other verify state, for pending
	 * review. The news badges stay hidden until newannounce_handler reports a new announcement.
	 * Polling resumes only when the stored pairing flag is set and the user is verified.
	 */
	@Override
	public void onResume() {
		bm_loc_client.start();
		mapView.onResume();
		super.onResume();

		imgUserPhoto.setImageUrl(Global.loadUserPhoto(getApplicationContext()),
				R.drawable.img_def_user);
		String szSuffix;
		if (Global.loadVerifyFlag(getApplicationContext()) == ConstData.VERIFYSTATE_SUC) {
			// 已认证
			txtUserName.setTextColor(Color.WHITE);
			szSuffix = "(已认证)";
		} else if (Global.loadVerifyFlag(getApplicationContext()) == ConstData.VERIFYSTATE_NOT) {
			// 未认证
			txtUserName.setTextColor(Color.RED);
			szSuffix = "(未认证)";
		} else {
			// 审核中
			txtUserName.setTextColor(Color.WHITE);
			szSuffix = "(审核中)";
		}
		txtUserName.setText(Global.loadUserName(getApplicationContext())
				+ szSuffix);

		imgHasNews.setVisibility(View.GONE);
		imgHasNews_Menu.setVisibility(View.GONE);
		startProgress();
		CommManager.hasNewAnnouncement(
				Global.loadUserID(getApplicationContext()), newannounce_handler);

		if (Global.loadRTPairFlag(getApplicationContext()) == true
				&& Global.loadVerifyFlag(getApplicationContext()) == ConstData.VERIFYSTATE_SUC) {
			// start pairing
			TimerTask timer_task = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Pairing may have been switched off during the delay.
							if (Global.loadRTPairFlag(getApplicationContext()) == true)
								startPairingTimer();
						}
					});
				}
			};

			// One-shot 3 s delay before polling resumes. The task runs on the Timer thread, so it
			// posts to the UI thread before starting the polling timer. It is kept as the polling
			// timer, so leaving the screen (stopPairingTimer in onPause) cancels it too.
			realtime_pairing_timer = new Timer();
			realtime_pairing_timer.schedule(timer_task, 3 * 1000); // delay 3s

			// The switch image follows the same condition, so an unverified user whose flag is
			// still set sees it off.
			btnPair.setBackgroundResource(R.drawable.switch_on);
		} else {
			btnPair.setBackgroundResource(R.drawable.switch_off);
		}
	}

	/**
	 * Stops location, pauses the map and cancels any pairing delay or polling, so no order poll
	 * runs while the screen is hidden. The stored pairing flag stays set, which lets onResume
	 * resume polling.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		bm_loc_client.stop();
		mapView.onPause();
		stopPairingTimer();
	}

	/**
	 * Stops the location client and releases the map view along with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bm_loc_client.stop();
		mapView.onDestroy();
	}

	/**
	 * Adds a zIndex 1 marker for each stored driver, inflating and scaling a fresh driver_pop_view
	 * for each. Existing overlays are left in place; the map-move listener clears the map before
	 * calling this. An empty list adds nothing.
	 */
	private void displayDriverLocations() {
		for (DriverLocation location : driverLocations) {
			LatLng point = new LatLng(location.lat, location.lng);
			
			View driverView = LayoutInflater.from(this).inflate(R.layout.driver_pop_view, null);
			ResolutionSet.instance.iterateChild(driverView, mScrSize.x, mScrSize.y);
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(driverView);
			
			option = new MarkerOptions()
			.position(point)
			.zIndex(1)
			.icon(bitmap); 

			baiduMap.addOverlay(option);
		}
	}
	
	/**
	 * Turns pairing on. For a verified user the stored flag is set before the request goes out
	 * with mode 1, and realtime_pairing_handler flips it back if the request fails. Unverified
	 * users see only the verification alert, and the flag stays unchanged.
	 */
	private void startPairing() {
		if (Global.loadVerifyFlag(getApplicationContext()) == ConstData.VERIFYSTATE_SUC) {
			startProgress();
			Global.saveRTPairFlag(getApplicationContext(), true);
			CommManager.realtimePairing(Global
					.loadUserID(getApplicationContext()), 1,
					realtime_pairing_handler);
		} else {
			// check realid
			CommonAlertDialog dialog = new CommonAlertDialog.Builder(this)
					.type(CommonAlertDialog.DIALOGTYPE_ALERT)
					.message(getResources().getString(R.string.shenfenrenzheng))
					.build();
			dialog.show();
		}
	}

	/**
	 * Turns pairing off with mode 0. The flag is cleared before the request and restored by
	 * realtime_pairing_handler on failure. Polling keeps running until the user confirms the
	 * result dialog.
	 */
	private void stopPairing() {
		startProgress();
		Global.saveRTPairFlag(getApplicationContext(), false);
		CommManager.realtimePairing(
				Global.loadUserID(getApplicationContext()), 0,
				realtime_pairing_handler);
	}

	/**
	 * Sends the chosen role and plate to the server. The caller has already stored the identity
	 * locally, and setuserprofile_handler only shows a server error; it does not revert the
	 * identity.
	 */
	private void setUserProfile(int role, String carno) {
		startProgress();
		CommManager.selectUserProfile(
				Global.loadUserID(getApplicationContext()), role, carno,
				setuserprofile_handler);
	}

	/**
	 * Asks the server whether a pay password exists; paypwd_handler then chooses between setting
	 * one and going straight to the transfer screen.
	 */
	private void onClickTransfer() {
		startProgress();
		CommManager.getPayPassword(
				Global.loadUserID(getApplicationContext()), paypwd_handler);
	}

	/**
	 * Opens the profile screen. It passes the cover-from-right direction to the new screen and
	 * writes cover-from-left into this activity's own intent; the other navigation methods repeat
	 * this pattern.
	 */
	private void onClickUserInfo() {
		Intent intent = new Intent(this, MyInfoActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_RIGHT());
		this.getIntent().putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
	}

	/**
	 * Choosing driver needs a plate. With none stored, the plate dialog opens and the fan stays
	 * open until the dialog is confirmed or cancelled. With a stored plate, the profile is sent at
	 * once.
	 */
	private void onClickDriver() {
		String szCarNo = Global.loadCarno(getApplicationContext());
		if (szCarNo.equals("")) {
			edtCarno.setText("");
			carnoLayout.setVisibility(View.VISIBLE);
		} else {
			setUserProfile(Global.IDENTIFY_DRIVER(), szCarNo);
			Global.saveIdentify(getApplicationContext(),
					Global.IDENTIFY_DRIVER());
			// expand user identity button
			ExpandAndCollapseIdentify();
			imgIdentity.setImageResource(R.drawable.drivericon);
			// update quick passenger status
			hint_layout.setVisibility(View.INVISIBLE);
			driver_search_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Choosing passenger sends an empty plate and always completes locally; unlike the driver
	 * path, it also shows operation_layout.
	 */
	private void onClickPassenger() {
		setUserProfile(Global.IDENTIFY_PASSENGER(), "");
		Global.saveIdentify(getApplicationContext(),
				Global.IDENTIFY_PASSENGER());
		// expand user identity button
		ExpandAndCollapseIdentify();
		imgIdentity.setImageResource(R.drawable.passengericon);
		// update quick passenger status
		hint_layout.setVisibility(View.INVISIBLE);
		driver_search_layout.setVisibility(View.INVISIBLE);
		operation_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Route shortcuts: home asks for daily routes of type 1, commute for type 0 and common for
	 * type 2; gocomm_handler treats all three replies alike.
	 */
	private void onClickGoHome() {
		CollapseCommonType();

		startProgress();
		CommManager.getDailyRoutes(Global.loadUserID(getApplicationContext()),
				1, gocomm_handler);
	}

	private void onClickCommute() {
		CollapseCommonType();

		startProgress();
		CommManager.getDailyRoutes(Global.loadUserID(getApplicationContext()),
				0, gocomm_handler);
	}

	private void onClickCommon() {
		CollapseCommonType();

		startProgress();
		CommManager.getDailyRoutes(Global.loadUserID(getApplicationContext()),
				2, gocomm_handler);
	}

	/**
	 * Only a driver who is not verified is blocked; passengers and users with no stored identity
	 * go straight to ReserveActivity.
	 */
	public void onClickResvPass() {
		if (Global.loadIdentify(getApplicationContext()) == Global
				.IDENTIFY_DRIVER()
				&& Global.loadVerifyFlag(getApplicationContext()) != ConstData.VERIFYSTATE_SUC) {
			// check realid
			CommonAlertDialog dialog = new CommonAlertDialog.Builder(this)
					.type(CommonAlertDialog.DIALOGTYPE_ALERT)
					.message(getResources().getString(R.string.shenfenrenzheng))
					.build();
			dialog.show();
		} else {
			Intent intent = new Intent(this, ReserveActivity.class);
			intent.putExtra(Global.ANIM_DIRECTION(),
					Global.ANIM_COVER_FROM_RIGHT());
			this.getIntent().putExtra(Global.ANIM_DIRECTION(),
					Global.ANIM_COVER_FROM_LEFT());
			startActivity(intent);
		}
	}

	/**
	 * Same check as onClickResvPass. The address search opens in mode 0 for the stored city with
	 * an empty current position, and onActivityResult reads its reply.
	 */
	public void onClickPublishEmerOrder() {
		if (Global.loadIdentify(getApplicationContext()) == Global
				.IDENTIFY_DRIVER()
				&& Global.loadVerifyFlag(getApplicationContext()) != ConstData.VERIFYSTATE_SUC) {
			// check realid
			CommonAlertDialog dialog = new CommonAlertDialog.Builder(this)
					.type(CommonAlertDialog.DIALOGTYPE_ALERT)
					.message(getResources().getString(R.string.shenfenrenzheng))
					.build();
			dialog.show();
		} else {
			Intent intent = new Intent(this, TextAddrSearchActivity.class);
			intent.putExtra(Global.ANIM_DIRECTION(),
					Global.ANIM_COVER_FROM_RIGHT());
			intent.putExtra(TextAddrSearchActivity.IN_EXTRA_REGION,
					Global.loadCityName(getApplicationContext()));
			intent.putExtra(TextAddrSearchActivity.IN_EXTRA_SEARCHMODE, 0);
			intent.putExtra(TextAddrSearchActivity.IN_EXTRA_CURPOS, "");
			this.getIntent().putExtra(Global.ANIM_DIRECTION(),
					Global.ANIM_COVER_FROM_LEFT());
			startActivityForResult(intent, REQCODE_SEARCHDST_POSITION);
		}
	}

	/**
	 * The stored flag, not the switch image, decides which way the toggle goes.
	 */
	public void onClickPairDriver() {
		if (Global.loadRTPairFlag(getApplicationContext()) == true) {
			stopPairing();
		} else {
			startPairing();
		}
	}

	private void startPairingTimer() {
		// A timer still running (or the delayed start) is stopped, so only one ever polls.
		stopPairingTimer();
		// Each run polls for an acceptable order in the stored city. The task runs on the Timer
		// thread, so emerorder_handler posts to the UI thread before acting on a match.
		realtime_pairing_task = new TimerTask() {
			@Override
			public void run() {
				CommManager.getAcceptableEmerOrder(Global
						.loadUserID(getApplicationContext()), Global
						.loadCityName(getApplicationContext()),
						emerorder_handler);
			}
		};

		realtime_pairing_timer = new Timer();
		realtime_pairing_timer.schedule(realtime_pairing_task, 0, // start
																	// immediate
				RTPAIR_INTERVAL);
	}

	/**
	 * Cancels both the task and its timer and clears the fields, so a second call, or a call with
	 * nothing scheduled, has no further effect.
	 */
	private void stopPairingTimer() {
		if (realtime_pairing_task != null) {
			realtime_pairing_task.cancel();
			realtime_pairing_task = null;
		}
		if (realtime_pairing_timer != null) {
			realtime_pairing_timer.cancel();
			realtime_pairing_timer = null;
		}
	}

	/**
	 * Toggles the side menu by sliding mainLayout left by the menu offset. The new state is
	 * recorded at once, not when the slide ends. Both listeners are empty, and the drag view is
	 * enabled only while the menu is open.
	 */
	private void onClickMenu(int nDuration) {

		if (menuState == MENU_STATE_HIDE) {
			Animator.AnimatorListener listener = new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			};
			showSettingMenu(nDuration, listener);

			menuState = MENU_STATE_SHOW;

			dragView.setEnabled(true);
			dragView.setVisibility(View.VISIBLE);
		} else {
			Animator.AnimatorListener listener = new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			};
			hideSettingMenu(nDuration, listener);
			menuState = MENU_STATE_HIDE;

			dragView.setEnabled(false);
			dragView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Slides mainLayout from the open offset back to 0. The offset is the menu width divided and
	 * then multiplied by ResolutionSet's X factor, read when the call starts.
	 */
	private void hideSettingMenu(int nDuration,
			Animator.AnimatorListener listener) {
		float destPos = menuLayout.getWidth()
				/ ResolutionSet.instance.getXPro() * ResolutionSet.instance
				.getXPro();

		ObjectAnimator mover1 = ObjectAnimator.ofFloat(mainLayout,
				"translationX", -destPos, 0);
		mover1.setDuration(nDuration);

		AnimatorSet animatorSet = new AnimatorSet();
		if (listener != null)
			animatorSet.addListener(listener);
		animatorSet.play(mover1);
		animatorSet.start();
	}

	/**
	 * Mirror of hideSettingMenu: slides mainLayout from 0 to minus the same offset, uncovering the
	 * area on its right.
	 */
	private void showSettingMenu(int nDuration,
			Animator.AnimatorListener listener) {
		float destPos = menuLayout.getWidth()
				/ ResolutionSet.instance.getXPro() * ResolutionSet.instance
				.getXPro();

		ObjectAnimator mover1 = ObjectAnimator.ofFloat(mainLayout,
				"translationX", 0, -destPos);
		mover1.setDuration(nDuration);

		AnimatorSet animatorSet = new AnimatorSet();
		if (listener != null)
			animatorSet.addListener(listener);
		animatorSet.play(mover1);
		animatorSet.start();
	}

	/**
	 * Opens verification only in the unverified state; verified and pending users get no response.
	 */
	private void onClickVerifyUser() {
		if (Global.loadVerifyFlag(getApplicationContext()) == ConstData.VERIFYSTATE_NOT) {
			Intent intent = new Intent(this, VerifyPersonActivity.class);
			intent.putExtra(Global.ANIM_DIRECTION(),
					Global.ANIM_COVER_FROM_RIGHT());
			this.getIntent().putExtra(Global.ANIM_DIRECTION(),
					Global.ANIM_COVER_FROM_LEFT());
			startActivity(intent);
		}
	}

	/**
	 * Each side-menu item opens its screen and then closes the menu with a 1 ms slide, so the menu
	 * is already shut when the user comes back.
	 */
	private void onClickAnnouncements() {
		Intent intent = new Intent(this, AnnouncementActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_RIGHT());
		this.getIntent().putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
		onClickMenu(1);
	}

	private void onClickSearchReserveOrders() {
		Intent intent = new Intent(this, ReserveOrdersActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_RIGHT());
		this.getIntent().putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
		onClickMenu(1);
	}

	private void onClickMyOrders() {
		Intent intent = new Intent(this, MyOrdersActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_RIGHT());
		this.getIntent().putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
		onClickMenu(1);
	}

	/**
	 * needHideMenu is false when this is reached from the no-routes dialog: the toggle would open
	 * the menu if it were closed.
	 */
	private void onClickCommAddrs(boolean needHideMenu) {
		Intent intent = new Intent(this, CommAddrActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_RIGHT());
		this.getIntent().putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
		if (needHideMenu)
			onClickMenu(1);
	}

	/**
	 * Asks for confirmation, then clears stored user data and starts the login screen in a new,
	 * cleared task, which also removes this activity.
	 */
	private void onClickLogOut() {
		CommonAlertDialog dialog = new CommonAlertDialog.Builder(this)
				.message(
						getResources().getString(R.string.STR_CONFIRM_LOGOUT))
				.type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
				.positiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Global.clearUserInfo(getApplicationContext());
						Intent intent = new Intent(MainMenuActivity.this,
								LoginActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				}).build();
		dialog.show();
	}

	/**
	 * Only RESULT_OK replies count. A chosen destination becomes a PublishActivity launch. Its
	 * start is the last location, or the stored address and coordinates when none has arrived. If
	 * no address is stored either, a toast shows and nothing opens. Missing destination
	 * coordinates default to 0.0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;

		if (requestCode == REQCODE_SEARCHDST_POSITION) {
			String szDestName = data
					.getStringExtra(TextAddrSearchActivity.OUT_EXTRA_PLACENAME);
			double dstlat = data.getDoubleExtra(
                    TextAddrSearchActivity.OUT_EXTRA_LATITUDE, 0.0);
			double dstlng = data.getDoubleExtra(
                    TextAddrSearchActivity.OUT_EXTRA_LONGITUDE, 0.0);
			String szSrcName;
			double srclat, srclng;
			if (location == null) {
				szSrcName = Global.loadDetAddress(getApplicationContext());
				if (szSrcName.equals("")) {
					Global.showAdvancedToast(this, getResources().getString(
                            R.string.STR_LOCATION_ERROR), Gravity.CENTER);
					return;
				}
				srclat = Global.loadLatitude(getApplicationContext());
				srclng = Global.loadLongitude(getApplicationContext());
			} else {
				szSrcName = location.getAddrStr();
				srclat = location.getLatitude();
				srclng = location.getLongitude();
			}

			Intent intent = new Intent(MainMenuActivity.this, PublishActivity.class);
			intent.putExtra("startaddr", szSrcName);
			intent.putExtra("startlat", srclat);
			intent.putExtra("startlng", srclng);
			intent.putExtra("endaddr", szDestName);
			intent.putExtra("endlat", dstlat);
			intent.putExtra("endlng", dstlng);
			startActivity(intent);
		} else if (requestCode == REQCODE_SET_PAYPWD) {
			// A pay password has just been set, so the transfer screen follows.
			gotoTransferActivity();
		}
	}

	/**
	 * Stops polling, then unpacks the order JSON into extras. A missing or mistyped key stops
	 * parsing there, so that field and all later ones keep 0.0, empty text or 0, yet the screen
	 * still opens. The raw JSON also travels as oppoinfo.
	 */
	private void gotoAcceptEmerOrder(String info) {
		stopPairingTimer();
		
		double startlat = 0.0;
		double startlng = 0.0;
		double endlat = 0.0;
		double endlng = 0.0;
		double price = 0.0;
		double dist = 0.0;
		String szStartAddr = "";
		String szEndAddr = "";
		String voicedata = "";
		int voicelength = 0;
		
		try {
			JSONObject jsonObj = new JSONObject(info);
			startlat = jsonObj.getDouble("startlat");
			startlng = jsonObj.getDouble("startlng");
			endlat = jsonObj.getDouble("endlat");
			endlng = jsonObj.getDouble("endlng");
			price = jsonObj.getDouble("price");
			dist = jsonObj.getDouble("dist_val");
			szStartAddr = jsonObj.getString("startaddr");
			szEndAddr = jsonObj.getString("endaddr");
			voicedata = jsonObj.getString("voicedata");
			voicelength = jsonObj.getInt("voicelength");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		Intent intent = new Intent(MainMenuActivity.this,
				AcceptEmerOrderActivity.class);
		intent.putExtra("oppoinfo", info);
		intent.putExtra("startlat", startlat);
		intent.putExtra("startlng", startlng);
		intent.putExtra("endlat", endlat);
		intent.putExtra("endlng", endlng);
		intent.putExtra("price", price);
		intent.putExtra("distance", dist);
		intent.putExtra("startaddr", szStartAddr);
		intent.putExtra("endaddr", szEndAddr);
		intent.putExtra("voicedata", voicedata);
		intent.putExtra("voicelength", voicelength);
		intent.putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_RIGHT());
		this.getIntent().putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
	}
	
	private void gotoTransferActivity() {
		Intent intent = new Intent(MainMenuActivity.this,
				TransferActivity.class);
		intent.putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_RIGHT());
		this.getIntent().putExtra(Global.ANIM_DIRECTION(),
				Global.ANIM_COVER_FROM_LEFT());
		startActivity(intent);
	}
	
	/**
	 * Unlike the other handlers, this reply wraps retcode, retmsg and retdata in a result object.
	 * On success, driverLocations is replaced by the returned list and drawn. An error code leaves
	 * the list unchanged, while a parse failure partway through leaves only the entries read so
	 * far.
	 */
	private AsyncHttpResponseHandler driverListHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String content) {
			super.onSuccess(statusCode, content);

			try {
				JSONObject jsonResult = new JSONObject(content)
						.getJSONObject("result");
				int nRetcode = jsonResult.getInt("retcode");
				String retmsg = jsonResult.getString("retmsg");

				if (nRetcode == ConstData.ERR_CODE_NONE) {
					JSONArray retdata = jsonResult.getJSONArray("retdata");
					
					driverLocations.clear();
					for( int i = 0; i < retdata.length(); i ++ ) {
						JSONObject retItem = retdata.getJSONObject(i);
						DriverLocation driverLocation = new DriverLocation();
						driverLocation.driverId = retItem.getInt("driverid");
						driverLocation.lat = retItem.getDouble("lat");
						driverLocation.lng = retItem.getDouble("lng");
						driverLocations.add(driverLocation);
					}
					
					displayDriverLocations();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}
	};

	/**
	 * Serves both startPairing and stopPairing. The stored flag was changed before the request, so
	 * it shows which way the request went: the dialog text and switch image follow it. An error
	 * code, an unparsable reply or a network failure inverts the flag, restoring its value from
	 * before the click.
	 */
	private AsyncHttpResponseHandler realtime_pairing_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();

			try {
				JSONObject jsonObj = new JSONObject(content);
				int nRetcode = jsonObj.getInt("retcode");
				String retmsg = jsonObj.getString("retmsg");

				if (nRetcode == ConstData.ERR_CODE_NONE) {
					String szMsg;
					if (Global.loadRTPairFlag(getApplicationContext()) == true) {
						szMsg = getResources().getString(
								R.string.suijipipeikaishile);
						btnPair.setBackgroundResource(R.drawable.switch_on);
					} else {
						szMsg = getResources().getString(
								R.string.suijipipeizhongzhile);
						btnPair.setBackgroundResource(R.drawable.switch_off);
					}
					CommonAlertDialog dialog = new CommonAlertDialog.Builder(
							MainMenuActivity.this)
							.message(szMsg)
							.type(CommonAlertDialog.DIALOGTYPE_ALERT)
							.positiveListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// if this pairing is started, then
											// start polling timer
											if (Global
													.loadRTPairFlag(getApplicationContext()) == true) {
												// Polling starts only once the user dismisses the
												// success dialog.
												startPairingTimer();
											} else {
												stopPairingTimer();
											}
										}
									}).build();
					dialog.show();
				} else {
					Global.showAdvancedToast(MainMenuActivity.this, retmsg, Gravity.CENTER);
					// A refused request left the server state as it was: revert the flag too.
					Global.saveRTPairFlag(getApplicationContext(),
							!Global.loadRTPairFlag(getApplicationContext()));
				}
			} catch (Exception ex) {
				Global.saveRTPairFlag(getApplicationContext(),
						!Global.loadRTPairFlag(getApplicationContext()));
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();

			Global.saveRTPairFlag(getApplicationContext(),
					!Global.loadRTPairFlag(getApplicationContext()));
		}
	};

	/**
	 * Shows only a server error message; the identity and plate already stored locally stay as
	 * they are either way.
	 */
	private AsyncHttpResponseHandler setuserprofile_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();

			try {
				JSONObject jsonObj = new JSONObject(content);
				int nRetcode = jsonObj.getInt("retcode");
				String retmsg = jsonObj.getString("retmsg");

				if (nRetcode != ConstData.ERR_CODE_NONE) {
					Global.showAdvancedToast(MainMenuActivity.this, retmsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};

	/**
	 * Reply to a daily-route request. With no routes, a dialog offers to set addresses now.
	 * Otherwise one PublishActivity is started per route, each running from the stored address and
	 * coordinates to that route's title and position.
	 */
	private AsyncHttpResponseHandler gocomm_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();

			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					JSONArray retdata = result.getJSONArray("retdata");
					if (retdata.length() == 0) {
						CommonAlertDialog dialog = new CommonAlertDialog.Builder(
								MainMenuActivity.this)
								.type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
								.message(
										getResources()
												.getString(
														R.string.baoqianhaimeiyoushezhiguobendizhi))
								.positiveTitle(
										getResources().getString(
												R.string.jishishezhi))
								.negativeTitle(
										getResources().getString(
												R.string.zanbushezhi))
								.positiveListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												onClickCommAddrs(false);
											}
										}).build();
						dialog.show();
					} else {
						for (int i = 0; i < retdata.length(); i++) {
							JSONObject jsonObj = retdata.getJSONObject(i);
							// decode object
							STCustomDist dist = STCustomDist
									.decodeFromJSON(jsonObj);

							Intent intent = new Intent(
									MainMenuActivity.this,
									PublishActivity.class);
							intent.putExtra(
									"startaddr",
									Global.loadDetAddress(getApplicationContext()));
							intent.putExtra("startlat",
									Global.loadLatitude(getApplicationContext()));
							intent.putExtra("startlng", Global
									.loadLongitude(getApplicationContext()));
							intent.putExtra("endaddr", dist.title);
							intent.putExtra("endlat", dist.lat);
							intent.putExtra("endlng", dist.lng);
							startActivity(intent);
						}
					}
				} else {
					Global.showAdvancedToast(MainMenuActivity.this, szRetMsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};

	private AsyncHttpResponseHandler newannounce_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();

			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					JSONObject retdata = result.getJSONObject("retdata");
					// Status 1 shows both news badges and any other value hides them; on an error
					// code or bad reply they stay hidden, as onResume left them.
					if (retdata.getInt("status") == 1) {
						imgHasNews_Menu.setVisibility(View.VISIBLE);
						imgHasNews.setVisibility(View.VISIBLE);
					} else {
						imgHasNews_Menu.setVisibility(View.INVISIBLE);
						imgHasNews.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};

	/**
	 * Poll reply, which arrives while the timer keeps running. Status 1 carries an order, handed
	 * to gotoAcceptEmerOrder on the UI thread, which stops polling. Any other status waits for the
	 * next poll. An error code shows a toast on every poll that returns one.
	 */
	private AsyncHttpResponseHandler emerorder_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);

			try {
				JSONObject jsonObj = new JSONObject(content);
				int nRetCode = jsonObj.getInt("retcode");
				String szRetMsg = jsonObj.getString("retmsg");
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					JSONObject retdata = jsonObj.getJSONObject("retdata");
					if (retdata.getInt("status") == 1) {
						final String orderinfo = retdata
								.getString("orderinfo");

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gotoAcceptEmerOrder(orderinfo);
							}
						});
					}
				} else {
					Global.showAdvancedToast(MainMenuActivity.this, szRetMsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
		}
	};

	/**
	 * An empty result string means no pay password is set, so ChangePayPwdActivity opens for a
	 * result; any other value goes straight to the transfer screen.
	 */
	private AsyncHttpResponseHandler paypwd_handler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			stopProgress();

			try {
				JSONObject result = new JSONObject(content);
				int nRetCode = result.getInt("retcode");
				String szRetMsg = result.getString("retmsg");
				if (nRetCode == ConstData.ERR_CODE_NONE) {
					JSONObject retdata = result.getJSONObject("retdata");
					String szResult = retdata.getString("result");
					if (szResult.length() == 0) {
						Intent intent = new Intent(MainMenuActivity.this,
								ChangePayPwdActivity.class);
						intent.putExtra(Global.ANIM_DIRECTION(),
								Global.ANIM_COVER_FROM_RIGHT());
						getIntent().putExtra(Global.ANIM_DIRECTION(),
								Global.ANIM_COVER_FROM_LEFT());

						startActivityForResult(intent, REQCODE_SET_PAYPWD);
					} else {
						gotoTransferActivity();
					}
				} else {
					Global.showAdvancedToast(MainMenuActivity.this, szRetMsg, Gravity.CENTER);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			stopProgress();
		}
	};

	// for notification service
	private static final String TAG = "JPush";

	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;

	/**
	 * Applies a tag set to JPush on the handler's thread with a null alias; mTagsCallback posts
	 * the same message again after a timeout.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_SET_TAGS:
				JPushInterface.setAliasAndTags(getApplicationContext(), null,
						(Set<String>) msg.obj, mTagsCallback);
				break;

			default:
			}
		}
	};

	/**
	 * Code 0 is success. Code 6002 is a timeout, and each such reply reposts the same tags for
	 * another try after 60 s. Any other code is only logged.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_SET_TAGS, tags),
						1000 * 60);
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}

	};

	/**
	 * Splits a comma-separated tag string into an ordered set without duplicates, so "7,9,7" gives
	 * {"7","9"}. The set is applied through mHandler rather than directly.
	 */
	private void setNotiTag(String tag) {
		String[] sArray = tag.split(",");
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String sTagItme : sArray) {
			tagSet.add(sTagItme);
		}

		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
	}
	
	/**
	 * Handles location results and ignores any without an address. Each accepted result is saved
	 * through Global, triggers a nearby-driver request and becomes the activity's location. It
	 * also moves the blue dot and camera and redraws the position marker. The first one also sets
	 * zoom 16 centred on the user.
	 */
	public class BDLocationListenerImpl implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null || location.getAddrStr() == null)
				return;

			// Receive Location
			Global.saveCoordinates(getApplicationContext(),
					location.getLatitude(), location.getLongitude());
			Global.saveCityName(getApplicationContext(), location.getCity());
			Global.saveDetAddress(getApplicationContext(),
					location.getAddrStr());
			// The driver list is requested with each accepted result's own coordinates, not the
			// stored ones.
			CommManager.getDriverList(Global.loadUserID(getApplicationContext()),
					location.getLatitude(), location.getLongitude(), driverListHandler);

			MainMenuActivity.this.location = location;

			mLocData = new MyLocationData.Builder()
					.latitude(location.getLatitude())
					.longitude(location.getLongitude())
					.accuracy(location.getRadius())
					.direction(location.getDirection()).build();
			baiduMap.setMyLocationData(mLocData);

			// Inital location
			if (isInit == false) {
				MapStatus status = new MapStatus.Builder().zoom(16)
						.target(new LatLng(location.getLatitude(), 
						location.getLongitude())).build();
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
				isInit = true;
			}

			// Each result, the first included, also pans the camera to the new position with
			// animation.
			LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
			MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(point);
			baiduMap.animateMapStatus(update);

			showPopupOverlay(location);

			// Stopping here makes locating one result per start; onResume restarts the client, and
			// until then the map keeps the last position.
			bm_loc_client.stop();
		}
	}
	
}
