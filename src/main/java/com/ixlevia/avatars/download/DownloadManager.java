/*
 * A process-wide singleton that starts pack downloads through one PackDownloader and receives its
 * callbacks on worker threads. Each callback becomes a broadcast Intent on one fixed action.
 * INTERNAL_CODE_KEY is 1 for started, 2 for progress, 3 for success and 4 for error, and the pack
 * id and optional data go with it, so UI code listens for broadcasts instead of registering
 * listeners. On success it persists the package, activates it in the matching registry and
 * refreshes themes. On error it logs analytics and shows a toast on the main thread.
 */
package com.ixlevia.avatars.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.FlagRegistry;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.TextureItem;
import com.ixlevia.avatars.data.ThemesStore;
import com.ixlevia.avatars.utils.Analytics;
import com.ixlevia.avatars.utils.FileUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager implements PackDownloader.DownloadListener {

    /**
     * volatile is needed by the double-checked locking in getInstance, so other threads never see
     * a partly constructed manager.
     */
    private static volatile DownloadManager instance;

    private PackDownloader downloader;

    private DownloadManager() {
        // The downloader keeps this instance as its listener, so every download callback in the
        // app passes through this single object.
        downloader = new PackDownloader(this);
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Home packages are loaded into AvatarPackRegistry. Asset packages are instead unloaded from
     * FlagRegistry, and pack 100 also registers a custom theme named after the last selected
     * texture. Packs of neither kind are left untouched.
     */
    private void applyInstalledPack(int packId) {
        if (PackageRepository.isHomePackage(packId)) {
            AvatarPackRegistry.getInstance().loadPack(packId);
        } else  if (PackageRepository.isAssetPackage(packId)) {
            FlagRegistry.getInstance().unloadPack(packId);


            if (packId == 100) {
                // Stays null when no texture was recorded (-1) or the id no longer resolves, and
                // addCustomTheme is still called with that null.
                String themeName = null;
                int lastTextureId = AvatarsApplication.getInstance().getSettings().getInt("LAST_TEXTURE_ID");
                if(lastTextureId != -1){
                    TextureItem item = FlagRegistry.getInstance().getItem(lastTextureId);
                    if (item != null)
                        themeName = item.getName();
                }
                ThemesStore.getInstance().addCustomTheme(themeName);
            }
        }
    }

    /**
     * Chooses the message from current connectivity. With an active or connecting network the
     * server is blamed: status 404 gives the server error text, then "(404)", then the
     * terminate-apps hint. With no network the network error text and code are shown.
     */
    private void showErrorToast(int responseErrorCode) {
        final Context context = AvatarsApplication.getInstance().getApplicationContext();
        String errorString = null;
        ConnectivityManager cm =
                (ConnectivityManager) AvatarsApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            errorString = context.getResources().getString(R.string.download_server_error) + "(" + responseErrorCode + ")\n" +
                context.getResources().getString(R.string.terminate_apps);
        } else {
            errorString = context.getResources().getString(R.string.download_network_error) + "(" + responseErrorCode + ")";
        }
        final String message = errorString;
        // Callbacks arrive on executor threads, so showing the Toast is posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onStarted(int packId) {
        Context context = AvatarsApplication.getInstance().getApplicationContext();
        Bundle data = new Bundle();
        // Code 1 marks a started download; receivers read the pack id from INTERNAL_CODE_PACK_ID.
        data.putInt("INTERNAL_CODE_KEY", 1);
        data.putInt("INTERNAL_CODE_PACK_ID", packId);
        Intent intent = new Intent("com.ixlevia.avatars.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE");
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    @Override
    public void onProgress(int packId, int value) {
        Context context = AvatarsApplication.getInstance().getApplicationContext();
        Bundle data = new Bundle();
        // Code 2 carries the percentage in INTERNAL_CODE_DATA. One broadcast goes out per read
        // from the body, so receivers can see the same value several times.
        data.putInt("INTERNAL_CODE_KEY", 2);
        data.putInt("INTERNAL_CODE_PACK_ID", packId);
        data.putInt("INTERNAL_CODE_DATA", value);
        Intent intent = new Intent("com.ixlevia.avatars.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE");
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    @Override
    public void onError(int packId, int status, String message) {

        AvatarsApplication.getInstance().getSettings().getInt("SAVE_ON_SDCARD");

        try {
            FileUtils.getSdcardDir(AvatarsApplication.getInstance().getApplicationContext());
        }
        catch (Exception e){
            e.toString();
        }

        new Exception("Download pack error");

        // Status is -1 when the failure was not an HTTP error response, so err_reason "-1" covers
        // I/O, length-check and unpacking failures.
        Map<String, String> attrsMap = new HashMap<>();
        attrsMap.put("result", "error");
        attrsMap.put("err_reason", String.valueOf(status));
        Analytics.logEvent("Add-Ons installs", attrsMap);
        showErrorToast(status);
        Context context = AvatarsApplication.getInstance().getApplicationContext();
        Bundle data = new Bundle();
        // Code 4 carries the HTTP status or -1 in INTERNAL_CODE_DATA and the error text in
        // INTERNAL_CODE_EXTRA.
        data.putInt("INTERNAL_CODE_KEY", 4);
        data.putInt("INTERNAL_CODE_PACK_ID", packId);
        data.putInt("INTERNAL_CODE_DATA", status);
        data.putString("INTERNAL_CODE_EXTRA", message);
        Intent intent = new Intent("com.ixlevia.avatars.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE");
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    @Override
    public void onSuccess(int packId) {
        // The task has already marked this package installed and stored it; here it is read back
        // and stored again before activation. getPackage must return a package for this id, or the
        // calls below throw.
        final PackageInfo packageInfo = PackageRepository.getInstance().getPackage(packId);
        PackageRepository.storeFullPackage(packageInfo);
        if (packageInfo.isInstalled()) {
            applyInstalledPack(packId);

            Map<String, String> attrsMap = Collections.singletonMap("result", "installed");
            Analytics.logEvent("Add-Ons installs", attrsMap);
        }

        Context context = AvatarsApplication.getInstance().getApplicationContext();
        Bundle data = new Bundle();

        // The theme refresh and the code 3 broadcast happen even when the package is not flagged
        // as installed.
        ThemesStore.getInstance().refreshTheme(packId);

        data.putInt("INTERNAL_CODE_KEY", 3);
        data.putInt("INTERNAL_CODE_PACK_ID", packId);
        Intent intent = new Intent("com.ixlevia.avatars.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE");
        intent.putExtras(data);
        context.sendBroadcast(intent);
    }

    public boolean isDownloading(int packId) {
        return downloader.isDownloading(packId);
    }

    /**
     * Submits first and then logs. A repeat request for a pack already in flight is dropped by the
     * downloader but still logs a "started" event, and the package must exist or getSku throws.
     */
    public void startDownload(int packId) {
        downloader.download(packId);
        final PackageInfo packageInfo = PackageRepository.getInstance().getPackage(packId);

        Map<String, String> attrsMap = new HashMap<>();
        attrsMap.put("result", "started");
        attrsMap.put("sku", packageInfo.getSku());
        Analytics.logEvent("Add-Ons installs", attrsMap);
    }
}
