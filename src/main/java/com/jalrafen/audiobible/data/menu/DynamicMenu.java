/*
 * Turns a JSON menu description into a layout style, a background gradient, titled sections of
 * actions, and flat lists of quick, auto, banner and social actions. When a default menu is passed
 * in, its visible actions marked required are placed ahead of the parsed sections and quick
 * actions. Whether an action shows is decided by isActionVisible, which asks BillingManager about
 * SKU ownership. getSocials, getActions and DynamicMenuSection.getVisibleActions apply that filter
 * on every call, so the lists they return follow ownership changes made after parsing.
 */
package com.jalrafen.audiobible.data.menu;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;

public class DynamicMenu {

    /**
     * Filters on each call and returns a new unmodifiable list of the socials that are visible
     * now, or null when the JSON had no non-empty "socials" array.
     */
    public final List<DynamicMenuAction> getSocials() {
        if (socials != null) {
            List<DynamicMenuAction> visibleSocials = new ArrayList<>();
            for (DynamicMenuAction action : socials) {
                if (isActionVisible(action)) {
                    visibleSocials.add(action);
                }
            }
            return Collections.unmodifiableList(visibleSocials);
        }

        return null;
    }

    public enum LayoutStyle {
        DEFAULT,
        LARGE,
        WIDE;

        /**
         * Only the exact lowercase strings "large" and "wide" match. Anything else, including the
         * empty string that optString gives for a missing "layout" key, yields DEFAULT.
         */
        public static LayoutStyle fromString(String s) {
            switch (s) {
                case "large":
                    return LARGE;

                case "wide":
                    return WIDE;

                default:
                    return DEFAULT;
            }
        }
    }

    public final LayoutStyle layoutStyle;
    /**
     * After the constructor this always holds at least two colour stops, because a single colour
     * is doubled and a missing list gets the app background colour twice.
     */
    public int[] backgroundGradient;
    /**
     * Points to the same array as backgroundGradient, so a write through either field shows in
     * both.
     */
    public int[] colors;
    public String backgroundUrl;
    public String recommendedBibleId;

    public ArrayList<DynamicMenuSection> sections;
    public ArrayList<DynamicMenuAction> banners;
    public ArrayList<DynamicMenuAction> quickActions;
    public ArrayList<DynamicMenuAction> autoActions;
    public ArrayList<DynamicMenuAction> socials;

    /**
     * Throws JSONException only when json is not a valid JSON object. Missing keys leave their
     * list fields null. defaultMenu may be null, in which case no required actions are merged in.
     */
    public DynamicMenu(String json, DynamicMenu defaultMenu) throws JSONException {
        JSONObject obj = new JSONObject(json);

        layoutStyle = LayoutStyle.fromString(obj.optString("layout"));

        // The background value is only checked; it is not stored.
        String background = obj.optString("background");
        if (!TextUtils.isEmpty(background)) {
            backgroundUrl = background;
            if (background.toLowerCase().startsWith("http://") || background.toLowerCase().startsWith("https://")) {

            }
            else if (background.toLowerCase().startsWith("resource://")) {

            }
        }

        JSONArray jColors = obj.optJSONArray("colors");
        if (jColors != null && jColors.length() > 0) {
            // A stop whose entry is not a usable string stays 0, the array default, and parseColor
            // also returns 0 for malformed text, so a bad entry becomes a fully transparent stop
            // instead of failing the parse.
            backgroundGradient = new int[jColors.length()];

            for (int c = 0; c < jColors.length(); c++) {
                try {
                    backgroundGradient[c] = parseColor((String)jColors.get(c));
                }
                catch (Exception ignore) {

                }
            }

            // One colour becomes a two-stop gradient of that same colour; for example ["255,0,0"]
            // becomes {red, red}.
            if (backgroundGradient.length == 1) {
                backgroundGradient = new int[] { backgroundGradient[0], backgroundGradient[0] };
            }
        }

        if (backgroundGradient == null || backgroundGradient.length == 0) {
            Resources resources = BibleApplication.getInstance().getResources();
            // A null theme is passed to getColor(int, Theme), so the colour is resolved without
            // theme attributes.
            final Resources.Theme theme = null;
            backgroundGradient = new int[] {
                    resources.getColor(R.color.app_background_color, theme), 0};
            // Both stops get the app background colour, which gives a solid fill.
            backgroundGradient[1] = backgroundGradient[0];
        }
        colors = backgroundGradient;

        boolean isBackgroundLight = obj.optBoolean("isBackgroundLight");

        JSONArray jSections = obj.optJSONArray("sections");
        if (jSections != null && jSections.length() > 0) {
            sections = new ArrayList<>();

            for (int s = 0; s < jSections.length(); s++) {
                JSONObject jSection = jSections.optJSONObject(s);

                DynamicMenuSection dynamicMenuSection = new DynamicMenuSection();

                // A section without a "title" key keeps a null title.
                if (jSection.has("title")) {
                    String title = jSection.optString("title");
                    dynamicMenuSection.title = title;
                }

                JSONArray jActions = jSection.optJSONArray("buttons");
                if (jActions != null && jActions.length() > 0) {
                    dynamicMenuSection.actions = new ArrayList<>();

                    for (int a = 0; a < jActions.length(); a++) {
                        JSONObject jAction = jActions.optJSONObject(a);

                        // Each button object becomes an action as it stands; visibility is not
                        // applied here but later, when the actions are read.
                        DynamicMenuAction dynamicMenuAction = new DynamicMenuAction(jAction);

                        dynamicMenuSection.actions.add(dynamicMenuAction);
                    }
                }

                sections.add(dynamicMenuSection);
            }
        }

        // The key is all lowercase "quickactions", unlike "autoActions". Each of these lists stays
        // null when its array is missing or empty.
        JSONArray jQuickActions = obj.optJSONArray("quickactions");
        if (jQuickActions != null && jQuickActions.length() > 0) {
            quickActions = parseActions(jQuickActions);
        }

        JSONArray jAutoActions = obj.optJSONArray("autoActions");
        if (jAutoActions != null && jAutoActions.length() > 0) {
            autoActions = parseActions(jAutoActions);
        }

        JSONArray jBanners = obj.optJSONArray("banners");
        if (jBanners != null && jBanners.length() > 0) {
            banners = parseActions(jBanners);
        }

        JSONArray jSocials = obj.optJSONArray("socials");
        if (jSocials != null && jSocials.length() > 0) {
            socials = parseActions(jSocials);
        }

        String sBackroundColor = obj.optString("bannersBackgroundColor");
        if (!TextUtils.isEmpty(sBackroundColor)) {
            parseColor(sBackroundColor);
        }

        // Stays null when the key is missing or empty.
        String recommended_bible_id = obj.optString("recommended_bible_id");
        if (!TextUtils.isEmpty(recommended_bible_id)) {
            recommendedBibleId = recommended_bible_id;
        }

        // For each default section, its visible required actions form a new untitled section, and
        // every such section goes before the parsed ones. For example, default sections A [a1
        // required, a2] and B [b1] yield one untitled section [a1] in front of the parsed
        // sections.
        if (defaultMenu != null) {
            ArrayList<DynamicMenuSection> localSections = sections;
            List<DynamicMenuSection> requiredSections = new ArrayList<>();
            ArrayList<DynamicMenuSection> defaultSections = defaultMenu.sections;
            // A default menu with no sections makes this loop run zero times.
            for (DynamicMenuSection section : defaultSections != null ? Collections.unmodifiableList(defaultSections) : Collections.<DynamicMenuSection>emptyList()) {
                List<DynamicMenuAction> requiredActions = new ArrayList<>();

                for (DynamicMenuAction action : section.getVisibleActions()) {
                    if (action.required) {
                        requiredActions.add(action);
                    }
                }

                if (!requiredActions.isEmpty()) {
                    DynamicMenuSection requiredSection = new DynamicMenuSection();
                    requiredSection.actions = new ArrayList<>(requiredActions);
                    requiredSections.add(requiredSection);
                }
            }

            if (!requiredSections.isEmpty()) {
                List<DynamicMenuSection> combo = new ArrayList<>(requiredSections);
                if (localSections != null) {
                    combo.addAll(localSections);
                }
                localSections = (ArrayList<DynamicMenuSection>)combo;
            }
            // With no required sections, the parsed sections are kept unchanged, and may still be
            // null.
            sections = localSections;

            ArrayList<DynamicMenuAction> localQuickActions = quickActions;
            ArrayList<DynamicMenuAction> defaultQuickActions = defaultMenu.quickActions;
            // Quick actions merge the same way, but as one flat list: visible required default
            // quick actions come first, then the parsed ones. Ownership is checked here once, at
            // construction.
            if (defaultQuickActions != null && !defaultQuickActions.isEmpty()) {
                List<DynamicMenuAction> visibleDefaultQuickActions = new ArrayList<>();
                for (DynamicMenuAction action : defaultQuickActions) {
                    if (isActionVisible(action)) {
                        visibleDefaultQuickActions.add(action);
                    }
                }

                List<DynamicMenuAction> combo = new ArrayList<>();
                for (DynamicMenuAction action : visibleDefaultQuickActions) {
                    if (action.required) {
                        combo.add(action);
                    }
                }

                if (!combo.isEmpty()) {
                    List<DynamicMenuAction> requiredQuickActions = new ArrayList<>(combo);
                    if (localQuickActions != null) {
                        requiredQuickActions.addAll(localQuickActions);
                    }
                    localQuickActions = (ArrayList<DynamicMenuAction>)requiredQuickActions;
                }
            }
            quickActions = localQuickActions;
        }
    }

    public final LayoutStyle getLayoutStyle() { return layoutStyle; }
    public final List<DynamicMenuSection> getSections() { return sections; }
    public final List<DynamicMenuAction> getBanners() { return banners; }
    public final List<DynamicMenuAction> getQuickActions() { return quickActions; }
    public final List<DynamicMenuAction> getAutoActions() { return autoActions; }
    public final boolean hasQuickActions() { return quickActions != null && !quickActions.isEmpty(); }
    public final int[] getColors() { return colors; }
    public final String getBackgroundUrl() { return backgroundUrl; }

    /**
     * The visible actions of every section, in order; null when the menu has no sections.
     */
    public final List<DynamicMenuAction> getActions() {
        // A section whose action list is null is skipped. Visibility is checked again on every
        // call.
        if (sections == null) {
            return null;
        }
        List<DynamicMenuAction> actions = new ArrayList<>();
        for (DynamicMenuSection section : sections) {
            List<DynamicMenuAction> visibleActions = section.getVisibleActions();
            if (visibleActions != null) {
                actions.addAll(visibleActions);
            }
        }
        return actions;
    }

    /**
     * Makes one action per array element, in the same order, without filtering for visibility.
     */
    public static ArrayList<DynamicMenuAction> parseActions(JSONArray jActions) {
        ArrayList<DynamicMenuAction> dynamicMenuActions = new ArrayList<>();
        for (int a = 0; a < jActions.length(); a++) {
            JSONObject jBanner = jActions.optJSONObject(a);

            DynamicMenuAction dynamicMenuAction = new DynamicMenuAction(jBanner);

            dynamicMenuActions.add(dynamicMenuAction);
        }

        return dynamicMenuActions;
    }

    /**
     * Accepts three comma-separated decimal components with optional spaces. For example, "255,
     * 128, 0" becomes the opaque Color.rgb(255, 128, 0). A wrong count, a non-number or null input
     * returns 0.
     */
    public static int parseColor(String sRGB) {
        try {
            String[] sRGBComponent = sRGB.split(",");

            if (sRGBComponent.length == 3) {
                return Color.rgb(Integer.parseInt(sRGBComponent[0].trim()), Integer.parseInt(sRGBComponent[1].trim()), Integer.parseInt(sRGBComponent[2].trim()));
            }
        }
        catch (Exception ignore) {
        }

        return 0;
    }

    /**
     * A null action is hidden, and an action with neither SKU set is shown. Owning hideIfOwned
     * hides the action. If the action is not hidden that way and showIfOwned is set, ownership of
     * showIfOwned decides. For example, with hide "A" not owned and show "B" owned, the action is
     * visible.
     */
    public static boolean isActionVisible(DynamicMenuAction action) {
        if (action != null) {
            String hideIfOwned = action.hideIfOwned;
            String showIfOwned = action.showIfOwned;

            if ((hideIfOwned != null && !hideIfOwned.isEmpty()) || (showIfOwned != null && !showIfOwned.isEmpty())) {
                if (hideIfOwned != null && !hideIfOwned.isEmpty() && BillingManager.getInstance().isOwned(hideIfOwned)) {
                    return false;
                }

                if (showIfOwned != null && !showIfOwned.isEmpty()) {
                    return BillingManager.getInstance().isOwned(showIfOwned);
                }
            }

            return true;
        }

        return false;
    }
}
