package com.android.server.power.teardown;

/**
 * Stand-in for the vendor power service's base type of a teardown component's result (used only
 * as a superclass here).
 */
public class ComponentResult {
}
