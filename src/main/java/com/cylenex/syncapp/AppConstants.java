/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.cylenex.syncapp;

public final class AppConstants {
}
