/*
 * Binder client for an open ID service, registered under the same descriptor as OpenIdInterface.
 * asInterface returns a same-process implementation if one is found, or else wraps the remote
 * binder in OpenIdServiceProxy. That proxy's getOpenId sends three strings in one synchronous
 * transaction and returns the single string in the reply.
 */
package com.dravavo.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface OpenIdServiceInterface extends IInterface {

    public static abstract class OpenIdServiceStub extends Binder implements OpenIdServiceInterface {

        /**
         * A null binder gives null. A local object that does not implement this interface is not
         * used, and the binder is wrapped instead.
         */
        public static OpenIdServiceInterface asInterface(IBinder service) {
            if (service == null)
                return null;
            IInterface iface = service.queryLocalInterface("com.heytap.openid.IOpenID");
            if (iface != null && iface instanceof OpenIdServiceInterface)
                return (OpenIdServiceInterface) iface;
            return new OpenIdServiceProxy(service);
        }

        public static class OpenIdServiceProxy implements OpenIdServiceInterface {
            public IBinder remote;

            public OpenIdServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Writes the token, then packageName, secondValue and thirdValue, in that order. Any
             * failure is printed and turned into null, and the finally block recycles both
             * parcels.
             */
            public String getOpenId(String packageName, String secondValue, String thirdValue) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {

                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(packageName);
                    data.writeString(secondValue);
                    data.writeString(thirdValue);

                    // A flag of 0 means a blocking call rather than a one-way call.
                    remote.transact(0x00000001, data, reply, 0);
                    // Must run before readString because it consumes the exception header at the
                    // start of the reply.
                    reply.readException();
                    return reply.readString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    data.recycle();
                    reply.recycle();
                }
                return null;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
