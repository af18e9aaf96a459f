/*
 * Handles the same result for version "1.0". Only userId is read from the result data; the
 * marketplace put into the user data comes from the inherited field a. A FAILED response is sent
 * and false returned when util.d.a is true for the id. Otherwise a SUCCESSFUL response is sent and
 * true is returned.
 */
package com.amazon.device.iap.internal.b.e;

import android.os.RemoteException;

import com.amazon.android.framework.exception.KiwiException;
import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.internal.util.e;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.venezia.command.SuccessResult;

import java.util.Map;

/**
 * Handles the user data command result (API 1.0, user id only).
 */
public final class d extends b_2 {

    private static final String b = d.class.getSimpleName();

    public d(e_2 requestContext) {
            super(requestContext, "1.0");
            }

    @Override
    protected boolean a(SuccessResult result) throws RemoteException, KiwiException {

        e.a(b, "onSuccessInternal: result = " + result);
        final Map<String, Object> data = result.getData();
        e.a(b, "data: " + data);

        // The cast throws ClassCastException for a non-String value; a missing key gives null,
        // which then reaches the check.
        String userId = (String) data.get("userId");
        e_2 requestContext = b();
        if (com.amazon.device.iap.internal.util.d.a(userId)) {
            requestContext.d().a(new UserDataResponseBuilder()
                    .setRequestId(requestContext.c())
                    .setRequestStatus(UserDataResponse.RequestStatus.FAILED)
                    .build()
            );
            return false;
        }
        UserData userData = new UserDataBuilder()
                .setUserId(userId)
                .setMarketplace(a)
                .build();
        UserDataResponse userDataResponse = new UserDataResponseBuilder()
                .setRequestId(requestContext.c())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL)
                .setUserData(userData)
                .build();
        // The user id is stored under "userId" before the SUCCESSFUL response is handed over.
        requestContext.d().a("userId", userData.getUserId());
        requestContext.d().a(userDataResponse);
        return true;
    }
}
