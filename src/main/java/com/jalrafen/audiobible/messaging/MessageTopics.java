/*
 * Loads message topics from an XML file and pairs each topic with the subscription ID saved for it
 * in shared preferences. loadTopics turns every Topic element into a Topic and looks up its saved
 * subscription by ARN. It swaps the new list and the file's version into place only when at least
 * one topic was found. saveSubscriptionArn writes a subscription back, and both methods depend on
 * the static preferences that only the constructor sets.
 */
package com.jalrafen.audiobible.messaging;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.jalrafen.audiobible.app.BibleApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageTopics
{
    /**
     * One topic as read from the file; only subscriptionArn comes from preferences, and it is null
     * when none was saved.
     */
    public static class Topic
    {
        public String name, arn, subscriptionArn;
        public String title, languageName, languageTag;
        public String description;
        public boolean onByDefault;

        public String getName() { return name; }
        public String getArn() { return arn; }
        public String getSubscriptionArn() { return subscriptionArn; }
        public String getTitle() { return title; }
        public String getLanguageName() { return languageName; }
        public String getDescription() { return description; }
    }

    public Logger logger;
    public final Logger getLogger()
    {
        if (logger == null)
            logger = LoggerFactory.getLogger(getClass());

        return logger;
    }

    public String version = "";
    /**
     * Readers iterate a snapshot while loadTopics replaces the contents.
     */
    final public CopyOnWriteArrayList<Topic> topics = new CopyOnWriteArrayList<>();
    /**
     * Static and set in the constructor, so saveSubscriptionArn needs a MessageTopics created
     * first.
     */
    public static SharedPreferences preferences;

    public MessageTopics()
    {
        preferences = BibleApplication.getInstance().getSharedPreferences("sns_topic_settings", 0);
    }

    public static void saveSubscriptionArn(Topic topic)
    {
        // The key is the fixed prefix plus the ARN, the same key loadTopics reads; ARN "t1" gives
        // "sns_topic_arn_subscription_keyt1".
        String key = "sns_topic_arn_subscription_key" + topic.arn;
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor2 = preferences.edit();
        // A null subscriptionArn removes the key, because putString with null acts as remove;
        // apply writes to disk in the background.
        editor2.putString(key, topic.subscriptionArn).apply();
    }

    /**
     * Returns true only when the file exists, parses and holds at least one Topic element. A
     * missing file, a file without topics or a parse error is logged, and the previous topics and
     * version stay as they were.
     */
    public final boolean loadTopics(String path)
    {
        CopyOnWriteArrayList<Topic> topics = this.topics;
        boolean success = false;
        File file = new File(path);
        try
        {
            if (file.exists())
            {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setIgnoringElementContentWhitespace(true);
                // Do not resolve external entities where the parser supports it
                try
                {
                    // Turns off external entity resolution; a parser that does not know these
                    // features throws, which is ignored so the file is still parsed.
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException ignored)
                {
                    // Features not supported by this parser
                }
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(file);
                doc.getDocumentElement().normalize();

                // Get elements
                Element podiumElement = doc.getDocumentElement();
                // getElementText searches all descendants, so this is the first ID element
                // anywhere in the document.
                String podium = getElementText("ID", podiumElement);

                // Collects Topic elements at any depth, not only direct children of the root.
                NodeList nodeList = doc.getElementsByTagName("Topic");
                int numberTopics = nodeList.getLength();
                if (numberTopics > 0)
                {
                    getLogger().info("Processing new topics : " + podium);
                    // Get settings and version
                    String version = getElementText("Version", podiumElement);

                    // Create
                    ArrayList<Topic> newTopics = new ArrayList<>(numberTopics);
                    for (int i = 0; i < nodeList.getLength(); i++)
                    {
                        Node nNode = nodeList.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)nNode;
                            Topic topic = new Topic();
                            topic.name = getElementText("TopicName", element);
                            topic.arn = getElementText("ARN", element);
                            topic.title = getElementText("Title", element);
                            topic.description = getElementText("Description", element);
                            String onByDefault = getElementText("OnByDefault", element);
                            // Only "true" or "yes", in any letter case, turns it on; a missing
                            // element gives "" and leaves it false.
                            if ((onByDefault.compareToIgnoreCase("true") == 0) ||
                                    (onByDefault.compareToIgnoreCase("yes") == 0))
                            {
                                topic.onByDefault = true;
                            }
                            String temp = getElementText("Language", element);
                            // "fr" gives "French" under an English default locale; a missing
                            // Language element gives "" and an empty display name.
                            topic.languageName = Locale.forLanguageTag(temp).getDisplayLanguage();
                            topic.languageTag = temp;
                            String key = "sns_topic_arn_subscription_key" + topic.arn;
                            topic.subscriptionArn = preferences.getString(key, null);
                            newTopics.add(topic);
                            getLogger().info("Available topic: " + topic.arn);
                        }
                    }

                    // Store
                    this.version = version;
                    // The list is replaced in two steps, so a reader between clear and addAll can
                    // see an empty list.
                    topics.clear();
                    topics.addAll(newTopics);

                    success = true;    
                }
                else
                {
                    getLogger().warn("Package {} doesn't have any topics.", podium);
                }
            }
            else
            {
                getLogger().warn("Topics file does not exist: " + file.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            getLogger().error("Error loading " + path + " : ", e);
        }
        return success;
    }

    /**
     * Returns the text of the first descendant of parent that has the given tag, made by trimming
     * and joining the values of its direct children. A Title element holding "  Daily " gives
     * "Daily". Child elements have no node value, so their text is skipped, and a missing or empty
     * element gives "" rather than null.
     */
    public static String getElementText(String element, Element parent)
    {
        String result = "";
        StringBuilder sb = new StringBuilder();

        NodeList nodeList = parent.getElementsByTagName(element);
        if (nodeList != null)
        {
            Node node = nodeList.item(0);
            if (node != null)
            {
                NodeList children = node.getChildNodes();
                if ((children != null) && (children.getLength() > 0))
                {
                    for (int i = 0; i < children.getLength(); i++)
                    {
                        String value = children.item(i).getNodeValue();
                        if (value != null)
                            sb.append(value.trim());
                    }
                    result = sb.toString();
                }
            }
        }
        return result;
    }
}
