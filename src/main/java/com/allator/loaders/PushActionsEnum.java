package com.allator.loaders;

/**
 * Screens a push message's "action" can open.
 */
public enum PushActionsEnum {
    ShowProfile, ShowBonus, ShowMyBonus, ShowServiceOrders;

    /**
     * Returns null for a name that is not a constant (or is null).
     */
    public static PushActionsEnum findByName(String name) {
        for (PushActionsEnum action : values()) {
            if (action.name().equals(name)) return action;
        }
        return null;
    }
}
