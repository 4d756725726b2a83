/*
 * Declares an empty AppConstants class with no members.
 */
package com.ralrovo.acr.utils;

public class AppConstants {
}
