/*
 * Robolectric tests of the SharedPreferences-backed UserInfoCache and of BackupManagerImpl, using
 * the application context, a Tellano folder on external storage and the app's shared_prefs folder.
 * One test seeds a plain password and checks that init stores its MD5 only once and that values
 * survive new instances. The others check that a backup copy needs the write-external-storage
 * permission, and that a restore copies the backup into storage and sets the saved flag.
 */
package com.tellano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.tellano.engine.TellanoRunConfig;
import com.tellano.engine.manager.UserInfoCache;
import com.tellano.engine.manager.impl.BackupManagerImpl;
import com.tellano.engine.manager.impl.SharedPreferencesUserInfoCache;
import com.tellano.manager.BackupManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TellanoTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final File tellano = new File(Environment.getExternalStorageDirectory(), "Tellano");
    /**
     * Folder where Android keeps preference XML files; the backup test copies SEVENGA_USERINFO.xml
     * from here.
     */
    private final File prefs = new File(context.getDataDir(), "shared_prefs");

    private UserInfoCache newCache() {
        // A new instance on each call, so values that persist must have gone through the
        // preferences rather than the object.
        UserInfoCache cache = new SharedPreferencesUserInfoCache();
        cache.init(new TellanoRunConfig(context));
        return cache;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void initHashesStoredPasswordOnceAndValuesLastAcrossInstances() {
        // commit writes synchronously, so the value is in place before the first cache reads it.
        context.getSharedPreferences("SEVENGA_USERINFO", Context.MODE_PRIVATE).edit()
                .putString("SEVENGA_PASSWORD_", "secret").commit();
        // Expected value: the MD5 hex of the seeded password.
        String md5 = "5ebe2294ecd0e0f08eab7690d2a6ee69";
        assertEquals(md5, newCache().getPassword());
        newCache().saveUsername("player");
        // A third init reads the already hashed value; hashing it again would change it and fail
        // the assertion.
        UserInfoCache again = newCache();
        assertEquals(md5, again.getPassword());
        assertEquals("player", again.getUsername());
        again.release();
    }

    @Test
    public void backupCopiesOnlyWithWritePermission() throws Exception {
        newCache().saveUsername("player");
        File local = new File(prefs, "SEVENGA_USERINFO.xml");
        tellano.mkdirs();
        BackupManager backup = new BackupManagerImpl();
        backup.onBackup(context, local, tellano, "backup.xml");
        // Without the permission the copy is skipped: no file appears and no exception is thrown.
        assertFalse(new File(tellano, "backup.xml").exists());

        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backup.onBackup(context, local, tellano, "backup.xml");
        // Once the permission is granted, the backup matches the preferences file byte for byte.
        assertEquals(read(local), read(new File(tellano, "backup.xml")));
    }

    @Test
    public void restoreBringsBackupIntoStorageAndMarksSaved() throws Exception {
        tellano.mkdirs();
        // A minimal, empty preferences XML serves as the backup content.
        Files.write(new File(tellano, "backup.xml").toPath(), "<map />".getBytes(StandardCharsets.UTF_8));
        File local = new File(context.getFilesDir(), "backup");
        local.mkdirs();
        File storage = new File(context.getFilesDir(), "restored");
        UserInfoCache cache = newCache();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test never creates the storage folder, so onRestore must create it before writing
        // the file.
        new BackupManagerImpl().onRestore(context, cache, local, storage, "SEVENGA_USERINFO.xml");
        assertEquals("<map />", read(new File(storage, "SEVENGA_USERINFO.xml")));
        // The restore also marks the cache as saved.
        assertTrue(cache.checkSaved());
    }
}
