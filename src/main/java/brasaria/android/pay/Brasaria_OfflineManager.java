/*
 * Builds a three-level lookup of offline charge units from a pipe-separated asset, and the one
 * shared instance keeps it in mMap. Lookups see an empty table until load has run. Keys and values
 * stay strings, so a price matches only as the exact text written in the file.
 */
package brasaria.android.pay;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import brasaria.tools.android.logs.Logs;

/**
 * The offline fee table, read from the asset offline_fee.cfg. Each line is
 * price|pay short name|prop id|charge unit id|key=value,key=value; '#' starts a comment.
 * mMap: price -> (pay short name -> (prop id -> chargeUnit)).
 */
public class Brasaria_OfflineManager {

	/** 2: charge units are keyed by the game's prop id. */
	public static int offlineFeeIdVersion = 2;

	/**
	 * Created on the first getInstance call, then reused.
	 */
	private static Brasaria_OfflineManager mInstance;

	public HashMap<String, Object> mMap = new HashMap<String, Object>();

	public static Brasaria_OfflineManager getInstance() {
		if (mInstance == null)
			mInstance = new Brasaria_OfflineManager();
		return mInstance;
	}

	@SuppressWarnings("unchecked")
	public void load(Context context) {
		// Clearing first means a second load replaces the table rather than merging into it; if
		// the asset is missing, the table stays empty.
		mMap.clear();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("offline_fee.cfg"), "UTF-8"));
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				// The -1 limit keeps trailing empty fields, so a line ending in '|' still has an
				// empty f[4]. A line with fewer than five fields throws, and the catch ends the
				// whole load, keeping the rows read before it.
				String[] f = line.split("\\|", -1);
				chargeUnit unit = new chargeUnit();
				unit.chargeunitId = f[3];
				// Pairs without '=', or with '=' first, are dropped; for example 'a=1, b = 2 ,c'
				// yields a->1 and b->2.
				for (String param : f[4].split(",")) {
					int eq = param.indexOf('=');
					if (eq > 0)
						unit.mMap_params.put(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
				}
				// The maps for a price and a pay short name are created the first time each is
				// seen; a repeated price, name and prop id overwrites the earlier unit.
				HashMap<String, Object> names = (HashMap<String, Object>) mMap.get(f[0]);
				if (names == null)
					mMap.put(f[0], names = new HashMap<String, Object>());
				HashMap<String, Object> units = (HashMap<String, Object>) names.get(f[1]);
				if (units == null)
					names.put(f[1], units = new HashMap<String, Object>());
				units.put(f[2], unit);
			}
			in.close();
		} catch (Exception e) {
			Logs.e("info", "offline_fee.cfg is not loaded, e == " + e);
		}
	}

	/**
	 * Holds one row's charge unit id and its extra key=value settings.
	 */
	public static class chargeUnit {
		public String chargeunitId;
		public Map<String, String> mMap_params = new HashMap<String, String>();
	}
}
