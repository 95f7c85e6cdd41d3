/*
 * Device ID service calls: a unique ID, a device ID, and a per-package ID.
 */
package com.dravavo.core;

import android.os.IInterface;

/**
 * ZUI 设备 ID 服务接口
 */
public interface ZuiDeviceIdInterface extends IInterface {
    String getUniqueId() ;
    String getDeviceId() ;
    String getDeviceIdByPackage(String packageName) ;
}
