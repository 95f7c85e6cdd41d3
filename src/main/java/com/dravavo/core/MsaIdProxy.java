/*
 * Client-side Binder proxy that fetches an OAID string from a remote service. It sends transaction
 * code 3 with the interface token and reads back a string, returning null when the call fails.
 */
package com.dravavo.core;

import android.os.IBinder;
import android.os.Parcel;

public class MsaIdProxy implements IdProvider {
    private IBinder remote;

    public MsaIdProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public String getOaid() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String id = null;
        try {
            // The token must match the descriptor the remote side checks, or the call is rejected.
            data.writeInterfaceToken("com.bun.lib.MsaIdInterface");
            remote.transact(3, data, reply, 0);
            // Rethrows an error reported by the remote side; it is swallowed by the catch, leaving
            // id null.
            reply.readException();
            id = reply.readString();
        } catch (Throwable ignored) {
        } finally {
            reply.recycle();
            data.recycle();
        }
        return id;
    }
}
