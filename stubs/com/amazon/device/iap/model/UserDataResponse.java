// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    /**
     * Kept but never returned in this stub, while the SDK's UserDataResponse exposes it through
     * getRequestId.
     */
    private final String requestId;
    private final RequestStatus status;
    private final UserData userData;

    public UserDataResponse(String requestId, RequestStatus status, UserData userData) {
        this.requestId = requestId;
        this.status = status;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public UserData getUserData() {
        return userData;
    }
}
