/*
 * Keeps a user name and password in two fields of an Application subclass; setUser pairs with
 * getUser_2 and setUserPassWord with getUserPassWord, and nothing is stored to disk.
 */
package com.lordenex.taxi;

import android.app.Application;

public class UserInfo extends Application {
    private String UserName = "";
    private String UserPWD ="";

    public void setUser(String accountsNO) {
        this.UserName = accountsNO;
    }
    public String getUser_2() {
        return UserName;
    }
    public void setUserPassWord(String passWord) {
        this.UserPWD = passWord;
    }
    public String getUserPassWord() {
        return UserPWD;
    }
}
