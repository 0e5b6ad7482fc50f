/* Stand-in for the game engine's side of the pop-up bridge (PopUpsBridgeClass natives): each call
 * is logged (tag "game"), nothing is returned. */
#include "game.h"

static void log_string(JNIEnv *env, const char *call, jstring text)
{
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	game_log(env, "PopUpsBridgeClass.%s(%s)", call, chars ? chars : "");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_PopUpsBridgeClass_Log(JNIEnv *env, jclass cls, jint level, jstring message, jstring file, jint line)
{
	const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
	game_log(env, "PopUpsBridgeClass.Log(%d, %s)", level, chars);
	(*env)->ReleaseStringUTFChars(env, message, chars);
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_PopUpsBridgeClass_OnErrorMessage(JNIEnv *env, jclass cls, jint code)
{
	game_log(env, "PopUpsBridgeClass.OnErrorMessage(%d)", code);
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_PopUpsBridgeClass_OnAssetTracking(JNIEnv *env, jclass cls, jstring url)
{
	log_string(env, "OnAssetTracking", url);
}

JNIEXPORT void JNICALL Java_com_solsatra_android_ANMP_GloftANCN_PopUpsBridgeClass_OnViewState(JNIEnv *env, jclass cls, jint state)
{
	game_log(env, "PopUpsBridgeClass.OnViewState(%d)", state);
}
