/*
 * Removes an installed package on a background thread and reports progress through a
 * ProgressCallback. start executes run on a new thread, so every callback arrives on that thread.
 * run resets the package in PackageRepository and unloads it from the registry that matches its
 * kind. It then reports the fixed steps 1, 3, 7 and 10 back to back, deletes the files in the
 * package's sku folder, and spreads progress from 10 to 100 across them.
 */
package com.ixlevia.avatars.utils;

import android.content.Context;

import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.FlagRegistry;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;

import java.io.File;

public class TemplateDeleter implements Runnable {

    private ProgressCallback callback;
    private Context context;

    private PackageInfo item;

    private int maxProgress = 100;
    private final int stepInit = 1;
    private final int stepDeleteRecord = 3;
    private final int stepDeleteFiles = 7;
    private final int stepFinalize = 10;


    public TemplateDeleter(Context context, PackageInfo item, ProgressCallback callback) {
        this.context = context;
        this.callback = callback;
        this.item = item;
    }

    public void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {

        try {

            callback.onStart();


            PackageRepository.getInstance().resetPackage(item);

            callback.onProgress(stepInit);


            deleteFromStore(item.getId());

            callback.onProgress(stepDeleteRecord);

            callback.onProgress(stepDeleteFiles);

            callback.onProgress(stepFinalize);

            String dirPath = item.getPackagePath() + item.getSku() + File.separator;
            File dir = new File(dirPath);
            File[] files = dir.listFiles();
            if (files != null) {
                int i = 1;
                for (File file : files) {
                    file.delete();
                    callback.onProgress(progressFor(files.length, i));
                    i++;
                }
            }
            dir.delete();

        }
        catch (Exception e) {
            e.printStackTrace();
        }


        // These steps run whether or not the steps above threw. The item is always marked
        // unselected and uninstalled with zero received bytes, stored, and reported as 100 with a
        // successful finish.
        item.setSelected(false);
        item.setInstalled(false);
        item.setReceivedBytes(0);

        PackageRepository.storeFullPackage(item);

        callback.onProgress(maxProgress);

        callback.onFinish(true);
    }

    /**
     * Maps file number currentStep of size onto 10 to 100 with integer division. With 5 files,
     * file 1 gives 90*1/5+10 = 28, and file 5 gives 100.
     */
    public int progressFor(int size, int currentStep) {
        return (maxProgress - stepFinalize) * currentStep / size + stepFinalize;
    }

    /**
     * Asset packages are unloaded from FlagRegistry and home packages from AvatarPackRegistry; any
     * other pack id is left alone.
     */
    private void deleteFromStore(int pack) {
        if (PackageRepository.isAssetPackage(pack)) {
            FlagRegistry.getInstance().unloadPack(pack);
        }
        else if (PackageRepository.isHomePackage(pack)) {
            AvatarPackRegistry.getInstance().unloadPack(pack);
        }
    }

}
