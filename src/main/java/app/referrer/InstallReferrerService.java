/*
 * Declares a one-method Binder interface and the client side for calling it. asInterface returns
 * the local object when the IBinder lives in this process and otherwise wraps it in
 * InstallReferrerProxy. The proxy writes the argument into a Parcel, sends it with transaction
 * code 1 and reads the Bundle back from the reply.
 */
package app.referrer;

import android.os.Bundle;

public interface InstallReferrerService extends android.os.IInterface {
    android.os.Bundle getInstallReferrer(Bundle bundle) throws android.os.RemoteException;

    static abstract class InstallReferrerStub extends android.os.Binder implements InstallReferrerService {

        public static InstallReferrerService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (((iin != null) && (iin instanceof InstallReferrerService))) {
                return ((InstallReferrerService) iin);
            }
            return new InstallReferrerProxy(obj);
        }

        static final class InstallReferrerProxy implements InstallReferrerService {
            private android.os.IBinder remote;

            InstallReferrerProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public final android.os.Bundle getInstallReferrer(Bundle bundle) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                android.os.Bundle result;
                try {
                    data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                    // A leading int flags whether a Bundle follows: 1 for present, 0 for null. The
                    // reply uses the same flag, so a 0 there yields a null result.
                    if ((bundle != null)) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(1, data, reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply,
                    // before the result is read.
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    // Both Parcels are recycled on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
