// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.UserData;

public class UserDataBuilder {
    private String userId, marketplace;

    public UserDataBuilder setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public UserDataBuilder setMarketplace(String marketplace) {
        this.marketplace = marketplace;
        return this;
    }

    public UserData build() {
        return new UserData(userId, marketplace);
    }
}
