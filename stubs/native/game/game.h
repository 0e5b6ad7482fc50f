/* The game engine's JNI side, as a stand-in: each native method reports its call through
 * android.util.Log (tag "game") and returns an empty value. Writes nothing to stdout. */
#ifndef GAME_H
#define GAME_H
#include <jni.h>

void game_log(JNIEnv *env, const char *fmt, ...);

#endif
