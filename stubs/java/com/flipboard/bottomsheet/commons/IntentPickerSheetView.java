// Stand-in for the bottomsheet library's app picker (com.flipboard.bottomsheet.commons.IntentPickerSheetView),
// written from the app's calls only: a sheet view with a title and one row per activity that handles the
// intent (kept by the filter), plus the extra entries given as mixins, in the order of the sort method.
// A tap on a row hands that entry to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows each entry as one text row with its icon on the left in a vertical scroll view, unlike the
 * library, which lays entries out as a grid of icons with their labels beneath.
 */
public class IntentPickerSheetView extends LinearLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    public static class ActivityInfo {
        public final Drawable icon;
        public final String label;
        public final ComponentName componentName;
        public Object tag;

        public ActivityInfo(Drawable icon, String label, Context context, Class<?> clazz) {
            this.icon = icon;
            this.label = label;
            this.componentName = new ComponentName(context, clazz);
        }

        ActivityInfo(Drawable icon, String label, ComponentName componentName) {
            this.icon = icon;
            this.label = label;
            this.componentName = componentName;
        }
    }

    private final Intent intent;
    private final OnIntentPickedListener listener;
    private final LinearLayout rows;
    private Filter filter;
    private List<ActivityInfo> mixins = new ArrayList<>();
    private Comparator<ActivityInfo> sortMethod = new Comparator<ActivityInfo>() {
        @Override
        public int compare(ActivityInfo lhs, ActivityInfo rhs) {
            return lhs.label.compareTo(rhs.label);
        }
    };

    public IntentPickerSheetView(Context context, Intent intent, int titleRes, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        int pad = dp(16);
        title.setPadding(pad, pad, pad, pad);
        addView(title);
        ScrollView scroll = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        scroll.addView(rows);
        addView(scroll);
        update();
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        update();
    }

    public void setMixins(List<ActivityInfo> mixins) {
        this.mixins = new ArrayList<>(mixins);
        update();
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
        update();
    }

    private void update() {
        PackageManager pm = getContext().getPackageManager();
        List<ActivityInfo> infos = new ArrayList<>();
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo info = new ActivityInfo(resolveInfo.loadIcon(pm), String.valueOf(resolveInfo.loadLabel(pm)),
                    new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            if (filter == null || filter.include(info)) {
                infos.add(info);
            }
        }
        infos.addAll(mixins);
        Collections.sort(infos, sortMethod);
        rows.removeAllViews();
        for (final ActivityInfo info : infos) {
            TextView row = new TextView(getContext());
            row.setText(info.label);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setCompoundDrawablePadding(dp(16));
            if (info.icon != null) {
                info.icon.setBounds(0, 0, dp(32), dp(32));
                row.setCompoundDrawables(info.icon, null, null, null);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onIntentPicked(info);
                }
            });
            rows.addView(row);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
