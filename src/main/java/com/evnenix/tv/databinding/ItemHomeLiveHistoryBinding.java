package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

/**
 * Holds the meta and title TextViews of item_home_live_history. Both are required.
 */
public final class ItemHomeLiveHistoryBinding implements ViewBinding {
    public final TextView homeLiveHistoryMetaText;
    public final TextView homeLiveHistoryTitleText;
    private final LinearLayout rootView;

    private ItemHomeLiveHistoryBinding(LinearLayout rootView, TextView homeLiveHistoryMetaText, TextView homeLiveHistoryTitleText) {
        this.rootView = rootView;
        this.homeLiveHistoryMetaText = homeLiveHistoryMetaText;
        this.homeLiveHistoryTitleText = homeLiveHistoryTitleText;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemHomeLiveHistoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching, so the returned root is the item view. parent must be non-null
     * when attachToParent is true.
     */
    public static ItemHomeLiveHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_home_live_history, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemHomeLiveHistoryBinding bind(View rootView) {
        String missingId;
        // Meta text is checked first, so if both views are missing the error names
        // homeLiveHistoryMetaText.
        int id = R.id.homeLiveHistoryMetaText;
        TextView metaView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (metaView != null) {
            id = R.id.homeLiveHistoryTitleText;
            TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleView != null) {
                // A root that is not a LinearLayout throws ClassCastException.
                ItemHomeLiveHistoryBinding itemHomeLiveHistoryBinding = new ItemHomeLiveHistoryBinding((LinearLayout) rootView, metaView, titleView);
                return itemHomeLiveHistoryBinding;
            }
        }
        missingId = rootView.getResources().getResourceName(id);
        String str = "Missing required view with ID: ";
        throw new NullPointerException(str.concat(missingId));
    }
}
