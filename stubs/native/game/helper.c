/* Stand-in for the game engine's side of BrasaRiaHelper's natives (payment, exit, item id, more games): see game.h. */
#include "game.h"

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_BrasaRiaHelper_NativePaySuccess(JNIEnv *env, jclass cls)
{
	game_log(env, "NativePaySuccess");
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_BrasaRiaHelper_NativePayFailed(JNIEnv *env, jclass cls)
{
	game_log(env, "NativePayFailed");
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_BrasaRiaHelper_NativeOnExitConfirmed(JNIEnv *env, jclass cls)
{
	game_log(env, "NativeOnExitConfirmed");
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_BrasaRiaHelper_NativeSetItemId(JNIEnv *env, jclass cls, jstring itemId)
{
	const char *id = (*env)->GetStringUTFChars(env, itemId, NULL);
	game_log(env, "NativeSetItemId %s", id);
	(*env)->ReleaseStringUTFChars(env, itemId, id);
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_BrasaRiaHelper_NativeSetMoreGamesAvailable(JNIEnv *env, jclass cls, jboolean available)
{
	game_log(env, "NativeSetMoreGamesAvailable %d", available ? 1 : 0);
}
