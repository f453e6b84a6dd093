/*
 * Static helpers that each forward one call to an Android platform or library API. They cover
 * receiver registration, system-service lookup, building media route objects, creating a class
 * loader, and setting bitmap decode options and app bar view settings. Callers supply every
 * object, and nothing is stored between calls.
 */
package androidx.tracing;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.graphics.drawable.Drawable;
import android.media.MediaRoute2Info;
import android.media.RouteDiscoveryPreference;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.material.appbar.AppBarLayout;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* bridge */ /* synthetic */ void m() {
    }

    /**
     * The int goes to registerReceiver as its flags argument; the result is any matching sticky
     * intent, or null when there is none.
     */
    public static /* bridge */ /* synthetic */ Intent m(CastRemoteDisplayLocalService castRemoteDisplayLocalService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return castRemoteDisplayLocalService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* bridge */ /* synthetic */ Drawable m(AppBarLayout appBarLayout) {
        return appBarLayout.getForeground();
    }

    public static /* bridge */ /* synthetic */ void m$1() {
    }

    /**
     * The string is the route id and the char sequence is its display name; the caller finishes
     * and builds the route.
     */
    public static /* bridge */ /* synthetic */ MediaRoute2Info.Builder m(String str, CharSequence charSequence) {
        return new MediaRoute2Info.Builder(str, charSequence);
    }

    public static /* bridge */ /* synthetic */ void m$2() {
    }

    /**
     * The list holds preferred route features, and the flag asks for active scanning.
     */
    public static /* bridge */ /* synthetic */ RouteDiscoveryPreference.Builder m(List list, boolean z) {
        return new RouteDiscoveryPreference.Builder(list, z);
    }

    /**
     * Classes found on the given path take precedence over the parent loader's, apart from boot
     * classes.
     */
    public static /* bridge */ /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static /* bridge */ /* synthetic */ Object m(CastRemoteDisplayLocalService castRemoteDisplayLocalService, Class cls) {
        return castRemoteDisplayLocalService.getSystemService(cls);
    }

    /**
     * outConfig is normally filled by decoding, so this overwrites a decode result.
     */
    public static /* bridge */ /* synthetic */ void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * This is an input hint read before decoding, unlike the out fields set in neighbouring
     * helpers.
     */
    public static /* bridge */ /* synthetic */ void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static /* bridge */ /* synthetic */ void m(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static /* bridge */ /* synthetic */ void m$1(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
