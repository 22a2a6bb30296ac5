/*
 * Carries a code and password set once in the constructor; with no getters, the fields can only be
 * read through reflection.
 */
package com.syrodor.cloud.accessToken;

public class AccessTokenParam {

    private String code;
    private String password;

    public AccessTokenParam(String code, String password) {
        this.code = code;
        this.password = password;
    }
}
