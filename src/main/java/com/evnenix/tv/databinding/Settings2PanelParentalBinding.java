/*
 * Holds typed references to the settings2_panel_parental layout: a ScrollView root and one
 * LinearLayout list inside it. bind finds the list by id and throws NullPointerException naming it
 * if it is absent; otherwise it builds the binding with the root stored as both rootView and
 * settings2ParentalPanel. The inflate overloads create the tree and delegate to bind.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class Settings2PanelParentalBinding implements ViewBinding {

    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout settings2ParentalList;

    @NonNull
    public final ScrollView settings2ParentalPanel;

    private Settings2PanelParentalBinding(@NonNull ScrollView rootView,
        @NonNull LinearLayout settings2ParentalList, @NonNull ScrollView settings2ParentalPanel) {
        this.rootView = rootView;
        this.settings2ParentalList = settings2ParentalList;
        this.settings2ParentalPanel = settings2ParentalPanel;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static Settings2PanelParentalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Settings2PanelParentalBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only informs layout params here. Attaching happens below, and requires a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.settings2_panel_parental, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static Settings2PanelParentalBinding bind(@NonNull View rootView) {
        // With a single required child, the check throws directly instead of using a labeled
        // block.
        int id = R.id.settings2ParentalList;
        LinearLayout settings2ParentalList = ViewBindings.findChildViewById(rootView, id);
        if (settings2ParentalList == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root is cast rather than looked up; a non-ScrollView root throws ClassCastException,
        // but only after the list lookup has succeeded.
        ScrollView settings2ParentalPanel = (ScrollView) rootView;
        return new Settings2PanelParentalBinding((ScrollView) rootView, settings2ParentalList,
            settings2ParentalPanel);
    }
}
