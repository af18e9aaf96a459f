// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// The data of a successful store command, as read by the vendored handlers in iap/internal/b/e.
package com.amazon.venezia.command;

import java.util.Map;

public interface SuccessResult {
    Map<String, Object> getData();
}
