// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
package com.amazon.device.iap.model;

/**
 * Only FULFILLED exists in this stub; the Amazon SDK's FulfillmentResult also has UNAVAILABLE.
 */
public enum FulfillmentResult {
    FULFILLED
}
