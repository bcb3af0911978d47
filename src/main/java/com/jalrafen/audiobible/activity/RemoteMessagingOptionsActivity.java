/*
 * Lists remote-notification topics, each row with a switch that reflects whether the topic has a
 * subscription. onCreate registers a MessagingEvents listener with the messaging manager and gives
 * the adapter a copy of the manager's current topics; without a manager the activity finishes.
 * Subscription, unsubscription and topic-update callbacks log the event and call refreshTopics,
 * which posts a runnable to the main looper. onDestroy unregisters the listener.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.databinding.MessageTopicRowBinding;
import com.jalrafen.audiobible.databinding.RemoteMessagingOptionsBinding;
import com.jalrafen.audiobible.messaging.MessageTopics;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.messaging.MessagingManagerHelper;
import com.jalrafen.audiobible.util.InsetsHelper;

import java.util.ArrayList;

import org.dortefen.lcmbible.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.SectionCheckedListener;
import unnamed.FragmentRunnable;

public class RemoteMessagingOptionsActivity extends BaseActivity {

    public Logger logger;
    public RemoteMessagingOptionsBinding binding;
    public MessagingOptionsAdapter adapter;
    public final MessagingEvents messagingEvents = new MessagingEvents();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class already finished during its onCreate, layout and registration are
        // skipped.
        if (isFinishing()) {
            return;
        }

        binding = RemoteMessagingOptionsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        InsetsHelper.applyPaddingInsets(binding.toolbar, true, false);
        InsetsHelper.applyPaddingInsets(binding.messageTopicsRecyclerView, false, true);
        InsetsHelper.setLightStatusBarIcons(getWindow(), getColor(R.color.app_bar_color));

        screenName = "Remote Notification Topics";

        setHomeUpEnabled(true);
        setTitle(getString(R.string.notifications_title));

        RecyclerView recyclerView = binding.messageTopicsRecyclerView;

        // Without a manager, adapter stays null, and refreshTopics checks for that before posting
        // anything.
        if (MessagingManager.getInstance() != null) {
            MessagingManager.getInstance().addSync(messagingEvents);
            MessagingManagerHelper messagingManagerHelper = MessagingManager.getInstance();
            // The adapter gets a shallow copy of the topic list, so the Topic objects are shared
            // with the manager while the list itself is separate.
            adapter = new MessagingOptionsAdapter(new ArrayList<>(messagingManagerHelper.topics.topics));
            binding.messageTopicsRecyclerView.setAdapter(adapter);
        } else {
            finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the null check in onCreate, so the listener is removed only from an existing
        // manager.
        if (MessagingManager.getInstance() != null) {
            MessagingManager.getInstance().removeSync(messagingEvents);
        }
    }

    public void refreshTopics() {
        // The runnable is posted to the main looper, so it runs on the UI thread whichever thread
        // delivered the callback.
        if (adapter != null) {
            new Handler(Looper.getMainLooper()).post(new FragmentRunnable(this, (byte) 2));
        }
    }

    public static class MessagingOptionsAdapter extends RecyclerView.Adapter<MessagingOptionsAdapter.ViewHolder> {

        public final ArrayList<MessageTopics.Topic> topics;
        public MessagingOptionsAdapter(ArrayList<MessageTopics.Topic> topics) {
            this.topics = topics;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Use ViewBinding to get a reference to the views within the layout
            MessageTopicRowBinding binding = MessageTopicRowBinding.inflate(
                    LayoutInflater.from(parent.getContext()),
                    parent,
                    false
            );
            return new ViewHolder(binding);
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            MessageTopics.Topic currentTopic = topics.get(position);

            // A null entry returns early and leaves the row's views untouched.
            if (currentTopic == null) {
                return;
            }

            // The title falls back to the name, then to the ARN. For example, an empty title with
            // the name "Daily" shows "Daily".
            String localTitle = currentTopic.getTitle();
            if (localTitle == null || localTitle.isEmpty()) {
                localTitle = currentTopic.getName();
                if (localTitle == null || localTitle.isEmpty() ) {
                    localTitle = currentTopic.getArn();
                }
            }

            holder.binding.optiontitle.setText(localTitle);
            holder.binding.optionDescription.setText(currentTopic.getDescription());

            String currentLanguage = currentTopic.getLanguageName();
            // A missing language hides its view with GONE, so the row reserves no space for it.
            if ( currentLanguage != null && !currentLanguage.isEmpty() ) {
                holder.binding.topicLanguageTextView.setVisibility(View.VISIBLE);
                holder.binding.topicLanguageTextView.setText(currentTopic.getLanguageName());
            } else {
                holder.binding.topicLanguageTextView.setVisibility(View.GONE);
            }

            // Clear listener to prevent updating while binding
            holder.binding.optionSwitch.setOnCheckedChangeListener(null);
            // The switch is on exactly when the topic has a non-empty subscription ARN.
            String subscriptionArn = currentTopic.getSubscriptionArn();
            holder.binding.optionSwitch.setChecked(subscriptionArn != null && !subscriptionArn.isEmpty());
            // A new listener is made on every bind, tied to this row's current topic, so a
            // recycled row never acts on the topic it showed before.
            holder.binding.optionSwitch.setOnCheckedChangeListener(new SectionCheckedListener(currentTopic, (byte) 2));
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final MessageTopicRowBinding binding;

            public ViewHolder(MessageTopicRowBinding binding) {
                super(binding.getRoot());

                this.binding = binding;
            }
        }
    }

    /**
     * This is an inner class, so it can reach the activity's logger and refreshTopics. All three
     * callbacks follow the same log-then-refresh path.
     */
    public class MessagingEvents extends MessagingManagerHelper.MessagingManagerEventSync {

        @Override
        public void onTopicSubscribed(String topicArn) {
            // The logger is created lazily, keyed on the activity's runtime class, and shared by
            // all three callbacks.
            if (logger == null) logger = LoggerFactory.getLogger(RemoteMessagingOptionsActivity.this.getClass());
            logger.info("Notified of topic subscription: " + topicArn);
            refreshTopics();
        }

        @Override
        public void onTopicUnsubscribed(String topicArn) {
            if (logger == null) logger = LoggerFactory.getLogger(RemoteMessagingOptionsActivity.this.getClass());
            logger.info("Notified of topic unsubscribe " + topicArn);
            refreshTopics();
        }

        @Override
        public void onTopicsUpdated() {
            if (logger == null) logger = LoggerFactory.getLogger(RemoteMessagingOptionsActivity.this.getClass());
            logger.info("Notified of updated topics");
            refreshTopics();
        }
    }
}
