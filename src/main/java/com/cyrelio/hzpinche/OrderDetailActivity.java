/*
 * Shows one ride order, fetched from the server by the "orderid" intent extra. It draws the
 * order's start and end markers on a Baidu map, fills in the counterpart's details and offers
 * action buttons chosen by the user's role and the order's status. onResume and the refresh button
 * call getOrderDetail, and detail_handler turns the JSON reply into orderInfo and calls updateUI.
 * Each state-changing action posts through CommManager to normal_handler, and on success that
 * handler fetches the order again, so the buttons always follow the server's status. Payment runs
 * through a choice dialog and one of two pay handlers into evaluate. The voice remark is
 * downloaded once on a worker thread to a temp file and then played from that file.
 */
package com.cyrelio.hzpinche;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.cyrelio.DataClasses.ConstData;
import com.cyrelio.DataClasses.STOrderInfo;
import com.cyrelio.HttpConn.AsyncHttpResponseHandler;
import com.cyrelio.Misc.CommManager;
import com.cyrelio.Misc.Global;
import com.cyrelio.Utils.MediaPlayer.MediaManageListener;
import com.cyrelio.Utils.MediaPlayer.MediaManager;
import com.cyrelio.Utils.ResolutionSet;
import com.cyrelio.Utils.image.SmartImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * Relies on SuperActivity for startProgress/stopProgress, getScreenSize and the mScrSize field,
 * none of which are declared here.
 */
public class OrderDetailActivity extends SuperActivity {
    private MapView mapView = null;
    private BaiduMap baiduMap = null;

    /**
     * Stays 0 when the intent carries no "orderid" extra; every server request below sends this
     * value as it stands.
     */
    private long orderid = 0;
    /**
     * Null until the first successful detail reply and replaced by each later one. updateUI
     * returns early while it is null, and the action buttons only get listeners inside updateUI,
     * so any click handler that reads it runs after a fetch has succeeded.
     */
    private STOrderInfo orderInfo = null;
    /**
     * Kept so that refreshOverlays can remove the previous start and end markers before adding new
     * ones; without this, every refresh would stack another pair of markers on the map.
     */
    private Overlay startOverlay = null;
    private Overlay endOverlay = null;
    /**
     * Downloaded voice bytes. Once this is non-null, playVoiceRemark skips the download and
     * replays from tempFilePath. It is assigned on the download thread.
     */
    private byte[] media_data = null;
    /**
     * Created lazily by resetMediaPlayer on the first playback; onDestroy stops it only if it was
     * ever created.
     */
    MediaManager mediaMgr = null;
    MediaManageListener mediaListener = null;
    /**
     * The download is written here, and playMedia reads the bytes back from this file rather than
     * from media_data.
     */
    private final String tempFilePath = Environment.getExternalStorageDirectory() + "/hzpinche_temp.mp3";

    private SmartImageView photoView = null;
    private TextView txtname = null;
    private TextView txtgender = null;
    private TextView txtage = null;
    private ImageButton btnCall = null;
    private TextView txtState = null;
    private TextView txtStartAddr = null;
    private TextView txtEndAddr = null;
    private Button btnPlay = null;
    private LinearLayout operLayout = null;
    private RelativeLayout oppoInfoLayout = null;
    private Button btnOper1 = null;
    private Button btnOper2 = null;
    private ImageButton btnRefresh = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initBaidu has to run before setContentView, because the Baidu SDK must be initialized
        // before the layout's MapView is inflated.
        initBaidu();
        setContentView(R.layout.act_order_detail);
        initControl();
        initResolution();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView has to receive the activity's lifecycle calls; onPause and onDestroy forward
        // them the same way.
        mapView.onResume();
        // The order is fetched again on every resume, so returning from the payment, evaluation or
        // account screens shows the status the server now holds.
        getOrderDetail();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // A voice remark still playing stops with the screen.
        if (mediaMgr != null)
            mediaMgr.stopPlaying();
    }

    private void initBaidu() {
        // Passes the application context rather than the activity to the SDK initializer.
        SDKInitializer.initialize(getApplicationContext());
    }

    private void initControl() {
        // Read once here; all later requests and the evaluation screen reuse this id.
        orderid = getIntent().getLongExtra("orderid", 0);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton)findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-runs the same fetch, with its progress indicator and full UI rebuild.
                getOrderDetail();
            }
        });

        mapView = (MapView) findViewById(R.id.viewMap);
        baiduMap = mapView.getMap();
        // Starting zoom only; refreshOverlays replaces the view with bounds fitted to the route
        // once the order arrives.
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16));

        photoView = (SmartImageView) findViewById(R.id.photo_view);
        // FIT_XY stretches the photo to the view's exact size and ignores its aspect ratio.
        photoView.setScaleType(ImageView.ScaleType.FIT_XY);

        txtname = (TextView) findViewById(R.id.txt_name);
        txtgender = (TextView) findViewById(R.id.txt_gender);
        txtage = (TextView) findViewById(R.id.txt_age);
        btnCall = (ImageButton) findViewById(R.id.btn_call);
        txtState = (TextView) findViewById(R.id.txtState);
        txtStartAddr = (TextView) findViewById(R.id.txtStartPos);
        txtEndAddr = (TextView) findViewById(R.id.txtEndPos);
        btnPlay = (Button) findViewById(R.id.btn_playremark);
        oppoInfoLayout = (RelativeLayout)findViewById(R.id.oppoinfo_layout);
        operLayout = (LinearLayout) findViewById(R.id.operation_layout);
        // Hidden until updateUI decides from the role and status which actions, if any, to offer.
        operLayout.setVisibility(View.GONE);
        btnOper1 = (Button) findViewById(R.id.btn_oper1);
        btnOper2 = (Button) findViewById(R.id.btn_oper2);
    }

    private void initResolution() {
        final RelativeLayout parent_layout = (RelativeLayout) findViewById(R.id.parent_layout);
        ViewTreeObserver vto = parent_layout.getViewTreeObserver();
        // The global layout callback fires on every layout pass. The size check below makes
        // ResolutionSet rescale the children only the first time (mScrSize still 0,0) and whenever
        // the screen size changes, such as after a rotation, and not on every pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point ptTemp = getScreenSize();
                boolean bNeedUpdate = false;
                // Both branches do the same thing; the first covers the unset initial state and
                // the second covers a changed size.
                if (mScrSize.x == 0 && mScrSize.y == 0) {
                    mScrSize = ptTemp;
                    bNeedUpdate = true;
                } else if (mScrSize.x != ptTemp.x || mScrSize.y != ptTemp.y) {
                    mScrSize = ptTemp;
                    bNeedUpdate = true;
                }
                if (bNeedUpdate)
                    OrderDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ResolutionSet.instance.iterateChild(
                                    OrderDetailActivity.this.findViewById(R.id.parent_layout),
                                    mScrSize.x, mScrSize.y);
                        }
                    });
            }
        });
    }

    /**
     * Redraws the route markers and frames both of them; it is called from updateUI on every
     * detail refresh.
     */
    private void refreshOverlays(double startlat, double startlng, double endlat, double endlng) {
        if (startOverlay != null)
            startOverlay.remove();
        if (endOverlay != null)
            endOverlay.remove();

        OverlayOptions start_item = new MarkerOptions()
                .position(new LatLng(startlat, startlng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bk_startpos));
        startOverlay = baiduMap.addOverlay(start_item);

        OverlayOptions end_item = new MarkerOptions()
                .position(new LatLng(endlat, endlng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bk_endpos));
        endOverlay = baiduMap.addOverlay(end_item);

        // Example: start (30.0, 120.0) and end (30.2, 120.1) give minLat 30.0, maxLat 30.2, minLng
        // 120.0, maxLng 120.1, whichever point is the start.
        double minLat = startlat, maxLat = startlat, minLng = startlng, maxLng = startlng;
        if (minLat > endlat)
            minLat = endlat;
        if (maxLat < endlat)
            maxLat = endlat;
        if (minLng > endlng)
            minLng = endlng;
        if (maxLng < endlng)
            maxLng = endlng;

        // Widen the bounds by the route's span on each side so both markers stay well inside the view
        LatLngBounds bounds = new LatLngBounds.Builder().
                include(new LatLng(maxLat - minLat + maxLat, maxLng - minLng + maxLng)).
                include(new LatLng(minLat - (maxLat - minLat), minLng - (maxLng - minLng))).
                build();
        // Continuing the example, the bounds run from (29.8, 119.9) to (30.4, 120.2), three times
        // the route's span on each axis, with the route in the middle third. If start and end
        // coincide, both corners collapse to that single point.
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(bounds);
        baiduMap.setMapStatus(update);
    }

    /**
     * Receives the detail reply. A retcode equal to ERR_CODE_NONE decodes "retdata" into orderInfo
     * and redraws the screen; any other code shows the server's retmsg as a toast. The progress
     * indicator stops before parsing, so malformed JSON, which is only printed, never leaves it
     * spinning.
     */
    private AsyncHttpResponseHandler detail_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            stopProgress();
            try {
                JSONObject result = new JSONObject(content);
                int nRetCode = result.getInt("retcode");
                // getString throws when "retmsg" is missing, so a reply without it ends in the
                // catch block even when retcode reports success.
                String szRetMsg = result.getString("retmsg");
                if (nRetCode == ConstData.ERR_CODE_NONE) {
                    JSONObject retdata = result.getJSONObject("retdata");
                    orderInfo = STOrderInfo.decodeFromJSON(retdata);
                    updateUI();
                } else {
                    Global.showAdvancedToast(OrderDetailActivity.this, szRetMsg, Gravity.CENTER);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            // A network failure keeps the previous orderInfo and UI and only shows the
            // connection-error toast.
            stopProgress();
            Global.showAdvancedToast(OrderDetailActivity.this,
                    getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
        }
    };

    /**
     * Shared by cancel, accept, refuse, agree and both ride confirmations. On success it shows a
     * toast and fetches the order again, so the buttons move on to match the new status.
     */
    private AsyncHttpResponseHandler normal_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            stopProgress();
            try {
                JSONObject result = new JSONObject(content);
                int nRetCode = result.getInt("retcode");
                String szRetMsg = result.getString("retmsg");
                if (nRetCode == ConstData.ERR_CODE_NONE) {
                    Global.showAdvancedToast(OrderDetailActivity.this,
                            getResources().getString(R.string.STR_SUCCESS), Gravity.CENTER);
                    getOrderDetail();   // get the latest order
                } else {
                    Global.showAdvancedToast(OrderDetailActivity.this, szRetMsg, Gravity.CENTER);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            stopProgress();
            Global.showAdvancedToast(OrderDetailActivity.this,
                    getResources().getString(R.string.STR_CONN_ERROR), Gravity.CENTER);
        }
    };

    private void getOrderDetail() {
        // Started here and stopped by detail_handler on both success and failure.
        startProgress();
        CommManager.getOrderDetail(Global.loadUserID(getApplicationContext()), orderid, detail_handler);
    }

    /**
     * Rebuilds every view from orderInfo. It runs after each successful fetch, so listeners and
     * visibilities are reassigned each time, and the code below must set every state it depends
     * on.
     */
    private void updateUI() {
        if (orderInfo == null)
            return;

        photoView.setImageUrl(orderInfo.oppoinfo.photo);
        txtname.setText(orderInfo.oppoinfo.name);
        // The age number is joined directly to a suffix taken from the string resources.
        txtage.setText(orderInfo.oppoinfo.age + getResources().getString(R.string.sui));
        // Any gender value other than GENDER_MALE shows the female label.
        if (orderInfo.oppoinfo.gender == ConstData.GENDER_MALE)
            txtgender.setText(getResources().getString(R.string.nan));
        else
            txtgender.setText(getResources().getString(R.string.nv));

        // The listener reads orderInfo when clicked, so it dials the phone number from the latest
        // fetch, and only after the user confirms the dialog.
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonAlertDialog dialog = new CommonAlertDialog.Builder(OrderDetailActivity.this)
                        .message(getResources().getString(R.string.STR_CONFIRM_OPPO))
                        .type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
                        .positiveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Global.callPhone(orderInfo.oppoinfo.phone, OrderDetailActivity.this);
                            }
                        })
                        .build();
                dialog.show();
            }
        });

        txtState.setText(orderInfo.status_desc);
        // City and address are joined with a hyphen.
        txtStartAddr.setText(orderInfo.startcity + "-" + orderInfo.startaddr);
        txtEndAddr.setText(orderInfo.endcity + "-" + orderInfo.endaddr);

        refreshOverlays(orderInfo.startlat, orderInfo.startlng, orderInfo.endlat, orderInfo.endlng);
        // A zero voice length disables the button. The enabled branch installs the listener each
        // time, and playVoiceRemark checks the length again on its own.
        if (orderInfo.voicelength == 0) {
            btnPlay.setText("没有录音备注");
            btnPlay.setEnabled(false);
        }
        else {
            btnPlay.setText("播放录音备注");
            btnPlay.setEnabled(true);
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVoiceRemark();
                }
            });
        }

        // An empty counterpart name hides the counterpart's info block; once a counterpart is
        // there (e.g. a driver accepted since), it is shown again.
        if (orderInfo.oppoinfo.name.equals(""))
            oppoInfoLayout.setVisibility(View.GONE);
        else
            oppoInfoLayout.setVisibility(View.VISIBLE);

        // An order that has been evaluated hides all actions, whatever its status or the user's
        // role.
        if (orderInfo.evaluated > 0) {
            operLayout.setVisibility(View.GONE);
        }
        else {
            // The stored identity picks one of two status tables. A status matched by neither
            // switch leaves operLayout as the previous updateUI call left it, because there is no
            // default branch.
            if (Global.loadIdentify(getApplicationContext()) == Global.IDENTIFY_DRIVER()) {
                switch (orderInfo.status) {
                    case ConstData.ORDERSTATE_CANCELLED:
                        operLayout.setVisibility(View.GONE);
                        break;

                    case ConstData.ORDERSTATE_PUBLISHED:
                        // The user who published the order may cancel it while it is published;
                        // anyone else viewing it is offered accept instead.
                        if (orderInfo.publisher == Global.loadUserID(getApplicationContext())) {
                            operLayout.setVisibility(View.VISIBLE);
                            btnOper2.setVisibility(View.GONE);
                            btnOper1.setText("取消");
                            btnOper1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelOrder();
                                }
                            });
                            // This break leaves the switch from inside the if; the else branch
                            // reaches the break after it.
                            break;
                        } else {
                            operLayout.setVisibility(View.VISIBLE);
                            btnOper2.setVisibility(View.GONE);
                            btnOper1.setText("接单");
                            btnOper1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    acceptOrder();
                                }
                            });
                        }
                        break;

                    // For an accepted order, the publisher chooses between refuse and agree.
                    // btnOper1 is made visible again explicitly because both buttons are needed;
                    // the other side sees no action while it waits.
                    case ConstData.ORDERSTATE_ACCEPTED:
                        if (orderInfo.publisher == Global.loadUserID(getApplicationContext())) {
                            operLayout.setVisibility(View.VISIBLE);
                            btnOper1.setVisibility(View.VISIBLE);
                            btnOper1.setText("拒绝");
                            btnOper1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refuseOrder();
                                }
                            });
                            btnOper2.setVisibility(View.VISIBLE);
                            btnOper2.setText("同意");
                            btnOper2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    agreeOrder();
                                }
                            });
                        } else {
                            operLayout.setVisibility(View.GONE);
                        }
                        break;

                    // The driver has no action in these statuses; in the passenger table they
                    // carry the ride and payment steps.
                    case ConstData.ORDERSTATE_DOWNLOAD:
                    case ConstData.ORDERSTATE_UPLOAD:
                    case ConstData.ORDERSTATE_AGREED:
                        operLayout.setVisibility(View.GONE);
                        break;

                    // A paid order that has not been evaluated offers evaluation, which opens the
                    // same screen as a successful payment.
                    case ConstData.ORDERSTATE_PAID:
                        operLayout.setVisibility(View.VISIBLE);
                        btnOper2.setVisibility(View.GONE);
                        btnOper1.setText("评价");
                        btnOper1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                evaluate();
                            }
                        });
                        break;

                    case ConstData.ORDERSTATE_CLOSED:
                        operLayout.setVisibility(View.GONE);
                        break;
                }
            } else {
                // The passenger table repeats the cancelled, published and accepted rules. It adds
                // one action each for the agreed, upload and download statuses, and
                // normal_handler's re-fetch after each action brings in the next status's button.
                switch (orderInfo.status) {
                    case ConstData.ORDERSTATE_CANCELLED:
                        operLayout.setVisibility(View.GONE);
                        break;

                    case ConstData.ORDERSTATE_PUBLISHED:
                        if (orderInfo.publisher == Global.loadUserID(getApplicationContext())) {
                            operLayout.setVisibility(View.VISIBLE);
                            btnOper2.setVisibility(View.GONE);
                            btnOper1.setText("取消");
                            btnOper1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cancelOrder();
                                }
                            });
                            break;
                        } else {
                            operLayout.setVisibility(View.VISIBLE);
                            btnOper2.setVisibility(View.GONE);
                            btnOper1.setText("接单");
                            btnOper1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    acceptOrder();
                                }
                            });
                        }
                        break;

                    case ConstData.ORDERSTATE_ACCEPTED:
                        if (orderInfo.publisher == Global.loadUserID(getApplicationContext())) {
                            operLayout.setVisibility(View.VISIBLE);
                            btnOper1.setVisibility(View.VISIBLE);
                            btnOper1.setText("拒绝");
                            btnOper1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    refuseOrder();
                                }
                            });
                            btnOper2.setVisibility(View.VISIBLE);
                            btnOper2.setText("同意");
                            btnOper2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    agreeOrder();
                                }
                            });
                        } else {
                            operLayout.setVisibility(View.GONE);
                        }
                        break;

                    // An agreed order offers confirmUpload; a successful call re-fetches the order
                    // and redraws the buttons.
                    case ConstData.ORDERSTATE_AGREED:
                        operLayout.setVisibility(View.VISIBLE);
                        btnOper2.setVisibility(View.GONE);
                        btnOper1.setText("确认上车");
                        btnOper1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmUpload();
                            }
                        });
                        break;

                    // The upload status offers confirmDownload.
                    case ConstData.ORDERSTATE_UPLOAD:
                        operLayout.setVisibility(View.VISIBLE);
                        btnOper2.setVisibility(View.GONE);
                        btnOper1.setText("确认下车");
                        btnOper1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                confirmDownload();
                            }
                        });
                        break;

                    // The download status offers payment, and the method is chosen in payOrder's
                    // dialog.
                    case ConstData.ORDERSTATE_DOWNLOAD:
                        operLayout.setVisibility(View.VISIBLE);
                        btnOper2.setVisibility(View.GONE);
                        btnOper1.setText("支付订单");
                        btnOper1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                payOrder();
                            }
                        });
                        break;

                    case ConstData.ORDERSTATE_PAID:
                        operLayout.setVisibility(View.VISIBLE);
                        btnOper2.setVisibility(View.GONE);
                        btnOper1.setText("评价");
                        btnOper1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                evaluate();
                            }
                        });
                        break;

                    case ConstData.ORDERSTATE_CLOSED:
                        operLayout.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Sends the people count from the last fetched order along with the ids.
     */
    private void acceptOrder() {
        startProgress();
        CommManager.acceptOrder(Global.loadUserID(getApplicationContext()), orderid, orderInfo.peoplecount, normal_handler);
    }

    private void cancelOrder() {
        startProgress();
        CommManager.cancelOrder(Global.loadUserID(getApplicationContext()), orderid, normal_handler);
    }

    /**
     * The refuse button maps to CommManager.disagreeOrder.
     */
    private void refuseOrder() {
        startProgress();
        CommManager.disagreeOrder(Global.loadUserID(getApplicationContext()), orderid, normal_handler);
    }

    private void agreeOrder() {
        startProgress();
        CommManager.agreeOrder(Global.loadUserID(getApplicationContext()), orderid, normal_handler);
    }

    private void confirmUpload() {
        startProgress();
        CommManager.confirmUpload(Global.loadUserID(getApplicationContext()), orderid, normal_handler);
    }

    private void confirmDownload() {
        startProgress();
        CommManager.confirmDownload(Global.loadUserID(getApplicationContext()), orderid, normal_handler);
    }

    private void payOrder() {
        // No request and no progress indicator until a button is chosen. The positive button pays
        // from the account through pay_account_handler, and the negative button pays in cash
        // through pay_handler.
        CommonAlertDialog dialog = new CommonAlertDialog.Builder(this)
                .message(getResources().getString(R.string.xuanzezhifufangshi))
                .type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
                .positiveTitle("账户支付")
                .positiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        payZhifubao();
                    }
                })
                .negativeTitle("现金支付")
                .negativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        payCash();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Calls payOrder_Account, so its reply takes the balance-aware path in pay_account_handler.
     */
    private void payZhifubao() {
        startProgress();
        CommManager.payOrder_Account(Global.loadUserID(getApplicationContext()), orderid, pay_account_handler);
    }

    private void payCash() {
        startProgress();
        CommManager.payOrder_Cash(Global.loadUserID(getApplicationContext()), orderid, pay_handler);
    }

    /**
     * Handles the cash payment reply. On success it opens the evaluation screen directly, with no
     * toast. A network failure only stops the progress indicator, with no message.
     */
    private AsyncHttpResponseHandler pay_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            stopProgress();
            try {
                JSONObject result = new JSONObject(content);
                int nRetCode = result.getInt("retcode");
                String szRetMsg = result.getString("retmsg");
                if (nRetCode == ConstData.ERR_CODE_NONE) {
                    evaluate();
                } else {
                    Global.showAdvancedToast(OrderDetailActivity.this, szRetMsg, Gravity.CENTER);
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
     * Three outcomes: success shows a toast and opens evaluation; ERR_CODE_MONEYNOTENOUGH offers a
     * dialog leading to AccountActivity; any other code shows retmsg. A network failure only stops
     * the progress indicator.
     */
    private AsyncHttpResponseHandler pay_account_handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);
            stopProgress();
            try {
                JSONObject result = new JSONObject(content);
                int nRetCode = result.getInt("retcode");
                String szRetMsg = result.getString("retmsg");
                if (nRetCode == ConstData.ERR_CODE_NONE) {
                    Global.showAdvancedToast(OrderDetailActivity.this, getResources().getString(R.string.zhifuchenggong), Gravity.CENTER);
                    evaluate();
                }
                else if (nRetCode == ConstData.ERR_CODE_MONEYNOTENOUGH) {
                    CommonAlertDialog dialog = new CommonAlertDialog.Builder(OrderDetailActivity.this)
                            .message(getResources().getString(R.string.jinebuzuqingjinruzhanghuchongzhi))
                            .type(CommonAlertDialog.DIALOGTYPE_CONFIRM)
                            .positiveTitle("账户")
                            .positiveListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(OrderDetailActivity.this, AccountActivity.class);
                                    intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
                                    // The opposite animation direction is stored on this
                                    // activity's own intent, so anything that reads ANIM_DIRECTION
                                    // from this screen's intent later gets the cover-from-left
                                    // value.
                                    getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
                                    startActivity(intent);
                                }
                            })
                            .build();
                    dialog.show();
                }
                else {
                    Global.showAdvancedToast(OrderDetailActivity.this, szRetMsg, Gravity.CENTER);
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
     * Reached from the paid-status button and after either successful payment. It passes the
     * counterpart's uid, the order id and a from_detail_activity flag set to true, and reads
     * orderInfo.oppoinfo, so it needs a fetched order.
     */
    private void evaluate() {
        Intent intent = new Intent(this, PaySuccessActivity.class);
        intent.putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_RIGHT());
        intent.putExtra("oppoid", orderInfo.oppoinfo.uid);
        intent.putExtra("orderid", orderid);
        intent.putExtra("from_detail_activity", true);
        getIntent().putExtra(Global.ANIM_DIRECTION(), Global.ANIM_COVER_FROM_LEFT());
        startActivity(intent);
    }

    private void playVoiceRemark() {
        if (orderInfo.voicelength == 0)
            return;
        // The first tap downloads the remark; later taps, once media_data is set, replay the saved
        // file.
        if (media_data == null) {
            startProgress();
            Thread thrDownload = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String szUrl = orderInfo.voicedata;
                        File destFile = new File(tempFilePath);
                        // Only registers the file for deletion when the VM exits; until then it
                        // stays on disk for replays.
                        destFile.deleteOnExit();
                        URL url = new URL(szUrl);
                        URLConnection conn = url.openConnection();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                        int current = 0;
                        try {
                            // read() returns -1 at end of stream. Bytes are read one at a time
                            // into a ByteArrayBuffer that starts at a capacity of 5000 and grows
                            // as needed.
                            while ((current = bis.read()) != -1) {
                                baf.append((byte) current);
                            }
                        } finally {
                            bis.close();
                        }
                        // Assigned before the file is written. A failure earlier than this leaves
                        // media_data null, so the next tap tries the download again.
                        media_data = baf.toByteArray();
                        FileOutputStream fos = new FileOutputStream(destFile);
                        try {
                            fos.write(media_data);
                        } finally {
                            fos.close();
                        }
                        // Views and playback are handled on the UI thread, so stopping the
                        // progress indicator and starting playback are posted there.
                        OrderDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopProgress();
                                playMedia();
                            }
                        });
                    } catch (Exception ex) {
                        // Any URL, network or file error ends up here, and it only stops the
                        // progress indicator.
                        OrderDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopProgress();
                            }
                        });
                        ex.printStackTrace();
                    }
                }
            });
            thrDownload.start();
        }
        else {
            playMedia();
        }
    }

    /**
     * Reads the whole temp file into an array sized by file.length() with a single read call, then
     * plays that buffer. If the file does not exist, nothing happens and no message is shown.
     */
    private void playMedia() {
        try {
            File file = new File(tempFilePath);
            if (file.exists()) {
                byte[] mediadata = new byte[(int) file.length()];
                FileInputStream iStream = new FileInputStream(file);
                iStream.read(mediadata);
                iStream.close();

                resetMediaPlayer();
                mediaMgr.playMediaBuffer(mediadata);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the manager on first use with mediaListener, and stops any playback in progress so a
     * repeated tap restarts the remark instead of overlapping it. The volume is set to 1, 1 before
     * every play.
     */
    private void resetMediaPlayer() {
        if (mediaMgr == null) {
            mediaMgr = new MediaManager(this, mediaListener);
        }
        if (mediaMgr.isPlaying())
            mediaMgr.stopPlaying();
        mediaMgr.setVolume(1, 1);
    }
}
