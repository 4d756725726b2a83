package com.ralrovo.acr.enums;

/**
 * Constants carry no data; their ordinals follow declaration order, so RECENT_CALL is 0.
 */
public enum SortEnum {
    // To assign sort id of call log list
    RECENT_CALL,
    OLDEST_CALL,
    ONLY_RECEIVED_CALL,
    ONLY_DIALED_CALL,
    ONLY_FAVORITE_CALL
}
