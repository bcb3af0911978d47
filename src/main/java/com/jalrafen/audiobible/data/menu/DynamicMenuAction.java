package com.jalrafen.audiobible.data.menu;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.jalrafen.audiobible.util.DeviceUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class DynamicMenuAction {

    public String action;
    /**
     * In a default menu, required actions that are visible are copied in front of the sections or
     * quick actions of a menu built on top of it.
     */
    public boolean required;
    public boolean animate;
    public boolean animateRepeat;
    public boolean readability;
    public String title;
    public String description;
    public String style;
    public String value;
    public String fallback;
    public String image;
    public String imageDark;

    /**
     * Both stay null when their key is missing; DynamicMenu.isActionVisible reads them.
     */
    public String hideIfOwned;
    public String showIfOwned;

    /**
     * Read with optString, so after the JSON constructor it is an empty string rather than null
     * when missing; isPurchaseRequired tests for that.
     */
    public String requiredSku;

    public boolean enabled;
    public boolean compact;
    public boolean urlExchange;
    public boolean popup;
    public boolean restorePurchasesOnCompletion;
    public boolean loginRequired;
    public int jumpToSection;

    public String authSuccessAction;
    public String authSuccessValue;
    public String authFailAction;
    public String authFailValue;
    public String trackerTag;
    public String urlExchangeType;

    /**
     * Null when the key is missing or the value fits neither accepted pattern.
     */
    public Date playlistTimeStamp;

    public String autoActionId;


    public boolean hideWebNav;

    public String placeholder;
    public String placeholderImage;
    public String placeholderImageName;

    /**
     * Null when no date is given or it fails to parse.
     */
    public Instant activeAfter;
    public String activeAfterMessage;

    public DynamicMenuAction(JSONObject jAction) {
        // Null when missing, which skips both the related_content_store override and the
        // default-image choice below.
        action = jAction.has("action") ? jAction.optString("action") : null;
        required = jAction.optBoolean("required");
        animate = jAction.optBoolean("animate");
        animateRepeat = jAction.optBoolean("animate-repeat");
        loginRequired = jAction.optBoolean("login-required");
        urlExchange = jAction.optBoolean("url_exchange", false);
        urlExchangeType = jAction.optString("url_exchange_type");
        jumpToSection = jAction.optInt("jump_to_section", 0);
        playlistTimeStamp = null;
        {
            // Tries the pattern without milliseconds first, then the one with ".SSS"; the trailing
            // z takes a named or GMT-offset zone.
            final String lh_default_playlist_date = jAction.optString("playlist_time_stamp", "");
            if (!lh_default_playlist_date.isEmpty()) {
                @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
                try {
                    playlistTimeStamp = df.parse(lh_default_playlist_date);
                }
                catch (ParseException pe) {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.US);
                    try {
                        playlistTimeStamp = df.parse(lh_default_playlist_date);
                    }
                    catch (ParseException ignore) {

                    }
                }
            }
        }
        activeAfter = null;
        {
            String item_active_after_date = jAction.optString("item_active_after_date", "");
            if (!item_active_after_date.isEmpty()) {
                // The type defaults to "relative"; any other value, compared case-insensitively,
                // means absolute.
                String item_active_after_type = jAction.optString("item_active_after_date_type", "relative");
                boolean is_relative_date = item_active_after_type.equalsIgnoreCase("relative");
                // relative dates are cut after the seconds field
                if (is_relative_date && item_active_after_date.length() > 19) item_active_after_date = item_active_after_date.substring(0, 19);
                else {
                    // not relative date and no timezone on the end, default to UTC; other tz given in +00:00 type format
                    if (!is_relative_date && item_active_after_date.length() == 19) item_active_after_date += "+00:00";
                }
                try {
                    if (is_relative_date) {
                        // no timezone - force local device timezone
                        final LocalDateTime localDateTime = LocalDateTime.parse(item_active_after_date);
                        // The device's default zone at parse time is used, so the same JSON gives
                        // different instants on devices set to different zones.
                        final String timeZoneId = TimeZone.getDefault().getID();
                        final ZoneId zoneId = ZoneId.of(timeZoneId);
                        final ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, zoneId);
                        activeAfter = zonedDateTime.toInstant();
                    }
                    else {
                        // include timezone defined by json with date
                        activeAfter = ZonedDateTime.parse(item_active_after_date).toInstant();
                    }
                } catch (Exception ignore) {
                    activeAfter = null;
                }

                // The message is read whenever a date was given, even if the date failed to parse.
                activeAfterMessage = jAction.optString("item_active_after_date_msg", "");
            }
        }

        hideIfOwned = jAction.has("hide-if-owned") ? jAction.optString("hide-if-owned") : null;
        showIfOwned = jAction.has("show-if-owned") ? jAction.optString("show-if-owned") : null;

        // This action name always gets a fixed showIfOwned value, replacing any from the JSON, so
        // it shows only while that SKU is owned.
        if (action != null && action.equalsIgnoreCase("related_content_store")) {
            showIfOwned = "LIGHT-HOUSE-SPECIAL-SKU";
        }

        hideWebNav = jAction.optBoolean("hide_web_nav", false);
        popup = jAction.optBoolean("isPopup", false);
        restorePurchasesOnCompletion = jAction.optBoolean("restore-purchases-on-completion", false);

        autoActionId = jAction.optString("autoActionId");

        if (jAction.has("animate-color")) {
            try {
                String sRGB = jAction.optString("animate-color", "");
                String[] sRGBComponent = sRGB.split(",");

                if (sRGBComponent.length == 3) {
                    int color_animate = Color.rgb(Integer.parseInt(sRGBComponent[0].trim()), Integer.parseInt(sRGBComponent[1].trim()), Integer.parseInt(sRGBComponent[2].trim()));
                }
            } catch (Exception ignore) {
                int white = Color.parseColor("white");
            }
        }

        title = jAction.has("title") ? jAction.optString("title") : null;
        description = jAction.has("description") ? jAction.optString("description") : null;
        // Defaults to "normal" when missing.
        style = jAction.has("style") ? jAction.optString("style") : "normal";
        value = jAction.has("value") ? jAction.optString("value") : null;
        fallback = jAction.has("fallback") ? jAction.optString("fallback") : null;
        readability = jAction.optBoolean("readability");
        // Defaults to true, unlike the other flags, which default to false.
        enabled = jAction.optBoolean("enabled", true);
        compact = jAction.optBoolean("compact", false);

        // On a television only "image-tv" is read and imageDark is left null, so it later copies
        // image.
        if (DeviceUtils.isTelevision()) {
            image = jAction.has("image-tv") ? jAction.optString("image-tv") : null;
        }
        else {
            image = jAction.has("image") ? jAction.optString("image") : null;
            imageDark = jAction.has("imageDark") ? jAction.optString("imageDark") : null;
        }
        requiredSku = jAction.optString("requiredsku");

        authSuccessAction = jAction.optString("auth-success-action");
        authSuccessValue = jAction.optString("auth-success-value");
        authFailAction = jAction.optString("auth-fail-action");
        authFailValue = jAction.optString("auth-fail-value");
        placeholder = jAction.optString("placeholder");
        placeholderImage = jAction.optString("placeholderimage");
        placeholderImageName = jAction.optString("placeholderimagename");
        trackerTag = jAction.optString("tracker-tag");
        boolean carPlayVisible = jAction.optBoolean("carplay-visible", false);

        if ((image == null || image.isEmpty()) && action != null) {
            switch (action) {
                case "youtube":
                    image = "resource://dynamic_menu_youtube";
                    break;
                case "twitter":
                    image = "resource://dynamic_menu_twitter";
                    break;
                case "facebook":
                    image = "resource://dynamic_menu_facebook";
                    break;
                case "login":
                    image = "resource://dynamic_menu_login";
                    break;
                case "feedback":
                    image = "resource://dynamic_menu_feedback";
                    break;
                case "help":
                    image = "resource://dynamic_menu_help";
                    break;
                case "lh_promo":
                case "promo_code":
                    image = "resource://dynamic_menu_promo";
                    break;
                case "web-external":
                case "web":
                    image = "resource://dynamic_menu_web_external";
                    break;
            }
        }
        else if (image != null && !image.isEmpty()) {
            if (image.toLowerCase().startsWith("http://") || image.toLowerCase().startsWith("https://") || image.toLowerCase().startsWith("resource://")) {

            }
            else {
                image = "resource://" + image;
            }
        }

        // This runs after image is resolved, so a missing dark image takes the default or prefixed
        // light one; a given imageDark is not prefixed.
        if (imageDark == null) {
            imageDark = image;
        }
    }

    public final String getAction() { return action; }
    public final String getTitle() { return title; }
    public final String getDescription() { return description; }
    public final String getValue() { return value; }
    public final String getFallback() { return fallback; }
    public final boolean getEnabled() { return enabled; }
    public final boolean isAnimate() { return animate; }
    public final boolean isAnimateRepeat() { return animateRepeat; }
    public final boolean getUseReadability() { return readability; }
    public final String getImageURL() { return image; }
    public final String getHideIfOwnedSku() { return hideIfOwned; }
    public final String getRequiredSku() { return requiredSku; }
    public final String getPlaceHolderURL() { return placeholder; }
    public final String getPlaceHolderImageURL() { return placeholderImage; }
    public final String getTackerTag() { return trackerTag; }
    public final String getAuthSuccessAction() { return authSuccessAction; }
    public final String getAuthSuccessValue() { return authSuccessValue; }
    public final String getAuthFailAction() { return authFailAction; }
    public final String getAuthFailValue() { return authFailValue; }

    /**
     * True when the action names a SKU that must be owned before it runs.
     */
    public final boolean isPurchaseRequired() { return requiredSku != null && !requiredSku.isEmpty(); }

    /**
     * Returns true only for "yes" or "true" in any letter case; a missing key or any other value
     * gives false.
     */
    public static boolean isTrueValue(String key, HashMap<String, String> values) {
        String value = values.get(key);
        if (value == null) return false;
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
    }

    /**
     * Leaves every field at its Java default: null, false or 0.
     */
    public DynamicMenuAction() {}
}
