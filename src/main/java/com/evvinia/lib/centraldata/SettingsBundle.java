package com.evvinia.lib.centraldata;

/**
 * A cloud call's answer; lines stays null until set.
 */
public class SettingsBundle {
    public String errorMessage = "";
    public boolean success = false;
    public String[] lines = null;
    public String resultCount = "";
}
