package com.jalrafen.audiobible.data.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DynamicMenuSection {
    public ArrayList<DynamicMenuAction> actions;

    /**
     * Returns a fresh read-only list filtered by ownership at call time. It is null, not empty,
     * when actions is null.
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
