/*
 * Builds an iOS-style lock screen as one FrameLayout that stacks a three-page ViewPager (page 0
 * holds the passcode view or a blank view, page 1 the lock view with shimmering slide text, page 2
 * a blank page that opens Home), a status bar, page-indicator dots and a control center that
 * starts hidden. Dragging up on the dots fades the pager and bars and, past a threshold, switches
 * to the control center; touching the control center returns to the lock page. Settings arriving
 * through the theme interface are passed on to the child views. A broadcast receiver registered in
 * the constructor keeps the battery and charging icons current until release() unregisters it.
 * Requests to open settings or a notification wait in fields until enterPassWord(true) carries
 * them out or enterPassWord(false) drops them.
 */
package com.garvobex.iphonelockscreen.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvobex.iphonelockscreen.activity.Home;
import com.garvobex.iphonelockscreen.listener.IosThemeInterface;
import com.garvobex.iphonelockscreen.listener.LockScreenServiceListener;
import com.garvobex.iphonelockscreen.listener.LockScreenThemeListener;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;
import com.garvobex.iphonelockscreen.utils.SaveImageUtil;
import com.zenneto.garvobex.R;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves both as the theme the service drives and as the callback target of the child views, which
 * each receive this instance in their constructors.
 */
public  class IosTheme8OSView implements IosThemeInterface, LockScreenThemeListener {
    private LockScreenServiceListener lockScreenServiceListener;
    private Context context;
    private ViewPager viewPager;
    private FrameLayout frameLayout;
    private GarvoBexView garvoBexView;
    private PassWordView passWordView;
    private IosControlView controlCenterView;
    private StatusBarReceiver receiver;
    private View v_status_bar;
    private View v_indicator;
    /**
     * Chooses whether page 0 shows the passcode view or an empty view, and whether landing on page
     * 0 unlocks straight away.
     */
    private boolean password_enable = false;
    /**
     * Set by openSettingActivity and consumed or cleared by enterPassWord.
     */
    private boolean req_openSetting = false;
    /**
     * Notification id waiting to be passed to the notification service; enterPassWord resets it to
     * "" after sending it, or when entry is cancelled.
     */
    private String openNotificationID = "";
    private boolean isShowNotificationFromActionView=false;
    private boolean isUnlockAfterClickNotification = true;


    private static final String TAG = "IosTheme8OSView";
    // current_page : 0 is passwordview, 1 is lockscreen view.
    private int changeview_position = 220, current_page = 0;
    /**
     * Only LOCK lets the indicator swipe gesture run; changeView never stores PASSWORD here.
     */
    private IosThemeXOSView.LockViewMode lockViewMode = IosThemeXOSView.LockViewMode.LOCK;
    public IosTheme8OSView(Context context, LockScreenServiceListener lockScreenServiceListener) {
        this.lockScreenServiceListener = lockScreenServiceListener;
        this.context = context;
        frameLayout = new FrameLayout(context);
        viewPager = new ViewPager(context);
        // Added first, so the pager lies beneath every overlay added after it.
        frameLayout.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(context);
        v_status_bar = inflater.inflate(R.layout.ios_statusbar, null);
        frameLayout.addView(v_status_bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // Needs v_status_bar already inflated, because the operator name is written into it.
        init(v_status_bar); /* update sim name & battery status */

        v_indicator = inflater.inflate(R.layout.view_indicators, null);
        FrameLayout.LayoutParams indicatorParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        indicatorParam.gravity = Gravity.BOTTOM;
        v_indicator.setPadding(0, 0, 0, 30);
        frameLayout.addView(v_indicator, indicatorParam);
        // The dots double as the handle for the upward swipe that opens the control center.
        setBottomTouchViewAndAnimation(v_indicator);


        RelativeLayout.LayoutParams param;
        garvoBexView = new GarvoBexView(context, this);
        View v = garvoBexView.getView();
        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 0, 0, 100);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ShimmerTextView tv = (ShimmerTextView) inflater.inflate(R.layout.slideunlock_text, null);
        ((RelativeLayout) v).addView(tv, param);
        Shimmer shimmer = new Shimmer();
        // One shimmer sweep across the text lasts 3000 ms.
        shimmer.setDuration(3000);
        shimmer.start(tv);
        passWordView = new PassWordView(context, lockScreenServiceListener, this);
        passWordView.getView();
        controlCenterView = new IosControlView(context, lockScreenServiceListener, this);
        LinearLayout controlCenterLayout = (LinearLayout) controlCenterView.getView();
        controlCenterLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        controlCenterLayout.setPadding(0, 0, 0, changeview_position);
        // Touches that the control center's children do not consume reach this listener, which
        // returns to the lock page on the first event, ACTION_DOWN included.
        controlCenterLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                changeView(IosThemeXOSView.LockViewMode.LOCK);
                return true;
            }
        });
        // Added last, so it sits above the pager, status bar and dots.
        frameLayout.addView(controlCenterView.getView());
        // INVISIBLE rather than GONE, so the layout keeps its size while hidden.
        setControlCenterViewVisibility(false);


        // Called after the child views exist, because instantiateItem hands out their views.
        setPagerAdapter();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Refreshes the passcode hint on every page change, whichever page is selected.
                passWordView.updatePassWordHint();
                current_page = position;
                updateIndicator(position);
                if (position == 0) {
                    if (!password_enable) {
                        // With no passcode, page 0 is an empty view and reaching it unlocks the
                        // screen 300 ms after the page is selected.
                        viewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lockScreenServiceListener.unLockScreen();
                            }
                        }, 300);
                    }
                } else {
                    // Landing on page 2 opens Home with ACTIVITY_CALL 2; the pager stays on page 2
                    // until resetView or changeView moves it.
                    if (position == 2) {
                        Intent intent = new Intent(context, Home.class);
                        intent.putExtra("ACTIVITY_CALL", 2);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        });
        // With three pages and a limit of 3, every page stays attached, so destroyItem does not
        // run during ordinary swiping.
        viewPager.setOffscreenPageLimit(3);

    }

    private void setBottomTouchViewAndAnimation(View v_indicator) {
        v_indicator.setOnTouchListener(new View.OnTouchListener() {
            float mCurrentTouchY;
            float mLastTouchY;
            float mFirstTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false outside LOCK lets the event pass on to other handlers.
                if (lockViewMode != IosThemeXOSView.LockViewMode.LOCK)
                    return false;

                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates keep the measured distance independent of where
                        // the dots view sits.
                        mCurrentTouchY = mLastTouchY = mFirstTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurrentTouchY = event.getRawY();
                        // Positive when the finger has moved up. For a 110 px drag, 1 - 110/220
                        // gives alpha 0.5 on the pager, status bar and dots.
                        float touch_interval = mFirstTouchY - mCurrentTouchY;

                        if (touch_interval > 0) {
                            if (touch_interval < changeview_position) {
                                viewPager.setAlpha(1 - touch_interval / changeview_position);
                                v_status_bar.setAlpha(1 - touch_interval / changeview_position);
                                v_indicator.setAlpha(1 - touch_interval / changeview_position);
                            } else {
                                // Once the drag reaches 220 px the mode leaves LOCK, so the check
                                // at the top ignores the rest of this gesture.
                                changeView(IosThemeXOSView.LockViewMode.LOCK_CONTROL_CENTER);
                            }
                        }
                        mLastTouchY = mCurrentTouchY;
                        break;
                    default:
                        // On release, fade the views back in while the lock view is shown.
                        if (lockViewMode.equals(IosThemeXOSView.LockViewMode.LOCK)){
                            // Only the pager's alpha is read; all three views were set to the same
                            // value during the drag.
                            final float alpha = viewPager.getAlpha();
                            new CountDownTimer(400, 10){
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Linear ramp from the release alpha to 1 over 400 ms. For a
                                    // release at 0.5 with 200 ms left: 0.5 + 200 * 0.5 / 400 =
                                    // 0.75.
                                    viewPager.setAlpha(alpha + ((float)(400 - millisUntilFinished)) * (1 - alpha) /400);
                                    v_indicator.setAlpha(alpha + ((float)(400 - millisUntilFinished)) * (1 - alpha) /400);
                                    v_status_bar.setAlpha(alpha + ((float)(400 - millisUntilFinished)) * (1 - alpha) /400);
                                }
                                @Override
                                public void onFinish() {
                                    // Sets exactly 1, because the last tick can land short of the
                                    // full 400 ms.
                                    viewPager.setAlpha(1);
                                    v_status_bar.setAlpha(1);
                                    v_indicator.setAlpha(1);
                                }
                            }.start();
                        }
                        break;
                }

                // Consumes every event in LOCK mode, so the dots receive the whole gesture from
                // down to up.
                return true;
            }
        });
    }

    @Override
    public void updateWifi(Boolean on) {
        // A null argument means the current state is read from WifiManager instead of being
        // supplied.
        if(on==null){
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            on=wifiManager.isWifiEnabled();
        }
        View v=frameLayout.findViewById(R.id.iv_wifi);
        if(on){
            v.setVisibility(View.VISIBLE);
        }else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeWifiState(Boolean on) {
        updateWifi(on);
    }

    private void setPagerAdapter() {
        // Each call installs a new adapter, so page 0 is rebuilt with or without the passcode view
        // according to password_enable.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                if(position == 0) {

                    View v;
                    // A fresh empty View is created for page 0 when there is no passcode, so
                    // landing there shows the wallpaper alone.
                    if (password_enable) {
                        v = passWordView.getView();
                    } else v = new View(context);

                    container.addView(v, 0);
                    return v;
                } else if(position == 1) {
                    View v = garvoBexView.getView();
                    container.addView(v, 0);
                    return v;
                } else if (position == 2) {
                    View v = new View(context);
                    container.addView(v, 0);
                    return v;
                }
                return null;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaches the page view; the passcode and lock views are kept by their wrappers
                // and can be attached again later.
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
    }

    public void resetView() {
        // Sets current_page directly; if the pager was already on page 1, setCurrentItem triggers
        // no onPageSelected.
        current_page = 1;
        viewPager.setCurrentItem(1);
        // The selected state on the second dot is applied 100 ms later, on the pager's message
        // queue.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = frameLayout.findViewById(R.id.view_second_indicator);
                Drawable bg = view.getBackground();
                bg.setState(new int[] {android.R.attr.state_selected});
            }
        }, 100);
    }

    /**
     * The dot backgrounds switch between selected and empty drawable states; an index other than 0
     * to 2 leaves all three unchanged.
     */
    private void updateIndicator(int index) {
        int[] state_s = {android.R.attr.state_selected};
        int[] state_e = {android.R.attr.state_empty};
        View view = frameLayout.findViewById(R.id.view_first_indicator);
        Drawable bg1 = view.getBackground();
        view = frameLayout.findViewById(R.id.view_second_indicator);
        Drawable bg2 = view.getBackground();
        view = frameLayout.findViewById(R.id.view_third_indicator);
        Drawable bg3 = view.getBackground();
        if(index == 0) {
            bg1.setState(state_s);
            bg2.setState(state_e);
            bg3.setState(state_e);
        } else if(index == 1) {
            bg1.setState(state_e);
            bg2.setState(state_s);
            bg3.setState(state_e);
        } else if(index == 2) {
            bg1.setState(state_e);
            bg2.setState(state_e);
            bg3.setState(state_s);
        }
    }



    public View getView() {
        return frameLayout;
    }

    @Override
    public void setPassCodeValue(boolean enable) {
        // Acts only on a real change: it rebuilds the pager so page 0 matches, tells the control
        // center, then returns to page 1.
        if (password_enable != enable){
            password_enable = enable;
            setPagerAdapter();
            controlCenterView.setPassWordEnable(enable);
            resetView();
        }
    }

    @Override
    public void setUnlockAfterClickNotification(boolean enable){
        this.isUnlockAfterClickNotification = enable;
    }
    @Override
    public void setNotificationValue(boolean enable) {
        this.garvoBexView.setShowNotification(enable);
    }

    @Override
    public void setMusicControlValue(boolean enable) {
        this.garvoBexView.setMusicControlVisibility(enable);
    }

    @Override
    public void setVibrationValue(boolean enable) {
        this.passWordView.setVibration(enable);
    }

    @Override
    public void setUnLockSoundValue(boolean enable) {
        this.passWordView.setSound(enable);
    }

    @Override
    public void set24HourFormat(boolean enable) {
        this.garvoBexView.setTime24Format(enable);
    }

    @Override
    public void setBatteryPercentage(boolean enable) {
        TextView tv=frameLayout.findViewById(R.id.tv_battery_per);
        if(enable){
            tv.setVisibility(View.VISIBLE);
        }else{
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void setIOSWallPaper(final String folder, boolean isAsset) {
        // Asset wallpapers load from "wallpaper/" plus the given name. If opening fails, the
        // exception is printed and createFromStream receives a null stream.
        if(isAsset){
            InputStream ims = null;
            try {
                ims = context.getAssets().open("wallpaper/"+folder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Drawable bg = Drawable.createFromStream(ims, null);
            try {
                // The stream is closed only after the drawable has been decoded from it.
                if (ims != null) ims.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            frameLayout.setBackground(bg);
        }else{
            // Otherwise the image stored under the name "wallpaper" is loaded through
            // SaveImageUtil.
            Drawable bg = SaveImageUtil.loadDrawable(context, "wallpaper");
            frameLayout.setBackground(bg);
        }
    }

    @Override
    public void setCurrentPassWord(String value) {
        passWordView.setPassWord(value);
    }

    @Override
    public void setSlideUnLockText(String value) {
        // Looked up inside the lock view and null-checked, so a layout without tv_theme leaves the
        // text unchanged.
        TextView tv = garvoBexView.getView().findViewById(R.id.tv_theme);
        if (tv != null) tv.setText(value);
    }

    @Override
    public void setSwipeUnLockText(String value) {
        // Not in 8OS
    }

    @Override
    public void setSimText(String value) {
        TextView tv = frameLayout.findViewById(R.id.sim_text);
        tv.setText(value);
    }

    private void init(View v) {
        // Registered with the given context here, in the constructor; release() must unregister
        // it.
        receiver = new StatusBarReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registering.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(receiver, filter);

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager.getNetworkOperatorName();
        // An empty operator name keeps the layout's own SIM text; any non-null name is logged.
        if (operator!=null){
            if(!operator.equals("")){
                TextView tv_sim = v.findViewById(R.id.sim_text);
                tv_sim.setText(operator);
            }
            Log.e(TAG, "init: "+operator );
        }

    }

    /**
     * Unregisters the status bar receiver and releases the lock view and the control center. The
     * service calls this when it discards this view; it is never shown again.
     */
    @Override
    public void release() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this runs once per instance.
        context.unregisterReceiver(receiver);
        garvoBexView.release();
        controlCenterView.release();
    }

    @Override
    public void changeView(IosThemeXOSView.LockViewMode lockViewMode) {
        // The PIN page is a pager page that can be swiped away by hand, so the dots keep their
        // lock-page gesture there.
        this.lockViewMode = lockViewMode == IosThemeXOSView.LockViewMode.PASSWORD ? IosThemeXOSView.LockViewMode.LOCK : lockViewMode;
        if(lockViewMode == IosThemeXOSView.LockViewMode.LOCK) {
            setControlCenterViewVisibility(false);
            viewPager.setVisibility(View.VISIBLE);
            // Alpha is reset because a drag may have left the pager, status bar and dots partly
            // faded.
            viewPager.setAlpha(1);
            viewPager.setCurrentItem(1);
            v_indicator.setVisibility(View.VISIBLE);
            v_status_bar.setVisibility(View.VISIBLE);
            v_indicator.setAlpha(1f);
            v_status_bar.setAlpha(1f);
            updateIndicator(1);
            current_page = 1;
        } else if(lockViewMode == IosThemeXOSView.LockViewMode.LOCK_CONTROL_CENTER) {
            viewPager.setVisibility(View.INVISIBLE);
            v_indicator.setVisibility(View.INVISIBLE);
            v_status_bar.setVisibility(View.INVISIBLE);
            setControlCenterViewVisibility(true);
        } else if(lockViewMode == IosThemeXOSView.LockViewMode.PASSWORD) {
            setControlCenterViewVisibility(false);
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setAlpha(1);
            viewPager.setCurrentItem(0);
            v_indicator.setVisibility(View.VISIBLE);
            v_status_bar.setVisibility(View.VISIBLE);
            v_indicator.setAlpha(1f);
            v_status_bar.setAlpha(1f);
            updateIndicator(0);
            current_page = 0;
        }
    }

    @Override
    public void openSettingActivity() {
        // Raises the settings request and shows the passcode page; enterPassWord(true) then opens
        // settings.
        req_openSetting = true;
        changeView(IosThemeXOSView.LockViewMode.PASSWORD);
    }

    @Override
    public void openNotification(String notificationId,boolean isShowNotificationFromActionView) {
        // A tap proceeds when it comes from the action view or when unlocking after a notification
        // click is enabled; otherwise it is ignored.
        if(isShowNotificationFromActionView||this.isUnlockAfterClickNotification) {
            openNotificationID = notificationId;
            this.isShowNotificationFromActionView= isShowNotificationFromActionView;
            // With a passcode, the id is kept in openNotificationID and forwarded only after
            // enterPassWord(true) runs. Without one, the screen unlocks and the notification is
            // forwarded at once.
            if(password_enable) {
                viewPager.setCurrentItem(0);
                current_page = 0;
                return;
            } else lockScreenServiceListener.unLockScreen();
            // Without a passcode this forwards the id right after unlocking, and also carries out
            // any pending settings request.
            enterPassWord(true);
        }
    }

    @Override
    public void enterPassWord(boolean enter) {
        // A false entry drops both pending requests, so neither settings nor the notification
        // opens later.
        if (!enter){
            openNotificationID = "";
            req_openSetting = false;
            return;
        }
        // The settings request runs first: Home opens with ACTIVITY_CALL 8, the view returns to
        // the lock page and the screen unlocks.
        if(req_openSetting) {
            req_openSetting = false;
            Intent intent = new Intent(context, Home.class);
            intent.putExtra("ACTIVITY_CALL", 8);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            changeView(IosThemeXOSView.LockViewMode.LOCK);
            lockScreenServiceListener.unLockScreen();
        }
        // Runs in the same call after the settings request, so both pending actions can be handled
        // by one successful entry.
        if(!"".equals(openNotificationID)) {
            Intent it = new Intent(context, IosNotificationService.class)
                    .putExtra(IosNotificationService.open_notification, openNotificationID);
            context.startService(it);
            openNotificationID = "";
        }
    }

    private void setControlCenterViewVisibility(boolean visible) {
        // init() runs every time the control center is shown, not only the first time.
        if(visible) {
            controlCenterView.getView().setVisibility(View.VISIBLE);
            controlCenterView.init();
        } else controlCenterView.getView().setVisibility(View.INVISIBLE);
    }

    /**
     * Non-static inner class, so it reaches frameLayout directly. The 15 percent line selects the
     * low-battery drawable; at or below it the low drawable is used whether charging or not.
     */
    public class StatusBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                View charging = frameLayout.findViewById(R.id.iv_charging);
                charging.setVisibility(View.VISIBLE);

                ProgressBar pb = frameLayout.findViewById(R.id.pb_battery);

                if(pb.getProgress() > 15) {
                    // Above 15 percent, plugging in uses the charging drawable, while unplugging,
                    // below, uses the seekbar-style one.
                    pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_progress));
                } else {
                    pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.low_battery_progress));
                }

            } else if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                View charging = frameLayout.findViewById(R.id.iv_charging);
                charging.setVisibility(View.GONE);

                ProgressBar pb = frameLayout.findViewById(R.id.pb_battery);

                if(pb.getProgress() > 15) {
                    pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_seekbar_progress));
                } else {
                    pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.low_battery_progress));
                }
            } else if(Intent.ACTION_BATTERY_LOW.equals(intent.getAction())){
                Log.e(TAG, "onReceive: battery_low");

            } else if(Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())){
                Log.e(TAG, "onReceive: battery_ok");
            } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                Log.e(TAG, "onReceive: ");
            } else if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level scaled to percent: level 45 with scale 50 gives 45 * 100 / 50 = 90. With
                // both extras missing, -1 and -1 give 100.
                float batteryPct = (float) (level*100)/scale;

                TextView tv_percent = frameLayout.findViewById(R.id.tv_battery_per);
                // The cast drops the fraction, so 89.6 shows as "89%".
                tv_percent.setText((int) batteryPct+"%");

                ProgressBar pb = frameLayout.findViewById(R.id.pb_battery);
                int oldLevel = pb.getProgress();
                pb.setProgress((int) batteryPct);
                // The drawable is replaced only when the level crosses 15. For example, going from
                // 15 to 16 picks the charging or the normal drawable depending on whether the
                // charging icon is visible.
                if (oldLevel <= 15 && (int) batteryPct > 15){
                    if(frameLayout.findViewById(R.id.iv_charging).getVisibility() == View.VISIBLE) {
                        pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_progress));
                    } else {
                        pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_seekbar_progress));
                    }

                } else if((oldLevel > 15 ) && (int) batteryPct <= 15){
                    pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.low_battery_progress));
                }
            }
        }
    }
}
