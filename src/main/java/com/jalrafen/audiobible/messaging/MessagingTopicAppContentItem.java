/*
 * Content item for messaging topic lists, registered with AppContentFactory under its MIME-style
 * type in the helper's static block.
 */
package com.jalrafen.audiobible.messaging;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * Messaging topic content item
 */
public class MessagingTopicAppContentItem extends AppContentItem
{
    public static final String MESSAGING_TOPICS_CONTENT_TYPE = "application/fs.messaging.topic";

    public MessagingTopicAppContentItem() {
        super();
    }

    @Override
    public String getType() {
        return MESSAGING_TOPICS_CONTENT_TYPE;
    }

    /**
     * JSON parsing is done by AppContentItem, which can reject the input with
     * InvalidAppContentItemException.
     */
    public MessagingTopicAppContentItem(JSONObject json) throws InvalidAppContentItemException {
        super(json);
    }
}
