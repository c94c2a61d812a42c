/*
 * Serializable data holder of five public user-related strings, with no behaviour.
 */
package com.ralrelor.core;

import java.io.Serializable;

public class UserInfo implements Serializable {

    public String sid;
    public String systemUserId;
    public String account;
    public String name;
    public String photoUrl;
}
