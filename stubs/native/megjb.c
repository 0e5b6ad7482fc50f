/* Stand-in for libmegjb, the native library of China Mobile's game SDK that the Application
 * loads. It only has to load; the Java side calls nothing in it. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
