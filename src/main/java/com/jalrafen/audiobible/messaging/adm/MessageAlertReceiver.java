package com.jalrafen.audiobible.messaging.adm;

import com.amazon.device.messaging.ADMMessageReceiver;

/**
 * Routes incoming ADM intents to ADMLegacyMessageHandler.
 */
public class MessageAlertReceiver extends ADMMessageReceiver {

	public MessageAlertReceiver() {

		// Set the handler class that will process the incoming message intents.
		super(ADMLegacyMessageHandler.class);
	}

}
