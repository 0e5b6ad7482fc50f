package brasaria.android.channels.Info;

/**
 * Stand-in for the version class that comes with the optional third-party channel
 * (Brasaria_4C_3rd), read by name by Brasaria_Channels_Info.
 */
class Brasaria_Channels_Version {

	static String CHANNELS_VER = "10151.031";
}
