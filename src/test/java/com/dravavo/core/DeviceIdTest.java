/*
 * Tests how DeviceGuid builds and keeps its device id and GUID from system settings, preferences
 * and a file. It also tests how the binder proxies for several vendor id services read an id, or
 * give null when the service fails. The cached GUID is static, so reflection clears it before each
 * test. Preferences are wiped mid-test to show which later reads come from other stores.
 */
package com.dravavo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import com.dravavo.util.DeviceInfo;
import com.dravavo.util.HashUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The device GUID and its id sources, and the vendor id services read over a binder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    /**
     * The key under which the shared device id is kept, both in Settings.System and in the SDK's
     * preferences.
     */
    private static final String SHARED_KEY = "com.baidu.deviceid";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void forgetCachedGuid() throws Exception {
        // DeviceGuid keeps its GUID in a static field. Setting it back to empty makes getGuid
        // build or reread it.
        Field guid = DeviceGuid.class.getDeclaredField("guid");
        guid.setAccessible(true);
        guid.set(null, "");
    }

    private void clearPrefs() {
        ctx.getSharedPreferences("dravavo_sdk", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void guidIsDeviceIdAndReversedMacBuiltOnce() throws Exception {
        String guid = DeviceGuid.getGuid(ctx);
        String mac = DeviceInfo.getMacAddress(ctx);
        // The GUID's second part is the MAC text reversed, or 0 when none is reported. For
        // example, aa:bb becomes bb:aa.
        mac = mac.isEmpty() ? "0" : new StringBuilder(mac).reverse().toString();
        String id = DeviceGuid.getDeviceId(ctx);
        assertFalse(id.isEmpty());
        assertEquals(id + "|" + mac, guid);
        assertEquals(guid, PrefsStore.getString(ctx, "DoGUID"));
        // After the preferences are cleared, the same GUID still comes back from the static cache,
        // so it is built only once per process.
        clearPrefs();
        assertEquals(guid, DeviceGuid.getGuid(ctx));
        forgetCachedGuid();
        // With the cache cleared, a stored DoGUID value wins over building a new one.
        PrefsStore.putString(ctx, "DoGUID", "kept|0");
        assertEquals("kept|0", DeviceGuid.getGuid(ctx));
    }

    @Test
    public void deviceIdComesFromSettingsOrPrefsElseIsCreatedAndKept() {
        String created = DeviceGuid.getDeviceId(ctx);
        assertEquals(created, DeviceGuid.getDeviceId(ctx));
        assertEquals(created, PrefsStore.getString(ctx, SHARED_KEY));
        clearPrefs();
        assertEquals(created, DeviceGuid.getDeviceId(ctx)); // read back from the cuid file

        // The settings key is the upper-case MD5 of DeviceGuid's package field, the MAC and the
        // Android id joined. An id found there beats the file and is copied into preferences.
        String seed = DeviceGuid.baiduPackage + DeviceInfo.getMacAddress(ctx) + DeviceInfo.getAndroidId(ctx);
        Settings.System.putString(ctx.getContentResolver(), HashUtil.hash(seed.getBytes(), true), "hashed-id");
        clearPrefs();
        assertEquals("hashed-id", DeviceGuid.getDeviceId(ctx));
        assertEquals("hashed-id", PrefsStore.getString(ctx, SHARED_KEY));

        // A value under the shared key outranks the hashed one, and a second read returns it
        // unchanged.
        Settings.System.putString(ctx.getContentResolver(), SHARED_KEY, "shared-id");
        assertEquals("shared-id", DeviceGuid.getDeviceId(ctx));
        assertEquals("shared-id", DeviceGuid.getDeviceId(ctx));
    }

    /** A vendor id service: checks the caller's descriptor and answers "id<code>" plus the strings sent. */
    private static class Service extends Binder {
        private final String descriptor;
        private final int fault;

        Service(String descriptor, int fault) {
            this.descriptor = descriptor;
            this.fault = fault;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws when the proxy wrote a different descriptor, so a proxy
            // bound to the wrong interface never gets an answer.
            data.enforceInterface(descriptor);
            // Fault 1 throws out of onTransact. Fault 2 sends a normal reply that carries an
            // exception in place of the id.
            if (fault == 1) {
                throw new IllegalStateException("service died");
            }
            if (fault == 2) {
                reply.writeException(new SecurityException("refused"));
                return true;
            }
            // The answer encodes the transaction code and every string argument. For example, "id5
            // com.app" means the proxy used code 5 and sent the package name.
            StringBuilder id = new StringBuilder("id" + code);
            while (data.dataAvail() > 0) {
                id.append(' ').append(data.readString());
            }
            reply.writeNoException();
            reply.writeString(id.toString());
            return true;
        }
    }

    /** fault: 0 answers, 1 throws, 2 replies with an exception. */
    private List<String> readAll(int fault) {
        // Both OpenId proxies share one binder, since their stubs use the same service descriptor.
        String zui = "com.zui.deviceidservice.IDeviceidInterface";
        IBinder openId = new Service("com.heytap.openid.IOpenID", fault);
        ZuiDeviceIdProxy zuiProxy = new ZuiDeviceIdProxy(new Service(zui, fault));
        return Arrays.asList(
                new MsaIdProxy(new Service("com.bun.lib.MsaIdInterface", fault)).getOaid(),
                new SamsungDeviceIdProxy(new Service("com.samsung.android.deviceidservice.IDeviceIdService", fault)).getOaid(),
                zuiProxy.getUniqueId(), zuiProxy.getDeviceId(), zuiProxy.getDeviceIdByPackage("com.app"),
                ((OpenIdInterface.OpenIdStub.OpenIdProxy) OpenIdInterface.OpenIdStub.asInterface(openId))
                        .getOpenId("com.app", "sig", "OUID"),
                ((OpenIdServiceInterface.OpenIdServiceStub.OpenIdServiceProxy)
                        OpenIdServiceInterface.OpenIdServiceStub.asInterface(openId)).getOpenId("com.app", "sig", "AUID"));
    }

    @Test
    public void vendorServicesGiveTheirIds() {
        // Each expected string pairs a proxy's transaction code with the arguments it sent, in the
        // order readAll calls them.
        assertEquals(Arrays.asList("id3", "id1", "id1", "id2", "id5 com.app", "id1 com.app sig OUID", "id1 com.app sig AUID"),
                readAll(0));
    }

    @Test
    public void failingVendorServicesGiveNull() {
        List<String> none = Arrays.asList(null, null, null, null, null, null, null);
        // Both fault kinds must give null for all seven calls, and no call may throw.
        for (int fault = 1; fault <= 2; fault++) {
            assertEquals("fault " + fault, none, readAll(fault));
        }
    }
}
