/*
 * Looks up the app's resources by name and type in the app's own package; GetString and
 * GetDrawable build on GetId.
 */
package brasaria.android.pay;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Resources of the app looked up by name, so that the SDK needs no R class.
 */
public class Brasaria_GetResId {

	public static int GetId(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists, and GetString and
		// GetDrawable pass that 0 on unchecked.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String GetString(Context context, String name) {
		return context.getString(GetId(context, name, "string"));
	}

	public static Drawable GetDrawable(Context context, String name) {
		return context.getResources().getDrawable(GetId(context, name, "drawable"));
	}
}
