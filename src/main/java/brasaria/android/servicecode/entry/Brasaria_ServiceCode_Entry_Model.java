/*
 * Holds one static Activity reference for the service-code classes; it is null until assigned.
 */
package brasaria.android.servicecode.entry;

import android.app.Activity;

/**
 * The activity the service-code package reads device facts through (set by Brasaria_Entry init).
 */
public class Brasaria_ServiceCode_Entry_Model {

	public static Activity mActivity;
}
