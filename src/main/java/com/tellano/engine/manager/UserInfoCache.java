/*
 * Contract for a store of the player's account data: credentials, login info, tourist ids, login
 * count and time, and several flags. init must be given a run config before any other call, and
 * release ends use. In the tests, the SharedPreferences implementation keeps values across
 * instances and returns a stored plain password as its MD5 hex.
 */
package com.tellano.engine.manager;

import com.tellano.engine.TellanoRunConfig;

public interface UserInfoCache {

    void init(TellanoRunConfig config);

    void release();

    String getUsername();

    void saveUsername(String username);

    void saveEmail(String email);

    String getEmail();

    String getPassword();

    void savePassword(String password);

    String getUserId();

    String getDisplayName();

    String getLoginToken();

    void saveLoginInfo(String userId, String displayName, String loginToken);

    int getLoginFrequency();

    /**
     * Takes no argument, so the implementation works out the new count itself.
     */
    void saveLoginFrequency();

    String getLastTimeLogin();

    void saveLastTimeLogin(String lastTimeLogin);

    /**
     * Reports the flag that updateSaved sets; after a restore in the tests it reads true.
     */
    boolean checkSaved();

    void updateSaved(boolean isSaved);

    void saveTouristUpgade(String touristUserId, String touristToken);

    String getTouristUserId();

    String getTouristLoginToken();

    void saveUsertype(String usertype);

    String getUsertype();

    void saveClickNoneLogin(Boolean isNone);

    Boolean getClickNoneLogin();

    void saveLastStage(String stage);

    String getLastStage();

    Boolean getIsSuportGoogle();

    void saveIsSuportGoogle(Boolean isSuport);

    void saveClickGetGift(Boolean getGift);

    Boolean getClickGetGift();

    void saveMark(Boolean isFirst);

    Boolean getMark();
}
