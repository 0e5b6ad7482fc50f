/*
 * Implemented by the game. Each step has a success and a failure carrying an int code, and login
 * and switching pass the user as strings.
 */
package brasaria.android.callback;

/**
 * The game's answers to the SDK's init, login, logout, exit and account switching.
 */
public interface Brasaria_CallBackListener {

	void Brasaria_InitSuccess();

	void Brasaria_InitFail(int code);

	void Brasaria_LoginSuccess(String userInfo, String extra);

	void Brasaria_LoginFail(int code);

	void Brasaria_LogoutSuccess();

	void Brasaria_LogoutFail(int code);

	void Brasaria_ExitGame();

	void Brasaria_SwitchingAccount(boolean success, String userInfo, String extra);
}
