package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

/**
 * Holds the six required child views of activity_settings2. bind throws rather than return a
 * binding with a null field.
 */
public final class ActivitySettings2Binding implements ViewBinding {
    private final LinearLayout rootView;
    public final FrameLayout settings2ContentFrame;
    public final LinearLayout settings2ContentRow;
    public final TextView settings2HeaderSummaryText;
    public final TextView settings2HeaderTitleText;
    public final TextView settings2PageTitleText;
    public final LinearLayout settings2RailFrame;

    private ActivitySettings2Binding(LinearLayout rootView, FrameLayout settings2ContentFrame, LinearLayout settings2ContentRow, TextView settings2HeaderSummaryText, TextView settings2HeaderTitleText, TextView settings2PageTitleText, LinearLayout settings2RailFrame) {
        this.rootView = rootView;
        this.settings2ContentFrame = settings2ContentFrame;
        this.settings2ContentRow = settings2ContentRow;
        this.settings2HeaderSummaryText = settings2HeaderSummaryText;
        this.settings2HeaderTitleText = settings2HeaderTitleText;
        this.settings2PageTitleText = settings2PageTitleText;
        this.settings2RailFrame = settings2RailFrame;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivitySettings2Binding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attachToRoot false, so the returned root is the inflated view itself.
     * When attachToParent is true, parent must be non-null or addView throws.
     */
    public static ActivitySettings2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_settings2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySettings2Binding bind(View rootView) {
        String missingId;
        // Lookups run in field order and stop at the first absent view. id always holds the ID
        // last searched, so the error names that view.
        int id = R.id.settings2ContentFrame;
        FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (contentFrame != null) {
            id = R.id.settings2ContentRow;
            LinearLayout contentRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (contentRow != null) {
                id = R.id.settings2HeaderSummaryText;
                TextView summaryView = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (summaryView != null) {
                    id = R.id.settings2HeaderTitleText;
                    TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (titleView != null) {
                        id = R.id.settings2PageTitleText;
                        TextView pageTitleView = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (pageTitleView != null) {
                            id = R.id.settings2RailFrame;
                            LinearLayout railFrame = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (railFrame != null) {
                                // The root is cast to LinearLayout, so binding a root of another
                                // type throws ClassCastException.
                                return new ActivitySettings2Binding((LinearLayout) rootView, contentFrame, contentRow, summaryView, titleView, pageTitleView, railFrame);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full package:type/entry name.
        missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
