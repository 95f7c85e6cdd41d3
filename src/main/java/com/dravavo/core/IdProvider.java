/*
 * Binder interface that exposes a single OAID getter.
 */
package com.dravavo.core;

import android.os.IInterface;

public interface IdProvider extends IInterface {
    String getOaid();
}
