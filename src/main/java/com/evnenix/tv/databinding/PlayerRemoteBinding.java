/*
 * Binds the player_remote view tree: a RelativeLayout root holding two SurfaceViews and a
 * FrameLayout, each found by id and kept in a final field. inflate builds the tree and passes it
 * to bind, which fills the fields or throws naming the first id it could not find.
 */
package com.evnenix.tv.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evnenix.tv.R;

public final class PlayerRemoteBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SurfaceView remotePlayerSurface;

  @NonNull
  public final FrameLayout remotePlayerSurfaceFrame;

  @NonNull
  public final SurfaceView remoteSubtitlesSurface;

  private PlayerRemoteBinding(@NonNull RelativeLayout rootView,
      @NonNull SurfaceView remotePlayerSurface,
      @NonNull FrameLayout remotePlayerSurfaceFrame,
      @NonNull SurfaceView remoteSubtitlesSurface) {
    this.rootView = rootView;
    this.remotePlayerSurface = remotePlayerSurface;
    this.remotePlayerSurfaceFrame = remotePlayerSurfaceFrame;
    this.remoteSubtitlesSurface = remoteSubtitlesSurface;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerRemoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerRemoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes layout params during inflation; the root joins it below
    // only if attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.player_remote, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerRemoteBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run player surface, frame, then subtitles surface, with id stored before each, so a
    // break leaves id naming the first absent view in that order.
    missingId: {
      id = R.id.remote_player_surface;
      SurfaceView remotePlayerSurface = ViewBindings.findChildViewById(rootView, id);
      if (remotePlayerSurface == null) {
        break missingId;
      }

      id = R.id.remote_player_surface_frame;
      FrameLayout remotePlayerSurfaceFrame = ViewBindings.findChildViewById(rootView, id);
      if (remotePlayerSurfaceFrame == null) {
        break missingId;
      }

      id = R.id.remote_subtitles_surface;
      SurfaceView remoteSubtitlesSurface = ViewBindings.findChildViewById(rootView, id);
      if (remoteSubtitlesSurface == null) {
        break missingId;
      }

      // The RelativeLayout cast comes after all three lookups succeed, so a root of another type
      // throws ClassCastException, not the missing-view error.
      return new PlayerRemoteBinding((RelativeLayout) rootView, remotePlayerSurface,
          remotePlayerSurfaceFrame, remoteSubtitlesSurface);
    }
    // With only the subtitles surface absent, this gives
    // com.evnenix.tv:id/remote_subtitles_surface.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
