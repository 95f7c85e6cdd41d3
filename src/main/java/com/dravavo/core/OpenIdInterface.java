/*
 * Client side of a Binder interface that reads an open ID string from a system service.
 * asInterface turns a service IBinder into an OpenIdInterface. It uses a same-process object when
 * one is registered under the descriptor; otherwise it wraps the binder in OpenIdProxy. The
 * proxy's getOpenId marshals three strings, performs one synchronous transaction and reads back
 * one string.
 */
package com.dravavo.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * OpenID 信息接口
 */
public interface OpenIdInterface extends IInterface {

    public static abstract class OpenIdStub extends Binder implements OpenIdInterface {

        /**
         * Returns null for a null binder. A local object is returned only if it also implements
         * this interface.
         */
        public static OpenIdInterface asInterface(IBinder service) {
            if (service == null)
                return null;
            IInterface iface = service.queryLocalInterface("com.heytap.openid.IOpenID");
            if (iface != null && iface instanceof OpenIdInterface)
                return (OpenIdInterface) iface;
            return new OpenIdProxy(service);
        }

        public static class OpenIdProxy implements OpenIdInterface {
            public IBinder remote;

            public OpenIdProxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * The request is the interface token followed by the three strings in argument order.
             * A failing transact or a remote exception is printed and yields null. Both parcels
             * are recycled in either case.
             */
            public String getOpenId(String packageName, String secondValue, String thirdValue) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(packageName);
                    data.writeString(secondValue);
                    data.writeString(thirdValue);
                    // Flags 0 make this a blocking call that waits for the reply.
                    remote.transact(0x00000001, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply before the string is
                    // read.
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
