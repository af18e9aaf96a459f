package com.evvinia.lib.centraldata;

/**
 * Plain value holder; items stays null until set.
 */
public class SettingsBundle {
    public String value = "";
    public boolean enabled = false;
    public String[] items = null;
    public String label = "";
}
