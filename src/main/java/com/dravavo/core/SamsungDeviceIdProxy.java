/*
 * Binder proxy that asks a device ID service, identified by its interface token, for an OAID
 * string through one synchronous transaction.
 */
package com.dravavo.core;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class SamsungDeviceIdProxy implements IInterface {

    private IBinder remote;

    public SamsungDeviceIdProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Returns null if the transaction or the remote side throws. The catch covers any Throwable,
     * and both parcels are recycled afterwards.
     */
    public String getOaid() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result = null;
        try {
            data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
            remote.transact(0x00000001, data, reply, 0);
            reply.readException();
            result = reply.readString();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        reply.recycle();
        data.recycle();
        return result;
    }
}
