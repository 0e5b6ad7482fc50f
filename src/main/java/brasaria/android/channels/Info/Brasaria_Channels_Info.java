package brasaria.android.channels.Info;

import java.lang.reflect.Field;

import brasaria.tools.android.logs.Logs;

public class Brasaria_Channels_Info {
	private static final String ClassName = "Brasaria_4C_Charging";
	private static final String PackageName = "brasaria.android.channels.m4c";
	public static final String CHANNELS_VER = "10151.031";
	public static final String Other_VER = "V26008_0706V4.5.0L2111B0720V4.2.7";

	public String getPackageName() {
		return PackageName;
	}

	public String getClassName() {
		return ClassName;
	}
	/**
	 * Prefers CHANNELS_VER from the channel's Brasaria_Channels_Version class. When the channel is
	 * absent or the lookup fails, it falls back to this class's own constant.
	 */
	public String getChannelsVer(){
		if (Brasaria_Channels_Application.is3rd) {
			try {
				Class cls = Class.forName("brasaria.android.channels.Info.Brasaria_Channels_Version");
				Field CHANNELS_VER = cls.getDeclaredField("CHANNELS_VER");
                return (String)  CHANNELS_VER.get(null);
			} catch (Exception e) {
				e.printStackTrace();
				Logs.e("msg","getChannelsVer is error, e == "+e);
			}
		}
		return CHANNELS_VER;
	}
}
