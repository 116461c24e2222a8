/*
 * Stand-in for the game engine's native side: defines NPAForUnreal.onResult and hands each
 * result to com.epicgames.ue4.GameActivity.onEngineResult (the engine is not rebuilt here).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_kr_co_callalin_npaccount_NPAForUnreal_onResult(JNIEnv *env, jclass bridge,
        jint requestTag, jint errorCode, jstring json)
{
    jclass game = (*env)->FindClass(env, "com/epicgames/ue4/GameActivity");
    if (game == NULL) {
        return;
    }
    jmethodID onEngineResult = (*env)->GetStaticMethodID(env, game, "onEngineResult", "(IILjava/lang/String;)V");
    if (onEngineResult == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, game, onEngineResult, requestTag, errorCode, json);
}
