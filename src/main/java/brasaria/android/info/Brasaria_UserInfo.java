package brasaria.android.info;

/**
 * The user logged in to the SDK (filled by the account area).
 */
public class Brasaria_UserInfo {
}
