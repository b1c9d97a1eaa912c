/*
 * Stores the signed-in user's account details, tokens and a set of UI flags in one private
 * SharedPreferences file. Each value is read with a default of an empty string, zero or false,
 * except the Google-support flag, which defaults to true. init must run first to open the file and
 * run a one-time migration, and release drops the handle, after which every accessor throws
 * NullPointerException. Each save opens an editor and commits synchronously, so the values are on
 * disk when the call returns.
 */
package com.tellano.engine.manager.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.ptcommon.utils.PTMD5Util;
import com.tellano.engine.TellanoRunConfig;
import com.tellano.engine.manager.UserInfoCache;

/**
 * 基于SharedPreferences实现的存储
 */
public final class SharedPreferencesUserInfoCache implements UserInfoCache {

    /**
     * Name of the preferences file; every key below lives in it.
     */
    private static final String SP_KEY = "SEVENGA_USERINFO";
    private static final String USERNAME_KEY = "SEVENGA_USERNAME_";
    private static final String PASSWORD_KEY = "SEVENGA_PASSWORD_";
    private static final String USERID_KEY = "SEVENGA_USER_ID";
    private static final String DISPLAYNAME_KEY = "SEVENGA_DISPLAY_NAME";
    private static final String LOGIN_TOKEN_KEY = "SEVENGA_LOGIN_TOKEN";
    private static final String LOGIN_FREQUENCY_KEY = "SEVENGA_LOGIN_FREQUENCY_KEY";
    private static final String LAST_TIME_LOGIN_KEY = "LAST_TIME_LOGIN_KEY";
    private static final String IS_SAVED_KEY = "SEVENGA_SAVED";
    private static final String TOURIST_USERID_KEY = "SEVENGA_TOURIST_USERID_KEY";
    private static final String TOURIST_LOGIN_TOKEN_KEY = "SEVENGA_TOURIST_LOGIN_TOKEN_KEY";
    private static final String USERTYPE_KEY = "SEVENGA_USERTYPE";
    private static final String GET_GIFT = "GET_GIFT";//领取过新号礼包 true
    private static final String LASTSTAGE = "LAST_STAGE";//断线前的关卡

    private static final String FIRST_LOGIN = "FIRST_LOGIN";//mark 第一次登陆 true
    private static final String CLICKNONELOGIN = "CLICKNONELOGIN";//mark 游客登录 true
    private static final String ISSUPORT_GOOGLE = "ISSUPORT_GOOGLE";
    /**
     * Marker key whose presence means the migration in checkIsEncrypted has already run.
     */
    private static final String ISENCRYPT = "ISENCRYPT";
    private static final String SEVENGA_EMAIL = "SEVENGA_EMAIL";

    private static final int CONTEXT_MODE = Context.MODE_PRIVATE;

    /**
     * Reflects whether the marker was present at init, before the migration writes it, so it is
     * false on the run that migrates and true on later runs. Being static, it is shared by all
     * instances.
     */
    public static boolean isEncrypt = false;
    private SharedPreferences sp;

    @Override

    public void init(TellanoRunConfig config) {
        // Must come before the check below, because checkIsEncrypted reads sp.
        sp = config.getContext().getSharedPreferences(SP_KEY, CONTEXT_MODE);
        checkIsEncrypted();
    }

    /**
     * One-time migration: when the marker is absent, the stored password is replaced by
     * PTMD5Util.md5 of itself and the marker is written, so a later init leaves the password as it
     * is. The other present keys are written back with the values they already hold.
     */
    private void checkIsEncrypted() {
        isEncrypt = sp.contains(ISENCRYPT);
        if (!isEncrypt) {
            SharedPreferences.Editor editor = sp.edit();
            if (sp.contains(USERNAME_KEY)) {
                editor.putString(USERNAME_KEY, sp.getString(USERNAME_KEY, ""));
            }
            if (sp.contains(PASSWORD_KEY)) {
                String psw = sp.getString(PASSWORD_KEY, "");
                // An empty password is left untouched rather than hashed.
                if (!TextUtils.isEmpty(psw)) {
                    editor.putString(PASSWORD_KEY, PTMD5Util.md5(psw));
                }
            }
            if (sp.contains(USERID_KEY)) {
                editor.putString(USERID_KEY, sp.getString(USERID_KEY, ""));
            }
            if (sp.contains(DISPLAYNAME_KEY)) {
                editor.putString(DISPLAYNAME_KEY, sp.getString(DISPLAYNAME_KEY, ""));
            }
            if (sp.contains(LOGIN_TOKEN_KEY)) {
                editor.putString(LOGIN_TOKEN_KEY, sp.getString(LOGIN_TOKEN_KEY, ""));
            }
            if (sp.contains(TOURIST_USERID_KEY)) {
                editor.putString(TOURIST_USERID_KEY, sp.getString(TOURIST_USERID_KEY, ""));
            }
            if (sp.contains(TOURIST_LOGIN_TOKEN_KEY)) {
                editor.putString(TOURIST_LOGIN_TOKEN_KEY, sp.getString(TOURIST_LOGIN_TOKEN_KEY, ""));
            }
            if (sp.contains(LAST_TIME_LOGIN_KEY)) {
                editor.putString(LAST_TIME_LOGIN_KEY, sp.getString(LAST_TIME_LOGIN_KEY, ""));
            }
            if (sp.contains(USERTYPE_KEY)) {
                editor.putString(USERTYPE_KEY, sp.getString(USERTYPE_KEY, ""));
            }
            if (sp.contains(LASTSTAGE)) {
                editor.putString(LASTSTAGE, sp.getString(LASTSTAGE, ""));
            }

            if (sp.contains(SEVENGA_EMAIL)) {
                editor.putString(SEVENGA_EMAIL, sp.getString(SEVENGA_EMAIL, ""));
            }
            editor.putBoolean(ISENCRYPT, true);
            // The marker and the rewritten values go in the same commit, so the hash is applied at
            // most once as long as the commit succeeds.
            editor.commit();

        }
    }

    @Override

    public void release() {
        // After this, every method here dereferences null; call init again before reuse.
        sp = null;
    }

    @Override

    public String getUsername() {
        return sp.getString(USERNAME_KEY, "");
    }

    @Override

    public void saveUsername(String username) {
        Editor editor = sp.edit();
        editor.putString(USERNAME_KEY, username);
        editor.commit();
    }


    @Override
    public void saveEmail(String email) {
        Editor editor = sp.edit();
        editor.putString(SEVENGA_EMAIL, email);
        editor.commit();
    }

    @Override
    public String getEmail() {

        return sp.getString(SEVENGA_EMAIL, "");
    }


    @Override
    public String getPassword() {
        return sp.getString(PASSWORD_KEY, "");
    }

    @Override

    public void savePassword(String password) {
        // Stored as given, because only the migration hashes a password; whatever the caller
        // passes is what getPassword returns.
        Editor editor = sp.edit();
        editor.putString(PASSWORD_KEY, password);
        editor.commit();
    }

    @Override

    public String getUserId() {
        return sp.getString(USERID_KEY, "");
    }

    @Override

    public String getDisplayName() {
        return sp.getString(DISPLAYNAME_KEY, "");
    }

    @Override

    public String getLoginToken() {
        return sp.getString(LOGIN_TOKEN_KEY, "");
    }

    @Override

    public void saveLoginInfo(String userId, String displayName,
                              String loginToken) {
        // All three values are committed together in one write.
        Editor editor = sp.edit();
        editor.putString(USERID_KEY, userId);
        editor.putString(DISPLAYNAME_KEY, displayName);
        editor.putString(LOGIN_TOKEN_KEY, loginToken);
        editor.commit();
    }

    @Override

    public int getLoginFrequency() {
        return sp.getInt(LOGIN_FREQUENCY_KEY, 0);
    }

    @Override

    public void saveLoginFrequency() {
        // Read, increment, write: e.g. a stored 4 becomes 5, and a missing key counts as 0 and
        // becomes 1.
        int lf = getLoginFrequency();
        Editor editor = sp.edit();
        editor.putInt(LOGIN_FREQUENCY_KEY, ++lf);
        editor.commit();
    }

    @Override

    public String getLastTimeLogin() {
        return sp.getString(LAST_TIME_LOGIN_KEY, "");
    }

    @Override

    public void saveLastTimeLogin(String lastTimeLogin) {
        Editor editor = sp.edit();
        editor.putString(LAST_TIME_LOGIN_KEY, lastTimeLogin);
        editor.commit();
    }

    @Override

    public boolean checkSaved() {
        return sp.getBoolean(IS_SAVED_KEY, false);
    }

    @Override

    public void updateSaved(boolean isSaved) {
        // Skips the write when the stored flag already equals the requested value. A missing key
        // counts as false, so updateSaved(false) on a fresh file writes nothing.
        if (isSaved != sp.getBoolean(IS_SAVED_KEY, false)) {
            Editor editor = sp.edit();
            editor.putBoolean(IS_SAVED_KEY, isSaved);
            editor.commit();
        }
    }

    @Override
    public void saveTouristUpgade(String touristUserId, String touristToken) {
        // The tourist id and token are kept apart from the regular login keys, so saving them
        // leaves getUserId and getLoginToken unchanged.
        Editor editor = sp.edit();
        editor.putString(TOURIST_USERID_KEY, touristUserId);
        editor.putString(TOURIST_LOGIN_TOKEN_KEY, touristToken);
        editor.commit();
    }

    @Override
    public String getTouristUserId() {
        return sp.getString(TOURIST_USERID_KEY, "");
    }

    @Override
    public String getTouristLoginToken() {
        return sp.getString(TOURIST_LOGIN_TOKEN_KEY, "");
    }

    @Override
    public void saveUsertype(String usertype) {
        Editor editor = sp.edit();
        editor.putString(USERTYPE_KEY, usertype);
        editor.commit();
    }

    @Override

    public String getUsertype() {
        return sp.getString(USERTYPE_KEY, "");
    }

    @Override
    public void saveClickNoneLogin(Boolean isNone) {
        Editor editor = sp.edit();
        // A null Boolean here fails on unboxing, since putBoolean takes a primitive.
        editor.putBoolean(CLICKNONELOGIN, isNone);
        editor.commit();
    }

    @Override
    public Boolean getClickNoneLogin() {
        return sp.getBoolean(CLICKNONELOGIN, false);
    }

    @Override
    public void saveLastStage(String stage) {
        Editor editor = sp.edit();
        editor.putString(LASTSTAGE, stage);
        editor.commit();
    }

    @Override
    public String getLastStage() {
        return sp.getString(LASTSTAGE, "");
    }


    @Override

    public Boolean getIsSuportGoogle() {
        // Defaults to true, unlike the other flags, so Google support is assumed until
        // saveIsSuportGoogle(false) is stored.
        return sp.getBoolean(ISSUPORT_GOOGLE, true);
    }

    @Override

    public void saveIsSuportGoogle(Boolean isSuport) {
        Editor editor = sp.edit();
        editor.putBoolean(ISSUPORT_GOOGLE, isSuport);
        editor.commit();
    }

    @Override


    public void saveClickGetGift(Boolean getGift) {
        Editor editor = sp.edit();
        editor.putBoolean(GET_GIFT, getGift);
        editor.commit();
    }

    @Override

    public Boolean getClickGetGift() {
        return sp.getBoolean(GET_GIFT, false);
    }

    @Override
    public void saveMark(Boolean isFirst) {
        Editor editor = sp.edit();
        editor.putBoolean(FIRST_LOGIN, isFirst);
        editor.commit();
    }

    @Override
    public Boolean getMark() {
        // Returns false when saveMark has never been called.
        return sp.getBoolean(FIRST_LOGIN, false);
    }
}
