/*
 * Contract for copying a local data file to a storage directory and restoring it from there.
 */
package com.tellano.manager;

import android.content.Context;

import com.tellano.engine.manager.UserInfoCache;

import java.io.File;

public interface BackupManager {

    public void onBackup(Context mContext, File dblocal, File dbstorage, String dbname);

    public void onRestore(Context mContext, UserInfoCache userInfoCache, File dblocal, File dbstorage, String dbname);
}
