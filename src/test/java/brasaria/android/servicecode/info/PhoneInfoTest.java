/*
 * Checks the device facts gathered for the service code. After app start, the phone-info map in
 * Brasaria_Statics holds the SIM operator, a UDID, the screen size and the model, all taken from
 * Robolectric's shadowed settings. Separately, DK_GetPhoneInfo must give some other non-empty UDID
 * for the known broken ANDROID_ID. A static singleton keeps the first activity it sees, so @Before
 * clears it by reflection and each test reads its own device.
 */
package brasaria.android.servicecode.info;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.phoneinfo.DK_GetPhoneInfo;
import stubserver.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device facts and the service-code phone-info map. */
@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest
  {
    @Before
    public void freshDevice() throws Exception
      {
        // The device-facts singleton keeps the first activity it is given; each test has its own.
        Field f = Brasaria_ServiceCode_GetPhoneInfo.class.getDeclaredField("mDK_GetPhoneInfo");
        // set(null, null) works because the field is static, and setAccessible lifts the access
        // check.
        f.setAccessible(true);
        f.set(null, null);
      }

    /** In the app as started, SDK init fills the map from this device. */
    @Test
    public void initFillsThePhoneInfoMap() throws Exception
      {
        Context app = RuntimeEnvironment.getApplication();
        // Both values are set before launch because init reads them while filling the map.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        StartApp.launch();
        assertEquals("46001", Brasaria_Statics.mMapPhoneInfo.get("p_info_simtype"));
        // The UDID is the name-based UUID of the ANDROID_ID's UTF-8 bytes.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3d4".getBytes("UTF-8")).toString(), Brasaria_Statics.mMapPhoneInfo.get("p_info_udid"));
        // Two numbers joined by '*', such as "480*800".
        assertTrue(Brasaria_Statics.mMapPhoneInfo.get("p_info_screensize").matches("\\d+\\*\\d+"));
        assertEquals(android.os.Build.MODEL, Brasaria_Statics.mMapPhoneInfo.get("p_info_model"));
      }

    /** The known broken ANDROID_ID gives another stable id. */
    @Test
    public void brokenAndroidIdGetsAnotherUdid() throws Exception
      {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String udid = new DK_GetPhoneInfo(activity).getDeviceUdid();
        assertFalse(udid.isEmpty());
        // It must differ from the name-based UUID that the ordinary path would give for that id.
        assertNotEquals(UUID.nameUUIDFromBytes("9774d56d682e549c".getBytes("UTF-8")).toString(), udid);
      }

  }
