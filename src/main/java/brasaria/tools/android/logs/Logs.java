package brasaria.tools.android.logs;

import brasaria.android.servicecode.info.Brasaria_ServiceCode_Logs;

/**
 * The SDK's log calls; the same switchable logging as the service-code package.
 */
public class Logs extends Brasaria_ServiceCode_Logs {
}
