/*
 * Gives an EventNotifier fixed to LoginManagerHelper.LoginEventSync events, with nothing added.
 */
package com.jalrafen.audiobible.login;

import com.jalrafen.audiobible.util.EventNotifier;

public final class LoginStatusNotifier extends EventNotifier<LoginManagerHelper.LoginEventSync> {}
