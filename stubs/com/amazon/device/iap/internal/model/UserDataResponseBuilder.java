// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

public class UserDataResponseBuilder {
    private String requestId;
    private UserDataResponse.RequestStatus status;
    private UserData userData;

    public UserDataResponseBuilder setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public UserDataResponseBuilder setRequestStatus(UserDataResponse.RequestStatus status) {
        this.status = status;
        return this;
    }

    public UserDataResponseBuilder setUserData(UserData userData) {
        this.userData = userData;
        return this;
    }

    public UserDataResponse build() {
        return new UserDataResponse(requestId, status, userData);
    }
}
