/*
 * Holds the logged-in user's session and persists it through CryptoSupport secure strings under
 * fixed keys. saveSession writes the fields and load reads them back; any missing value becomes
 * "". userId and displayName are not stored; they are recomputed from the saved fields on every
 * save and load. clear empties most fields and then saves, so the stored session is emptied as
 * well.
 */
package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.network.CryptoSupport;

import java.util.List;

public class UserSession {
    /**
     * Raw list that is neither saved by saveSession nor set by load.
     */
    public List items;
    public String email;
    public String loginToken;
    public LOGIN_TYPE loginType;
    public String userName;
    public String firstName;
    public String lastName;
    public String appData;
    public String clientId;
    /** The user's id on the server (the client id); set by saveSession and load. */
    public String userId;
    /** First and last name, or the user name when they are empty; set by saveSession and load. */
    public String displayName;

    public enum LOGIN_TYPE {
        APP, FACEBOOK, TWITTER,
    }
    
    /**
     * Derived fields are refreshed first, so they match what gets stored. loginType must not be
     * null, since its toString is called.
     */
    public final void saveSession()
    {
        updateDerivedFields();
        CryptoSupport.saveSecureString("kLoginEmailKey", email);
        CryptoSupport.saveSecureString("kLoginTokenKey", loginToken);
        CryptoSupport.saveSecureString("kClientIDKey", clientId);
        CryptoSupport.saveSecureString("kLoginUserNameKey", userName);
        CryptoSupport.saveSecureString("kLoginFirstNameKey", firstName);
        CryptoSupport.saveSecureString("kLoginLastNameKey", lastName);
        CryptoSupport.saveSecureString("kLoginAppDataKey", appData);
        CryptoSupport.saveSecureString("LoginType", loginType.toString());
    }

    /**
     * email and loginType are kept and saved again along with the emptied fields.
     */
    public final void clear() { 
		userName = "";
		firstName = "";
		lastName = "";
		appData = "";
		clientId = "";
		loginToken = "";

        saveSession();
    }

    public final void save()
    {
        saveSession();
    }

    public final String getId()
    {
        return clientId;
    }

    private void updateDerivedFields()
    {
        // A null or empty clientId gives a null userId. Example: clientId "" sets userId to null.
        userId = clientId == null || clientId.isEmpty() ? null : clientId;
        // Example: firstName "Ann" with a null lastName gives "Ann". If both are empty, the
        // trimmed result is empty and userName is used.
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        displayName = name.isEmpty() ? userName : name;
    }

    /**
     * The session kept by saveSession, with empty fields when none was saved.
     */
    public static UserSession load()
    {
        UserSession session = new UserSession();
        session.email = valueOf(CryptoSupport.getSecureString("kLoginEmailKey"));
        session.loginToken = valueOf(CryptoSupport.getSecureString("kLoginTokenKey"));
        session.clientId = valueOf(CryptoSupport.getSecureString("kClientIDKey"));
        session.userName = valueOf(CryptoSupport.getSecureString("kLoginUserNameKey"));
        session.firstName = valueOf(CryptoSupport.getSecureString("kLoginFirstNameKey"));
        session.lastName = valueOf(CryptoSupport.getSecureString("kLoginLastNameKey"));
        session.appData = valueOf(CryptoSupport.getSecureString("kLoginAppDataKey"));
        // APP remains the value when no login type was stored or the stored text matches no
        // constant.
        session.loginType = LOGIN_TYPE.APP;
        String loginType = CryptoSupport.getSecureString("LoginType");
        // Matches the toString form that saveSession stored.
        for (LOGIN_TYPE type : LOGIN_TYPE.values())
        {
            if (type.toString().equals(loginType))
                session.loginType = type;
        }
        session.updateDerivedFields();
        return session;
    }

    /**
     * Converts a missing stored value to an empty string.
     */
    private static String valueOf(String value)
    {
        return value == null ? "" : value;
    }
}
