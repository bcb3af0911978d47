/*
 * Holds a section title and its actions. getVisibleActions filters them through
 * DynamicMenu.isActionVisible on every call.
 */
package com.jalrafen.audiobible.data.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DynamicMenuSection {
    public ArrayList<DynamicMenuAction> actions;
    public String title;

    public final String getTitle() {
        return title;
    }

    /**
     * All buttons of the section, visible or not; empty when it has none.
     */
    public final List<DynamicMenuAction> getButtons() {
        // Returns the section's own list, not a copy, so changes made through it change the
        // section.
        return actions != null ? actions : new ArrayList<>();
    }

    /**
     * Returns null, not an empty list, when the section has no action list; DynamicMenu.getActions
     * checks for that.
     */
    public final List<DynamicMenuAction> getVisibleActions() {
        if (actions != null) {
            List<DynamicMenuAction> visibleActions = new ArrayList<>();
            for (DynamicMenuAction action : actions) {
                if (DynamicMenu.isActionVisible(action)) {
                    visibleActions.add(action);
                }
            }
            return Collections.unmodifiableList(visibleActions);
        }

        return null;
    }
}
