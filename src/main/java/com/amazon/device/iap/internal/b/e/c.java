/*
 * Turns a successful command result into a user-data response. It reads the userId and marketplace
 * strings from the result's data map and, depending on the util.d.a check, hands either a FAILED
 * response or a SUCCESSFUL one carrying both values to the object returned by the context's d().
 * The boolean it returns matches the status sent.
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
 * Handles the user data command result (API 2.0, user id and marketplace).
 */
public final class c extends b_2 {

    private static final String b = c.class.getSimpleName();

    public c(e_2 requestContext) {
        super(requestContext, "2.0");
    }

    @Override
    protected boolean a(SuccessResult result) throws RemoteException, KiwiException {

        e.a(b, "onResult: result = " + result);
        final Map<String, Object> data = result.getData();
        e.a(b, "data: " + data);

        // Both values are cast straight to String, so a non-String value under either key throws
        // ClassCastException, and a missing key yields null.
        String userId = (String) data.get("userId");
        String marketplace = (String) data.get("marketplace");
        e_2 requestContext = b();
        // If the check is true for either value, only a FAILED response with the request id is
        // sent, and no user id is passed on.
        if (com.amazon.device.iap.internal.util.d.a(userId) || com.amazon.device.iap.internal.util.d.a(marketplace)) {
            requestContext.d().a(new UserDataResponseBuilder()
                    .setRequestId(requestContext.c())
                    .setRequestStatus(UserDataResponse.RequestStatus.FAILED)
                    .build()
            );
            return false;
        }
        UserData userData = new UserDataBuilder()
                .setUserId(userId)
                .setMarketplace(marketplace)
                .build();
        UserDataResponse userDataResponse = new UserDataResponseBuilder()
                .setRequestId(requestContext.c())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL)
                .setUserData(userData)
                .build();
        // The user id goes to d() under the key "userId" before the response itself is delivered.
        requestContext.d().a("userId", userData.getUserId());
        requestContext.d().a(userDataResponse);
        return true;
    }
}
