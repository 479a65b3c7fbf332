package com.xd.sdklib.helper;

/**
 * The logged-in user. Sign-in hands it in with {@link #setUser}; null means nobody is logged in.
 */
public class XDUser {
    private static volatile XDUser user;

    private final String token;
    private final boolean guest;

    public XDUser(String token, boolean guest) {
        this.token = token;
        this.guest = guest;
    }

    public static XDUser getUser() {
        return user;
    }

    public static void setUser(XDUser loggedIn) {
        user = loggedIn;
    }

    public boolean isGuester() {
        return guest;
    }

    public String getToken() {
        return token;
    }
}
