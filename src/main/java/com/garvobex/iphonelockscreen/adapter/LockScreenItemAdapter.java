/*
 * Binds a lock-screen list that mixes category headers (view type 0) and notification rows (view
 * type 1), choosing the type from each model's isCategory flag. Each notification row is a
 * horizontal scroll view that the user swipes to reveal "view" and "delete" actions. A per-row
 * listener tracks the swipe direction and, when scrolling stops or flings, animates the row fully
 * open to button_width or back to 0. A row left fully open is closed again by resetScroll after 8
 * seconds. Deleting is done by starting IosNotificationService with a string list of notification
 * ids, and opening is delegated to the LockScreenThemeListener. The listeners capture the bound
 * position and read arrayList at click time, so updateData must be used to swap the list so that
 * rows are rebound.
 */
package com.garvobex.iphonelockscreen.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvobex.iphonelockscreen.listener.LockScreenThemeListener;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;
import com.garvobex.iphonelockscreen.model.LockScreenItemModel;
import com.garvobex.iphonelockscreen.view.IosHorizontalScrollView;
import com.zenneto.garvobex.R;

import java.util.ArrayList;

public class LockScreenItemAdapter extends RecyclerView.Adapter {
    /**
     * Used both to start IosNotificationService and as the intent's context.
     */
    private Context activity;
    /**
     * Positions passed to onBindViewHolder index straight into this list, and click handlers
     * re-read it by the captured position.
     */
    public ArrayList<LockScreenItemModel> arrayList;

    /**
     * Screen width minus the margin on both sides; for example, a 1080 px screen with a 16 px
     * margin gives 1048 px for the row's foreground.
     */
    private int notify_item_width;
    /**
     * Scroll distance at which a row counts as fully open: the action view width plus one margin,
     * for example 200 + 16 = 216 px. The snap thresholds, the action alpha and resetScroll all
     * depend on it.
     */
    private int button_width;
    
    private LockScreenThemeListener lockScreenThemeListener;

    public LockScreenItemAdapter(Context context,  ArrayList<LockScreenItemModel> arrayList, LockScreenThemeListener lockScreenThemeListener) {
        this.activity = context;
        this.arrayList = arrayList;

        int margin = context.getResources().getDimensionPixelSize(R.dimen.lock_home_margin_recycleitems);
        // Resources.getSystem() supplies the whole display's width, not the parent RecyclerView's
        // width.
        this.notify_item_width = Resources.getSystem().getDisplayMetrics().widthPixels - margin * 2;
        this.button_width = context.getResources().getDimensionPixelSize(R.dimen.lock_home_notification_actionview_width) + margin;   

        this.lockScreenThemeListener = lockScreenThemeListener;
    }

    /**
     * Replaces the reference rather than copying it, then rebinds every row so captured positions
     * refer to the new list.
     */
    public void updateData(ArrayList<LockScreenItemModel> arrayList){
        this.arrayList = arrayList;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // A view type other than 0 or 1 leaves this null.
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        switch (type) {
            case 0 :
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ios_category_list_item, viewGroup, false);
                viewHolder = new CategoryViewHolder(view);
                break;
            case 1 :
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ios_notifyitem, viewGroup, false);
                // Fixing the foreground to the computed width means the row must be scrolled
                // sideways to bring the action view into sight.
                view.findViewById(R.id.ios_notification_forcegroundview).getLayoutParams().width = notify_item_width;
                viewHolder = new ItemViewHolder(view);
                break;
            default: break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        LockScreenItemModel lockScreenItemModel = arrayList.get(position);

        switch (getItemViewType(position)){
            case 0:
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) viewHolder;
                categoryViewHolder.tv_category.setText(lockScreenItemModel.category);
                categoryViewHolder.ib_category_icon.setImageDrawable(lockScreenItemModel.package_icon);

                // On a header icon tap, an intent carrying an empty list is started first, then a
                // second intent carrying the ids of the notifications grouped under this header.
                final Intent intent = new Intent(activity, IosNotificationService.class);
                categoryViewHolder.ib_category_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<String> arrayList = new ArrayList<>();
                        intent.putStringArrayListExtra(IosNotificationService.delete_notification, arrayList);
                        activity.startService(intent);
                        // collect the notifications that follow this header, up to the next category
                        for (int i=position + 1; i < LockScreenItemAdapter.this.arrayList.size(); i++ ){
                            // For example, with [header, n1, n2, header2, n3], tapping the header
                            // at 0 collects the ids of n1 and n2 and stops at index 3.
                            if (!LockScreenItemAdapter.this.arrayList.get(i).isCategory){
                                arrayList.add(LockScreenItemAdapter.this.arrayList.get(i).id);
                                continue;
                            }
                            break;
                        }
                        Intent deleteIntent = new Intent(activity, IosNotificationService.class);
                        deleteIntent.putStringArrayListExtra(IosNotificationService.delete_notification, arrayList);
                        activity.startService(deleteIntent);
                    }
                });
                break;

            case 1 :
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                itemViewHolder.iv_package_icon.setImageDrawable(lockScreenItemModel.package_icon);
                itemViewHolder.tv_package_name.setText(lockScreenItemModel.package_name);
                Log.e("Error","onBindViewHolder: " + lockScreenItemModel.package_name);
                itemViewHolder.tv_time_elaps.setText(lockScreenItemModel.time_eslapte);
                itemViewHolder.tv_title.setText(lockScreenItemModel.title);
                itemViewHolder.tv_des.setText(lockScreenItemModel.des);

                // The row's auto-scroll-return mode is enabled only for the 400 ms that the
                // programmatic close to x = 0 takes, then disabled. The view action passes true to
                // openNotification, while a foreground tap passes false.
                itemViewHolder.action_button.findViewById(R.id.ios_notification_viewaction).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        itemViewHolder.horizontalScrollView.setAutoScrollReturn(true);
                        lockScreenThemeListener.openNotification(arrayList.get(position).id,true);
                        itemViewHolder.horizontalScrollView.smoothScrollTo(0, 0);
                        itemViewHolder.horizontalScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                itemViewHolder.horizontalScrollView.setAutoScrollReturn(false);
                            }
                        },400);
                    }
                });

                // Deletes only this row's notification by sending a one-element id list to the
                // service, then closes the row the same way as the view action.
                itemViewHolder.action_button.findViewById(R.id.ios_notification_deleteaction).setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        itemViewHolder.horizontalScrollView.setAutoScrollReturn(true);
                        Intent deleteIntent = new Intent(activity, IosNotificationService.class);
                        ArrayList<String> arrayList = new ArrayList<>();
                        arrayList.add(LockScreenItemAdapter.this.arrayList.get(position).id);
                        deleteIntent.putStringArrayListExtra(IosNotificationService.delete_notification, arrayList);
                        activity.startService(deleteIntent);
                        itemViewHolder.horizontalScrollView.smoothScrollTo(0, 0);
                        itemViewHolder.horizontalScrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                itemViewHolder.horizontalScrollView.setAutoScrollReturn(false);
                            }
                        },400);
                    }
                });

                itemViewHolder.forground_view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Exceptions from the listener are printed and swallowed, so a
                                    // failed open leaves the list untouched.
                                    lockScreenThemeListener.openNotification(arrayList.get(position).id,false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );

                // A new listener with fresh state is attached on every bind, so swipe state never
                // carries over between rebinds of a recycled holder.
                itemViewHolder.horizontalScrollView.setHorizontalScrollViewListener(new IosHorizontalScrollView.HorizontalScrollViewListener() {

                    // isFling stays true from a fling until its 300 ms settle runnable; running
                    // snap timers check it to abort. scrollByCoding marks programmatic movement so
                    // that user-scroll tracking ignores it. scrollDirection holds the sign of the
                    // first user movement, where positive means opening.
                    boolean  isFling = false;
                    boolean  scrollByCoding = false;
                    int scrollDirection  = 0;

                    @Override
                    public void onScrollChanged(IosHorizontalScrollView v, final int newX, int newY, int oldX, int oldY) {
                        // Action visibility follows the scroll offset; for example, 108 / 216
                        // gives alpha 0.5, reaching 1 when fully open.
                        float alpha = Math.abs(newX) * 1.0f / button_width;
                        itemViewHolder.action_button.setAlpha(alpha);

                        // Only the first user-driven movement strictly inside (0, button_width)
                        // sets the direction; it stays fixed until a snap or fling resets it to 0.
                        if (newX != 0 && newX < button_width && !scrollByCoding){
                            if (!isFling && scrollDirection == 0 ){
                                scrollDirection = newX - oldX;
                            }
                        }
                    }

                    @Override
                    public void onScrollEnd(){
                        // Snap rule: when moving open, open if stopped at or past one third of
                        // button_width, otherwise close. When moving closed, or with no direction,
                        // close if at or below two thirds, otherwise open. With 216, an opening
                        // swipe stopped at 80 (at least 72) opens, and a closing swipe stopped at
                        // 150 (above 144) reopens.
                        if (!scrollByCoding){
                            scrollByCoding = true;
                            // Captured once so every tick interpolates from the position where the
                            // user let go.
                            final  int scrollX = itemViewHolder.horizontalScrollView.getScrollX();
                            final long time = 300;
                            if (scrollDirection > 0){
                                if (scrollX >= button_width / 3){
                                   itemViewHolder.horizontalScrollView.post(new Runnable() {
                                       @Override
                                       public void run() {
                                           // A 300 ms timer with 1 ms ticks moves linearly from
                                           // scrollX to button_width by the elapsed fraction; for
                                           // example, from 80 at 150 ms elapsed: 80 + 136 × 0.5 =
                                           // 148. onFinish snaps to the exact end and starts the
                                           // 8-second auto-close.
                                           new CountDownTimer(time, 1) {
                                               public void onTick(long millisUntilFinished) {
                                                   if (isFling) {
                                                       cancel();
                                                   }else {
                                                       itemViewHolder.horizontalScrollView.scrollTo((int) ((scrollX + (button_width - scrollX) * (time - millisUntilFinished) * 1.0f / time)), 0);
                                                   }
                                               }

                                               public void onFinish() {
                                                   itemViewHolder.horizontalScrollView.scrollTo(button_width, 0);
                                                   resetScroll(itemViewHolder.horizontalScrollView);
                                                   scrollDirection = 0;
                                                   scrollByCoding = false;
                                               }
                                           }.start();
                                       }
                                   });
                                }else{
                                    itemViewHolder.horizontalScrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new CountDownTimer(time, 1) {
                                                // Once a fling cancels this timer, need_cancel
                                                // blocks any further tick movement and keeps
                                                // onFinish from clearing the fling's state.
                                                boolean need_cancel = false;

                                                public void onTick(long millisUntilFinished) {
                                                    if (isFling) {
                                                        need_cancel = true;
                                                        cancel();
                                                    }else {
                                                        if (!need_cancel) {
                                                            // Closing moves linearly from scrollX to 0; for
                                                            // example, from 60 at 150 ms elapsed the row is at
                                                            // 30.
                                                            itemViewHolder.horizontalScrollView.scrollTo((int) (scrollX - scrollX  * (time - millisUntilFinished) * 1.0f / time), 0);
                                                        }
                                                    }
                                                }

                                                public void onFinish() {
                                                    if (!need_cancel) {
                                                        itemViewHolder.horizontalScrollView.scrollTo(0, 0);
                                                        scrollDirection = 0;
                                                        scrollByCoding = false;
                                                    }
                                                }
                                            }.start();
                                        }
                                    });
                                }
                            }else{
                                if (itemViewHolder.horizontalScrollView.getScrollX() <= button_width * 2 / 3 ){
                                    itemViewHolder.horizontalScrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new CountDownTimer(time, 1) {
                                                boolean need_cancel = false;

                                                public void onTick(long millisUntilFinished) {
                                                    if (isFling) {
                                                        need_cancel = true;
                                                        cancel();
                                                    }else {
                                                        if (!need_cancel) {
                                                            // Same linear close as the opening-direction case,
                                                            // applied when a closing swipe ends at or below two
                                                            // thirds.
                                                            int dis = (int) (scrollX - scrollX  * (time - millisUntilFinished) * 1.0f / time);
                                                            itemViewHolder.horizontalScrollView.scrollTo(dis , 0);
                                                        }
                                                    }
                                                }

                                                public void onFinish() {
                                                    if (!need_cancel) {
                                                        itemViewHolder.horizontalScrollView.scrollTo(0, 0);
                                                        scrollDirection = 0;
                                                        scrollByCoding = false;
                                                    }
                                                }
                                            }.start();
                                        }
                                    });
                                }else{
                                    itemViewHolder.horizontalScrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new CountDownTimer(time, 1) {
                                                boolean need_cancel = false;

                                                public void onTick(long millisUntilFinished) {
                                                    if (isFling) {
                                                        need_cancel = true;
                                                        cancel();
                                                    }else {
                                                        if (!need_cancel) {
                                                            // Same linear open, used when a closing swipe was
                                                            // released beyond two thirds of button_width.
                                                            itemViewHolder.horizontalScrollView.scrollTo((int) ((scrollX + (button_width - scrollX) * (time - millisUntilFinished) * 1.0f / time)), 0);
                                                        }
                                                    }
                                                }

                                                public void onFinish() {
                                                    if (!need_cancel) {
                                                        itemViewHolder.horizontalScrollView.scrollTo(button_width, 0);
                                                        resetScroll(itemViewHolder.horizontalScrollView);
                                                        scrollDirection = 0;
                                                        scrollByCoding = false;
                                                    }
                                                }
                                            }.start();
                                        }
                                    });
                                }
                            }
                        }else{
                            // A scroll end caused by code only clears the direction, so the next
                            // user swipe records it afresh.
                            scrollDirection = 0;
                        }

                    }

                    @Override
                    public void onFling(){
                        // Only the first fling is handled until its settle runnable clears isFling
                        // 300 ms later. A positive direction smooth-scrolls fully open and arms
                        // resetScroll; anything else smooth-scrolls closed.
                        itemViewHolder.action_button.setAlpha(1.0f);
                        if (!isFling){
                            scrollByCoding = true;
                            if (scrollDirection > 0 ){
                                itemViewHolder.horizontalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemViewHolder.horizontalScrollView.setAutoScrollReturn(true);
                                        itemViewHolder.action_button.setAlpha(1.0f);
                                        itemViewHolder.horizontalScrollView.smoothScrollTo(button_width, 0);
                                        itemViewHolder.horizontalScrollView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                isFling = false;
                                                scrollByCoding = false;
                                                itemViewHolder.horizontalScrollView.setAutoScrollReturn(false);
                                                resetScroll(itemViewHolder.horizontalScrollView);
                                            }
                                        },300);
                                    }
                                });
                            }else {
                                itemViewHolder.horizontalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemViewHolder.horizontalScrollView.setAutoScrollReturn(true);
                                        itemViewHolder.horizontalScrollView.smoothScrollTo(0, 0);
                                        itemViewHolder.horizontalScrollView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                isFling = false;
                                                scrollByCoding = false;
                                                itemViewHolder.horizontalScrollView.setAutoScrollReturn(false);
                                            }
                                        },300);

                                    }
                                });
                            }
                            scrollDirection = 0;
                            // Set synchronously so any running snap timer sees it on its next tick
                            // and cancels before the posted smooth scroll runs.
                            isFling = true;
                        }

                    }
                });
                break;
            default :
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.arrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Notification rows are type 1 and headers are type 0, matching the cases in
        // onCreateViewHolder and onBindViewHolder.
        return !this.arrayList.get(position).isCategory ? 1 : 0;
    }

    /**
     * After 8 seconds, closes the row only if it still sits exactly at button_width; a row the
     * user moved in the meantime is left alone. Auto-scroll-return is held on for 700 ms around
     * that close.
     */
    public void resetScroll(final IosHorizontalScrollView iosHorizontalScrollView){
        iosHorizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (iosHorizontalScrollView.getScrollX() == button_width) {
                    iosHorizontalScrollView.setAutoScrollReturn(true);
                    iosHorizontalScrollView.smoothScrollTo(0, 0);
                    iosHorizontalScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            iosHorizontalScrollView.setAutoScrollReturn(false);
                        }
                    },700);
                }
            }
        },8000);
    }
    
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        IosHorizontalScrollView horizontalScrollView;
        ImageView iv_package_icon;
        TextView tv_package_name;
        TextView tv_time_elaps;
        TextView tv_title;
        TextView tv_des;
        View action_button;
        View forground_view;

        public ItemViewHolder(View view) {
            super(view);
            // The inflated root itself must be an IosHorizontalScrollView, since the whole row is
            // what scrolls.
            horizontalScrollView = (IosHorizontalScrollView) view;
            iv_package_icon = view.findViewById(R.id.iv_itemIcon);
            tv_package_name = view.findViewById(R.id.tv_item_packagename);
            tv_time_elaps = view.findViewById(R.id.tv_item_timeslap);
            tv_title = view.findViewById(R.id.tv_itemtitle);
            tv_des = view.findViewById(R.id.tv_itemcontent);
            action_button = view.findViewById(R.id.ios_notification_action);
            forground_view = view.findViewById(R.id.ios_notification_forcegroundview);
            // Made clickable so taps on the visible part of the row reach its own
            // open-notification listener.
            forground_view.setClickable(true);
        }
    }

    /**
     * Static because it needs no adapter state, unlike ItemViewHolder.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder{
        ImageButton ib_category_icon;
        TextView tv_category;

        public CategoryViewHolder(View view){
            super(view);
            ib_category_icon = view.findViewById(R.id.ib_category_icon);
            tv_category = view.findViewById(R.id.tv_category);
        }
    }
}
