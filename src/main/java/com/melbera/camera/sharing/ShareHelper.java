package com.melbera.camera.sharing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.melbera.camera.R;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.share.ShareImageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Share targets and share intents. Targets are the installed activities that take ACTION_SEND
 * (or ACTION_SEND_MULTIPLE) of the media's MIME type, the well-known apps first.
 */
public class ShareHelper {

    /**
     * Apps put at the front of the share row, in this order.
     */
    private static final List<String> PREFERRED = Arrays.asList("com.instagram.android", "com.facebook.katana",
            "com.whatsapp", "com.twitter.android", "com.facebook.orca");
    /**
     * How many apps the share row shows before the "more" cell.
     */
    private static final int ROW_SIZE = 4;

    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The share screen's row: kind 1 lists the video targets and 2 the picture targets (video
     * says the same for a video). At most ROW_SIZE apps, then a "more" cell (null package) when
     * withMore is set.
     */
    public static List<ShareImageItem.ItemData> getShareItems(Context context, int kind, boolean withMore,
            boolean video) {
        List<ShareImageItem.ItemData> row = queryTargets(context, kind == 1 || video ? "video/*" : "image/*", false, ROW_SIZE);
        if (withMore) {
            row.add(new ShareImageItem.ItemData(0, null, null, context.getString(R.string.share_more),
                    context.getResources().getDrawable(R.drawable.share_more)));
        }
        return row;
    }

    /**
     * Every target for the share screen's "more" sheet.
     */
    public static List<ShareImageItem.ItemData> getMoreShareItems(Context context, boolean isVideo) {
        return queryTargets(context, isVideo ? "video/*" : "image/*", false, Integer.MAX_VALUE);
    }

    /**
     * The gallery's targets for the checked items: pictureCount pictures and videoCount videos.
     */
    public static List<ShareImageItem.ItemData> getShareItems(Context context, int pictureCount, int videoCount) {
        return queryTargets(context, mimeOf(pictureCount, videoCount), pictureCount + videoCount > 1, Integer.MAX_VALUE);
    }

    /**
     * Sends the gallery's checked items to one app's activity; false when it cannot be started.
     */
    public static boolean share(Activity activity, String packageName, String className, ArrayList<Uri> uris,
            int pictureCount, int videoCount) {
        if (uris == null || uris.isEmpty()) {
            return false;
        }
        Intent intent;
        if (uris.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        intent.setType(mimeOf(pictureCount, videoCount));
        return start(activity, intent, packageName, className);
    }

    public static boolean shareToInstagram(Activity activity, String packageName, String className, Uri uri,
            boolean isVideo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isVideo ? "video/*" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return start(activity, intent, packageName, className);
    }

    public static boolean shareToApp(Context context, String packageName, String className, BitmapBean bean) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(bean.type == 4 ? "video/*" : (bean.type == 1 ? "image/gif" : "image/*"));
        intent.putExtra(Intent.EXTRA_STREAM, bean.uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(context, intent, packageName, className);
    }

    private static boolean start(Context context, Intent intent, String packageName, String className) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (className != null) {
            intent.setComponent(new ComponentName(packageName, className));
        } else {
            intent.setPackage(packageName);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String mimeOf(int pictureCount, int videoCount) {
        if (videoCount == 0) {
            return "image/*";
        }
        return pictureCount == 0 ? "video/*" : "*/*";
    }

    /** The first limit targets, the preferred apps first in their order; icons are loaded for those only. */
    private static List<ShareImageItem.ItemData> queryTargets(Context context, String mime, boolean multiple, int limit) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(mime);
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        List<ResolveInfo> preferred = new ArrayList<>();
        List<ResolveInfo> others = new ArrayList<>();
        String self = context.getPackageName();
        for (ResolveInfo info : infos) {
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(self)) {
                continue;
            }
            int rank = PREFERRED.indexOf(pkg);
            if (rank >= 0) {
                int at = 0;
                while (at < preferred.size() && PREFERRED.indexOf(preferred.get(at).activityInfo.packageName) <= rank) {
                    at++;
                }
                preferred.add(at, info);
            } else {
                others.add(info);
            }
        }
        preferred.addAll(others);
        List<ShareImageItem.ItemData> targets = new ArrayList<>();
        for (ResolveInfo info : preferred.subList(0, Math.min(limit, preferred.size()))) {
            String pkg = info.activityInfo.packageName;
            targets.add(new ShareImageItem.ItemData(PREFERRED.indexOf(pkg) + 1, pkg, info.activityInfo.name,
                    info.loadLabel(pm), info.loadIcon(pm)));
        }
        return targets;
    }
}
