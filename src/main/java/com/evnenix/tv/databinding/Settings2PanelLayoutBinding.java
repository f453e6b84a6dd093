/*
 * Wraps the settings2_panel_layout root, a FrameLayout, in a ViewBinding that looks up no
 * children. bind only checks and casts the root, and stores that single object as both rootView
 * and settings2LayoutPanel. The inflate overloads follow the same inflate-then-bind path as the
 * other panel bindings.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evnenix.tv.R;

/**
 * ViewBinding for {@code R.layout.settings2_panel_layout}.
 *
 * Wraps a FrameLayout container with no bound children.
 */
public final class Settings2PanelLayoutBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout settings2LayoutPanel;

    private Settings2PanelLayoutBinding(
            @NonNull FrameLayout rootView,
            @NonNull FrameLayout settings2LayoutPanel
    ) {
        this.rootView = rootView;
        this.settings2LayoutPanel = settings2LayoutPanel;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static Settings2PanelLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static Settings2PanelLayoutBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // The parent, when given, only supplies layout params. attachToParent true with a null
        // parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.settings2_panel_layout, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static Settings2PanelLayoutBinding bind(@NonNull View rootView) {
        // Casting null would not throw, so without this check a null root would yield a binding
        // whose fields are null. Failing here stops that, with the message "rootView".
        if (rootView == null) throw new NullPointerException("rootView");
        FrameLayout root = (FrameLayout) rootView;
        // No lookup is needed, so the same FrameLayout fills both fields.
        return new Settings2PanelLayoutBinding(root, root);
    }
}
