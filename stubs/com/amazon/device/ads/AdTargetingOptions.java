// Stand-in for the Amazon Mobile Ads SDK, for this project's code to run.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
