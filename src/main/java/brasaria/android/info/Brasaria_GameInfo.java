/*
 * Read-only view of the role fields. They are package-private with no setters here, so only code
 * in this package writes them; until then every getter returns null.
 */
package brasaria.android.info;

/**
 * The game's role and server, as far as the game has told the SDK (null when not told).
 */
public class Brasaria_GameInfo {

	String roleLv;
	String roleVipLv;
	String gameServerId;
	String roleId;
	String roleName;

	public String getRoleLv() {
		return roleLv;
	}

	public String getRoleVipLv() {
		return roleVipLv;
	}

	public String getGameServerId() {
		return gameServerId;
	}

	public String getRoleId() {
		return roleId;
	}

	public String getRoleName() {
		return roleName;
	}
}
