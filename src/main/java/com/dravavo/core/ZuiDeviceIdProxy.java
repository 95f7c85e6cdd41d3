/*
 * Client proxy for a device ID service. Each method writes the interface token, adds the package
 * name for the per-package call, sends one blocking transaction and reads one string back. The
 * three methods differ only in their transaction code and that optional argument. Each returns
 * null when the call fails.
 */
package com.dravavo.core;

import android.os.IBinder;
import android.os.Parcel;

public class ZuiDeviceIdProxy implements ZuiDeviceIdInterface {

    private IBinder remote;

    public ZuiDeviceIdProxy(IBinder remote) {
        this.remote = remote;
    }

    /**
     * Uses transaction code 1. A failed call or a remote exception is printed and null is
     * returned, with both parcels recycled in finally.
     */
    @Override
    public String getUniqueId() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result = null;
        try {
            data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
            remote.transact(0x00000001, data, reply, 0);
            // Reads the exception header that the reply begins with, so it must come before
            // readString.
            reply.readException();
            result = reply.readString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reply.recycle();
            data.recycle();

        }
        return result;
    }

    /**
     * Follows the same pattern as getUniqueId, with transaction code 2.
     */
    @Override
    public String getDeviceId() {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result = null;
        try {
            data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
            remote.transact(0x00000002, data, reply, 0);
            reply.readException();
            result = reply.readString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public String getDeviceIdByPackage(String packageName) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String result = null;
        try {
            data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
            data.writeString(packageName);
            remote.transact(0x00000005, data, reply, 0);
            reply.readException();
            result = reply.readString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reply.recycle();
            data.recycle();
        }
        return result;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
