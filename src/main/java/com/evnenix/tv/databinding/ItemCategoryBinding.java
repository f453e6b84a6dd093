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
 * Holds the two required TextViews of item_category. bind throws instead of returning a partial
 * binding.
 */
public final class ItemCategoryBinding implements ViewBinding {
    public final TextView categoryCountText;
    public final TextView categoryTitleText;
    private final LinearLayout rootView;

    private ItemCategoryBinding(LinearLayout rootView, TextView categoryCountText, TextView categoryTitleText) {
        this.rootView = rootView;
        this.categoryCountText = categoryCountText;
        this.categoryTitleText = categoryTitleText;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ItemCategoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates unattached, then adds to parent only when asked. parent must be non-null in that
     * case.
     */
    public static ItemCategoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemCategoryBinding bind(View rootView) {
        String missingId;
        // Count is checked before title, so when both are absent the error names
        // categoryCountText.
        int id = R.id.categoryCountText;
        TextView countView = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (countView != null) {
            id = R.id.categoryTitleText;
            TextView titleView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleView != null) {
                // Casting the root to LinearLayout throws ClassCastException for any other view
                // type.
                ItemCategoryBinding itemCategoryBinding = new ItemCategoryBinding((LinearLayout) rootView, countView, titleView);
                return itemCategoryBinding;
            }
        }
        missingId = rootView.getResources().getResourceName(id);
        String str = "Missing required view with ID: ";
        throw new NullPointerException(str.concat(missingId));
    }
}
