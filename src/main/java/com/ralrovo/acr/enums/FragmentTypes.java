package com.ralrovo.acr.enums;

/**
 * Constants carry no data; only their names and declaration order are defined.
 */
public enum FragmentTypes {
    // To manage Fragment types.
    SETTING,
    PASSWORD_RECOVERY,
    SET_PASSWORD_RECOVERY
}
