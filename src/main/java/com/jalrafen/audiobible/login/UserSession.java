package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.network.CryptoSupport;

import java.util.List;

public class UserSession {
    public List items;
    public String email;
    public String token;
    public LOGIN_TYPE loginType;
    public String userName;
    public String firstName;
    public String lastName;
    public String appData;
    public String clientId;

    public enum LOGIN_TYPE {
        APP, FACEBOOK, TWITTER,
    }
    
    /**
     * Each field is saved under its own secure-storage key. loginType must be non-null because its
     * toString() is stored.
     */
    public final void saveSession()
    {
        CryptoSupport.saveSecureString("kLoginEmailKey", email);
        CryptoSupport.saveSecureString("kLoginTokenKey", token);
        CryptoSupport.saveSecureString("kClientIDKey", clientId);
        CryptoSupport.saveSecureString("kLoginUserNameKey", userName);
        CryptoSupport.saveSecureString("kLoginFirstNameKey", firstName);
        CryptoSupport.saveSecureString("kLoginLastNameKey", lastName);
        CryptoSupport.saveSecureString("kLoginAppDataKey", appData);
        CryptoSupport.saveSecureString("LoginType", loginType.toString());
    }

    /**
     * Blanks these fields and persists them, overwriting the stored token and client ID. email and
     * loginType are kept.
     */
    public final void clear() { 
		userName = "";
		firstName = "";
		lastName = "";
		appData = "";
		clientId = "";
		token = "";

        saveSession();
    }
}
