// Stand-in for the Google Play Billing library (the shortened names GooglePlayHelper calls), for this project's code to run.
// Product details listener.
package com.android.billingclient.api;

import java.util.List;

public interface n {
    void b(f result, List<l> details);
}
