// Stand-in for the Amazon In-App Purchasing SDK, for this project's code to run.
// Base of the vendored command-result handlers c and d beside it: b() the request context, a the default
// marketplace, a(result) handles a successful command result.
package com.amazon.device.iap.internal.b.e;

import android.os.RemoteException;

import com.amazon.android.framework.exception.KiwiException;
import com.amazon.device.iap.internal.b.e_2;
import com.amazon.venezia.command.SuccessResult;

public abstract class b_2 {
    protected final String a = "";
    private final e_2 requestContext;

    protected b_2(e_2 requestContext, String version) {
        this.requestContext = requestContext;
    }

    protected e_2 b() {
        return requestContext;
    }

    protected abstract boolean a(SuccessResult result) throws RemoteException, KiwiException;
}
