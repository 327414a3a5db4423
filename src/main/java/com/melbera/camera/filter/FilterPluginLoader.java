/*
 * Loads filter plugins shipped as separate APK files. It builds a Resources object over the APK's
 * assets and a DexClassLoader over its code, then creates the class named packageName +
 * ".PluginFilter" through its (Context, Resources) constructor as a GPUImageFilter. Icons and
 * integers are read from the same plugin Resources by looking up identifiers in the plugin's
 * package. Failures are logged or swallowed and come back as null or 0 rather than thrown, so
 * callers must check results.
 */
package com.melbera.camera.filter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.ox.component.log.AppLogger;
import com.ox.gpuimage.GPUImageFilter;

import dalvik.system.DexClassLoader;

import java.io.File;

public class FilterPluginLoader
{
    private static final String TAG;
    
    static {
        TAG = FilterPluginLoader.class.getSimpleName();
    }
    
    public FilterPluginLoader() {
        super();
    }
    
    /**
     * The Resources are built first, and the class loader only if they succeeded; either failure
     * logs a warning naming the package and returns null. The plugin class must have a public
     * (Context, Resources) constructor and extend GPUImageFilter; otherwise the Throwable is
     * logged and null is returned.
     */
    public static GPUImageFilter loadFilter(final Context context, final String apkPath, final String packageName) {
        final Resources pluginResources = createPluginResources(context, apkPath);
        GPUImageFilter gpuImageFilter = null;
        if (pluginResources == null) {
            AppLogger.warn(FilterPluginLoader.TAG, "load filter plugin resource failed, package : " + packageName);
        }
        else {
            final DexClassLoader classLoader = createClassLoader(context, apkPath);
            if (classLoader == null) {
                AppLogger.warn(FilterPluginLoader.TAG, "load filter plugin classloader failed, package : " + packageName);
            }
            else {
                try {
                    final Class<?> pluginClass = classLoader.loadClass(packageName + ".PluginFilter");
                    gpuImageFilter = (GPUImageFilter)pluginClass.getConstructor(Context.class, Resources.class).newInstance(context, pluginResources);
                    return gpuImageFilter;
                }
                catch (Throwable t) {
                    AppLogger.error(FilterPluginLoader.TAG, "", t);
                    return null;
                }
            }
        }
        return gpuImageFilter;
    }
    
    public static DexClassLoader createClassLoader(final Context context, final String apkPath) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        String nativeLibraryDir;
        // SDK levels above 8 read the native library directory from ApplicationInfo; older levels
        // fall back to a path built from the app's package name.
        if (Build.VERSION.SDK_INT > 8) {
            nativeLibraryDir = applicationInfo.nativeLibraryDir;
        }
        else {
            nativeLibraryDir = "/data/data/" + applicationInfo.packageName + "/lib/";
        }
        DexClassLoader dexClassLoader = null;
        try {
            // Optimized dex output goes into the app-private "cache" directory (mode 0). The app's
            // class loader is the parent, so classes the plugin refers to, such as GPUImageFilter,
            // come from the app and the cast in loadFilter matches.
            final File dir = context.getDir("cache", 0);
            dexClassLoader = new DexClassLoader(apkPath, dir.getAbsolutePath(), nativeLibraryDir, context.getClassLoader());
            return dexClassLoader;
        }
        catch (Throwable t) {
            AppLogger.error(FilterPluginLoader.TAG, "", t);
            return dexClassLoader;
        }
    }
    
    public static Resources createPluginResources(final Context context, final String apkPath) {
        try {
            // AssetManager.addAssetPath is hidden, so the plugin's assets are added through reflection
            final Class<?> assetManagerClass = Class.forName("android.content.res.AssetManager");
            final Object assetManager = assetManagerClass.newInstance();
            assetManagerClass.getDeclaredMethod("addAssetPath", String.class).invoke(assetManager, apkPath);
            final Class<Resources> clazz = Resources.class;
            final Resources resources = context.getResources();
            // The plugin Resources reuses the app's current display metrics and configuration, so
            // density and locale qualifiers resolve as they do for the app. Each call creates a
            // new AssetManager, and any reflection failure yields null.
            return clazz.getConstructor(assetManagerClass, resources.getDisplayMetrics().getClass(), resources.getConfiguration().getClass()).newInstance(assetManager, resources.getDisplayMetrics(), resources.getConfiguration());
        }
        catch (Exception exception) {
            AppLogger.error(FilterPluginLoader.TAG, "", exception);
            return null;
        }
    }
    
    public static Drawable loadFilterIcon(final Context context, final String apkPath, final String packageName) {
        final Resources pluginResources = createPluginResources(context, apkPath);
        if (pluginResources != null) {
            try {
                // getIdentifier returns 0 when packageName has no "filter_icon" drawable;
                // getDrawable then throws, and that is swallowed to give null.
                return pluginResources.getDrawable(pluginResources.getIdentifier("filter_icon", "drawable", packageName));
            }
            catch (Throwable t) {}
        }
        return null;
    }
    
    /**
     * Returns 0 both for null resources and for a missing or non-integer resource, so a result of
     * 0 cannot be told apart from a stored value of 0.
     */
    public static int getPluginInteger(final Resources resources, final String name, final String packageName) {
        if (resources != null) {
            try {
                return resources.getInteger(resources.getIdentifier(name, "integer", packageName));
            }
            catch (Throwable t) {}
        }
        return 0;
    }
}
