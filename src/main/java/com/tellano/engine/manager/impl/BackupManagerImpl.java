/*
 * Copies a database or settings file between the app's local directory and a storage directory,
 * and skips the work when the write-storage permission is denied. onBackup pushes the local file
 * out. onRestore first pulls a backup from the external Tellano folder into the local directory if
 * none is there, then copies it to the storage directory and records success through
 * UserInfoCache.updateSaved.
 */
package com.tellano.engine.manager.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.tellano.engine.manager.UserInfoCache;
import com.tellano.manager.BackupManager;
import com.tellano.utils.FileHelper;

import java.io.File;

public class BackupManagerImpl implements BackupManager {

    /**
     * Any result other than PERMISSION_DENIED counts as granted, so this returns true only when
     * WRITE_EXTERNAL_STORAGE is held.
     */
    private static boolean checkerPermission(Context mContext) {
        int permissionType = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionType != PackageManager.PERMISSION_DENIED) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackup(Context mContext, File dblocal, File dbstorage, String dbname) {
        // Without permission the backup is dropped silently, and copy failures are only logged, so
        // callers get no signal in either case.
        if (!checkerPermission(mContext)) {
            return;
        }

        File newFile = new File(dbstorage, dbname);
        try {
            FileHelper.copyFile(dblocal, newFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestore(Context mContext, UserInfoCache userInfoCache, File dblocal, File dbstorage, String dbname) {
        // Returns early only when the permission is missing and a restore has already been
        // recorded; a missing permission with no saved flag still attempts the restore.
        if (!checkerPermission(mContext)) {
            if (userInfoCache.checkSaved()) {
                return;
            }
        }
        String name = "";
        // Maps the two known names to their backup file names, e.g. pt_example.db becomes
        // backup.db and SEVENGA_USERINFO.xml becomes backup.xml.
        if ("pt_example.db".equals(dbname)) {
            name = "backup.db";
        } else if ("SEVENGA_USERINFO.xml".equals(dbname)) {
            name = "backup.xml";
        }
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Tellano";
        File storage = new File(path, name);
        if (storage.exists()) {
            File local = new File(dblocal, name);
            // An existing local copy is never overwritten by the external backup.
            if (!local.exists()) {
                try {
                    FileHelper.copyFile(storage, local);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (dblocal.exists()) {
            try {
                FileHelper.createDirectory(dbstorage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            File newFile = new File(dbstorage, dbname);
            try {
                FileHelper.copyFile(new File(dblocal, name), newFile);
                // The saved flag is set only when the copy completes without an exception.
                userInfoCache.updateSaved(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
