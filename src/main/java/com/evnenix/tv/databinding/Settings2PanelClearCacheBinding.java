/*
 * Holds typed references to the views of the settings2_panel_clear_cache layout, so callers reach
 * its two buttons and three LinearLayouts without repeating lookups. Either inflate overload
 * builds the view tree and passes it to bind. bind resolves each required child by id, throws
 * NullPointerException naming the first one absent, and otherwise calls the private constructor.
 * bind can also be called on its own for a tree inflated elsewhere. The ScrollView root is stored
 * twice, as rootView and as settings2ClearCachePanel.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

/**
 * ViewBinding for {@code R.layout.settings2_panel_clear_cache}.
 */
public final class Settings2PanelClearCacheBinding implements ViewBinding {

    /**
     * Same object as settings2ClearCachePanel; getRoot returns it narrowed to ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button settings2ClearCacheButton;

    @NonNull
    public final LinearLayout settings2ClearCacheColumns;

    @NonNull
    public final LinearLayout settings2ClearCacheHero;

    @NonNull
    public final LinearLayout settings2ClearCacheList;

    @NonNull
    public final ScrollView settings2ClearCachePanel;

    @NonNull
    public final Button settings2ResetAppButton;

    private Settings2PanelClearCacheBinding(
            @NonNull ScrollView rootView,
            @NonNull Button settings2ClearCacheButton,
            @NonNull LinearLayout settings2ClearCacheColumns,
            @NonNull LinearLayout settings2ClearCacheHero,
            @NonNull LinearLayout settings2ClearCacheList,
            @NonNull ScrollView settings2ClearCachePanel,
            @NonNull Button settings2ResetAppButton
    ) {
        this.rootView = rootView;
        this.settings2ClearCacheButton = settings2ClearCacheButton;
        this.settings2ClearCacheColumns = settings2ClearCacheColumns;
        this.settings2ClearCacheHero = settings2ClearCacheHero;
        this.settings2ClearCacheList = settings2ClearCacheList;
        this.settings2ClearCachePanel = settings2ClearCachePanel;
        this.settings2ResetAppButton = settings2ResetAppButton;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static Settings2PanelClearCacheBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no parent-derived layout params and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Settings2PanelClearCacheBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is passed as false, so the inflater uses parent only to build the root's
        // layout params, and the next line attaches the view instead. When attachToParent is true,
        // parent must be non-null, or addView is called on null and throws NullPointerException.
        View root = inflater.inflate(R.layout.settings2_panel_clear_cache, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static Settings2PanelClearCacheBinding bind(@NonNull View rootView) {
        // On a missing view, id holds the one that was not found.
        int id;
        // Each lookup sets id before searching, so a break leaves id naming the view that failed.
        // For example, if settings2ClearCacheHero is absent, the button and columns checks pass,
        // the third check breaks, and id equals R.id.settings2ClearCacheHero. Later views are then
        // never examined.
        missingId: {
            id = R.id.settings2ClearCacheButton;
            Button settings2ClearCacheButton = ViewBindings.findChildViewById(rootView, id);
            if (settings2ClearCacheButton == null) break missingId;

            id = R.id.settings2ClearCacheColumns;
            LinearLayout settings2ClearCacheColumns = ViewBindings.findChildViewById(rootView, id);
            if (settings2ClearCacheColumns == null) break missingId;

            id = R.id.settings2ClearCacheHero;
            LinearLayout settings2ClearCacheHero = ViewBindings.findChildViewById(rootView, id);
            if (settings2ClearCacheHero == null) break missingId;

            id = R.id.settings2ClearCacheList;
            LinearLayout settings2ClearCacheList = ViewBindings.findChildViewById(rootView, id);
            if (settings2ClearCacheList == null) break missingId;

            // The panel is the root itself, cast rather than looked up. A root that is not a
            // ScrollView throws ClassCastException here, but only after the four earlier lookups
            // have succeeded.
            ScrollView settings2ClearCachePanel = (ScrollView) rootView;

            id = R.id.settings2ResetAppButton;
            Button settings2ResetAppButton = ViewBindings.findChildViewById(rootView, id);
            if (settings2ResetAppButton == null) break missingId;

            // The first and sixth arguments are the same ScrollView.
            return new Settings2PanelClearCacheBinding(
                    settings2ClearCachePanel,
                    settings2ClearCacheButton,
                    settings2ClearCacheColumns,
                    settings2ClearCacheHero,
                    settings2ClearCacheList,
                    settings2ClearCachePanel,
                    settings2ResetAppButton
            );
        }
        // Reached only through a break. getResourceName gives the package:type/entry form, so the
        // message ends with a name such as com.evnenix.tv:id/settings2ClearCacheHero.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
