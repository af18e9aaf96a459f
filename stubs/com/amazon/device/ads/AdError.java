// Stand-in for the Amazon Mobile Ads SDK, for this project's code to run.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
