/* Stand-in for the game engine's side of the IAP library's callbacks (com.solsatra.android2d.iap.IAP_CallBack): see game.h. */
#include "game.h"

JNIEXPORT void JNICALL Java_com_solsatra_android2d_iap_IAP_1CallBack_IAP_1OnReLoadFeedCallback(JNIEnv *env, jclass cls)
{
	game_log(env, "IAP_OnReLoadFeedCallback()");
}

JNIEXPORT void JNICALL Java_com_solsatra_android2d_iap_IAP_1CallBack_IAP_1OnPurchaseRequestSentCallback(JNIEnv *env, jclass cls)
{
	game_log(env, "IAP_OnPurchaseRequestSentCallback()");
}

JNIEXPORT void JNICALL Java_com_solsatra_android2d_iap_IAP_1CallBack_IAP_1OnLimitRequestCallback(JNIEnv *env, jclass cls, jstring code)
{
	const char *c = code ? (*env)->GetStringUTFChars(env, code, NULL) : NULL;
	game_log(env, "IAP_OnLimitRequestCallback(%s)", c ? c : "null");
	if (c)
		(*env)->ReleaseStringUTFChars(env, code, c);
}

JNIEXPORT void JNICALL Java_com_solsatra_android2d_iap_IAP_1CallBack_IAP_1GetListItemsRestoreCB(JNIEnv *env, jclass cls, jobjectArray items)
{
	game_log(env, "IAP_GetListItemsRestoreCB(%d items)", items ? (int) (*env)->GetArrayLength(env, items) : -1);
}

JNIEXPORT void JNICALL Java_com_solsatra_android2d_iap_IAP_1CallBack_IAP_1OnPurchaseRequestCancelCallback(JNIEnv *env, jclass cls)
{
	game_log(env, "IAP_OnPurchaseRequestCancelCallback()");
}
