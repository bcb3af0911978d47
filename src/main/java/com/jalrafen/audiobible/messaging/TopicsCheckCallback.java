/*
 * Handles the result of a check for messaging topic lists on the server. For each listed content
 * item whose version differs from the local list, or for any item when forced, it downloads the
 * file through LoginManager. A downloaded file that parses is copied over the local "topics" file
 * and becomes the owner's current list. Listeners are then notified with an event carrying code
 * 22. The owner's topicsUpdating flag is cleared whether the check fails or succeeds.
 */
package com.jalrafen.audiobible.messaging;

import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import unnamed.EulaResultCallback;

class TopicsCheckCallback implements ManagerHelper.CallbackWithResult<List<MessagingTopicAppContentItem>> {
    private final boolean forceUpdate;

    /**
     * Helper whose topic list, logger, notifier and update flag this callback reads and replaces.
     */
    private final MessagingManagerHelper owner;

    TopicsCheckCallback(MessagingManagerHelper owner, boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        this.owner = owner;
    }

    @Override
    public void onError(int code, String message) {

        try {
            owner.getLogger().warn("Error checking new messaging topics: " + message);
        } finally {
            // Clearing the flag in finally lets a later checkForNewTopics start a new check even
            // if logging throws.
            owner.topicsUpdating = false;
        }
    }

    @Override
    public void onSuccess(List<MessagingTopicAppContentItem> result) {

        try {
            // download all the ones available if we don't have it yet
            for (MessagingTopicAppContentItem item : result) {

                String listVersion;
                // The version is read while holding the monitor of the current list object,
                // because a download callback may replace owner.topics.
                synchronized (owner.topics) {
                    listVersion = owner.topics.version;
                }

                // The comparison ignores case. Example: local "3" and server "3" are skipped with
                // an info log unless forced; local "3" and server "4" start a download.
                if (forceUpdate || !listVersion.equalsIgnoreCase(item.getVersionString())) {
                    // download the list
                    LoginManager.getInstance().downloadAppContent(item, new ManagerHelper.CallbackWithProgressAndResult<MessagingTopicAppContentItem>() {

                        @Override
                        public void onStart(Object appContent) {
                            // not applicable
                        }

                        @Override
                        public void onProgress(Object appContent, float percentComplete) {
                            // not applicable
                        }

                        @Override
                        public void onError(int code, String message) {

                            // notify of error
                            owner.getLogger().error("Error getting new message topics from server: " + message);
                        }

                        @Override
                        public void onSuccess(MessagingTopicAppContentItem content) {

                            owner.getLogger().info("Processing new message topics file.");

                            // replace the local file
                            File mediaFile = new File(content.getLocalFile());
                            if (mediaFile.exists()) {
                                try {
                                    // parse the downloaded topics file
                                    MessageTopics topics1 = new MessageTopics();
                                    // The list is replaced only when the downloaded file parses,
                                    // so a file that cannot be parsed leaves the current topics
                                    // and the local copy unchanged.
                                    if (topics1.loadTopics(mediaFile.getAbsolutePath())) {

                                        // copy to local files folder
                                        StorageManager sManager = Managers.get(StorageManager.class);
                                        String msgpath = sManager.resolvePath("messaging");
                                        new File(msgpath).mkdirs();
                                        String listPath = FileUtils.resolvePath(msgpath, "topics");

                                        try {
                                            // The local file is overwritten before the in-memory
                                            // list is replaced; if the copy throws, the old list
                                            // stays active.
                                            FileUtils.copyPath(mediaFile.getAbsolutePath(), listPath, true);

                                            // replace the current list
                                            owner.topics = topics1;

                                            owner.getLogger().info("Message topics updated.");

                                            // notify that topic list has been updated
                                            ((MessagingManagerNotifier)owner.getNotifier()).notifyEvent(new EulaResultCallback((byte) 22));

                                        } catch (Exception ex) {
                                            owner.getLogger().error("Failed to replace messaging topics file", ex);
                                        }
                                    }
                                } finally {
                                    // The downloaded file is deleted in every outcome once it has
                                    // been examined, since the parsed content has already been
                                    // copied to the messaging folder.
                                    mediaFile.delete();
                                }
                            }
                        }
                    });
                }
                else
                    owner.getLogger().info("Messaging topics are up to date: " + item.getName() + " : version " + item.getVersionString() + " : " + item.getId());
            }
        } finally {
            // Cleared when the loop over the server items ends, including when an item throws.
            owner.topicsUpdating = false;
        }
    }
}
