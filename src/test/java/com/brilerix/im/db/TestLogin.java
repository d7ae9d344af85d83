package com.brilerix.im.db;

import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.network.ProcessNavigator;

/**
 * Puts the app in the state a finished login leaves: a current navigator for the domain and an
 * active LoginInfo row in loginInfo.db. LoginInfo itself is not set.
 */
public class TestLogin {
    public static final String DOMAIN = "company.example";

    public static LoginInfo saveLogin(long userId) {
        TiNavigatorModel navigator = new TiNavigatorModel();
        navigator.URL_DOMAIN = DOMAIN;
        navigator.IMHOST = "127.0.0.1:9";
        navigator.URL_PREFIX_FILE = "http://127.0.0.1:9/";
        navigator.URL_PREFIX_SYSTEM = "http://127.0.0.1:9/sys/";
        navigator.EXPIRE = 3600;
        navigator.expireTime = System.currentTimeMillis() + 3600_000L;
        TiNavigatorDb.insertNavigator(navigator, true);
        ProcessNavigator.readNavigator();

        LoginInfo info = new LoginInfo();
        info.userId = userId;
        info.userInfo = new TiContactInfo();
        info.userInfo.userId = userId;
        info.userInfo.contactName = "User " + userId;
        info.token = new byte[16];
        info.token[0] = (byte) userId;
        TiLoginInfoDb.saveInstance(BrilerixApplication.getInstance(), info);
        return info;
    }
}
