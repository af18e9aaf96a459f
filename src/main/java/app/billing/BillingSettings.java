package app.billing;

/**
 * Switches on a store that is off by default (the TST purchase simulator, which approves every
 * purchase). Stays false in every build.
 */
class BillingSettings {
    static boolean enabledOverride = false;
}
