/*
 * Holds one int login mode, quick login (0, the default) or password login (1). The
 * SOURCE-retained LoginStatusDef lets lint check ints against these two constants.
 */
package com.lanleza.tender.Controller.Login;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoginStatus {

    public static final int LOGIN_STATUS_QUICK_LOGIN = 0;

    public static final int LOGIN_STATUS_PASSWOED_LOGIN = 1;


    @IntDef({
            LOGIN_STATUS_QUICK_LOGIN,
            LOGIN_STATUS_PASSWOED_LOGIN
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoginStatusDef {}


    int loginStatus = LOGIN_STATUS_QUICK_LOGIN;


    public int getLoginStatus() {
        return loginStatus;
    }

    /**
     * Takes a plain unannotated int, so any value is stored unchecked.
     */
    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }

}
