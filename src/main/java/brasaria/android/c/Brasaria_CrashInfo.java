/*
 * Keeps one shared instance whose context is replaced by any later non-null context. It forwards
 * config, header, signature and phone-info reads through that context.
 */
package brasaria.android.c;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import brasaria.android.pay.Brasaria_Jni;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.servicecode.info.Brasaria_ServiceCode_GetPhoneInfo;
import brasaria.android.servicecode.info.Brasaria_ServiceCode_Info;

/**
 * The crash reporter's config and device values where the SDK has not been initialised: the same
 * config asset, headers, signature and phone info, read through the context it was given.
 */
public class Brasaria_CrashInfo {

    private static Brasaria_CrashInfo instance;
    private Context mContext;

    private Brasaria_CrashInfo(Context ctx) {
        mContext = ctx;
    }

    /**
     * If the first call passes null, null is stored, and every context-based read waits on a later
     * call with a real context.
     */
    public static synchronized Brasaria_CrashInfo getInstance(Context ctx) {
        if (instance == null) {
            instance = new Brasaria_CrashInfo(ctx);
        } else if (ctx != null) {
            instance.mContext = ctx;
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public String GetCpuABI() {
        return Build.CPU_ABI;
    }

    public String get_cfg_value(String key) {
        return Brasaria_Statics.get_cfg_value(mContext, key);
    }

    /**
     * Starts from the SDK's header and adds IMEI and MAC under the service-code keys; both are ""
     * when the stored context is not an Activity.
     */
    public HashMap<String, String> getHeader() {
        get_cfg_value("serviceId");
        HashMap<String, String> header = Brasaria_Statics.getHeader();
        header.put(Brasaria_ServiceCode_Info.mPhoneInfo_IMEI, getPhoneIMEI());
        header.put(Brasaria_ServiceCode_Info.mPhoneInfo_MAC, getPhoneMAC());
        return header;
    }

    public String getSign() {
        return new Brasaria_Jni().GetKeystore(mContext);
    }

    public String getPhoneIMEI() {
        // Phone info is read only through an Activity; an application or service context gives "".
        return mContext instanceof Activity ? Brasaria_ServiceCode_GetPhoneInfo.getInstance((Activity) mContext).getPhoneIMEI() : "";
    }

    public String getPhoneMAC() {
        return mContext instanceof Activity ? Brasaria_ServiceCode_GetPhoneInfo.getInstance((Activity) mContext).getPhoneMAC() : "";
    }
}
