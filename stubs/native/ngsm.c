/*
 * Stand-in for the security module's native library "ngsm" (com.callalin.ngsm.Ngsm): init and run
 * report back through onInitComplete/onRunComplete, and the secure values are cells in native
 * memory, addressed by handle and kept XOR-masked with a per-cell key, for long, float and double.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define NGSM_OK 0
#define NGSM_NOT_INITIALIZED 1

typedef struct {
    uint64_t key;
    uint64_t l;
    uint64_t f;
    uint64_t d;
} SecuCell;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static SecuCell **cells = NULL;
static jlong cellCount = 0;
static jobject callback = NULL;

static void report(JNIEnv *env, jobject target, const char *name, jint result)
{
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "(I)V");
    if (mid != NULL) {
        (*env)->CallVoidMethod(env, target, mid, result);
    }
}

JNIEXPORT jstring JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeVersion(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "ngsm-standin-1.0");
}

JNIEXPORT void JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeInit(JNIEnv *env, jobject self,
        jobject activity, jobject context, jobject cb)
{
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = (*env)->NewGlobalRef(env, cb);
    report(env, callback, "onInitComplete", NGSM_OK);
}

JNIEXPORT void JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeRun(JNIEnv *env, jobject self,
        jint runType, jstring nxusn)
{
    /* A run before init has no callback object yet: the error goes to the caller. */
    if (callback == NULL) {
        report(env, self, "onRunComplete", NGSM_NOT_INITIALIZED);
    } else {
        report(env, callback, "onRunComplete", NGSM_OK);
    }
}

/* Nothing watches in the background here, so pause and resume have nothing to stop or start. */
JNIEXPORT void JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativePause(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeResume(JNIEnv *env, jobject self)
{
}

/* The cell behind a handle (index + 1), or NULL; called with the lock held. */
static SecuCell *cellOf(jlong handle)
{
    if (handle < 1 || handle > cellCount) {
        return NULL;
    }
    return cells[handle - 1];
}

JNIEXPORT jlong JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeCreateSecuData(JNIEnv *env, jobject self, jint util)
{
    SecuCell *cell = malloc(sizeof(SecuCell));
    if (cell == NULL) {
        return 0;
    }
    cell->key = ((uint64_t) rand() << 32) ^ (uint64_t) rand() ^ (uint64_t) (uintptr_t) cell;
    cell->l = cell->key;
    cell->f = cell->key;
    cell->d = cell->key;
    pthread_mutex_lock(&lock);
    SecuCell **grown = realloc(cells, (cellCount + 1) * sizeof(SecuCell *));
    if (grown == NULL) {
        pthread_mutex_unlock(&lock);
        free(cell);
        return 0;
    }
    cells = grown;
    cells[cellCount++] = cell;
    jlong handle = cellCount;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeReleaseSecuData(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    SecuCell *cell = cellOf(handle);
    if (cell != NULL) {
        free(cell);
        cells[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeReleaseSecuDataAll(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    /* The slots stay, so handles are never reused and an old handle finds no cell. */
    for (jlong i = 0; i < cellCount; i++) {
        free(cells[i]);
        cells[i] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* Each family keeps its value's bits XOR the cell's key. */
static jlong getLong(SecuCell *c) { return (jlong) (c->l ^ c->key); }
static void putLong(SecuCell *c, jlong v) { c->l = (uint64_t) v ^ c->key; }
static jdouble getDouble(SecuCell *c) { uint64_t b = c->d ^ c->key; jdouble v; memcpy(&v, &b, sizeof v); return v; }
static void putDouble(SecuCell *c, jdouble v) { uint64_t b; memcpy(&b, &v, sizeof b); c->d = b ^ c->key; }
static jfloat getFloat(SecuCell *c) { uint32_t b = (uint32_t) (c->f ^ c->key); jfloat v; memcpy(&v, &b, sizeof v); return v; }
static void putFloat(SecuCell *c, jfloat v) { uint32_t b; memcpy(&b, &v, sizeof b); c->f = (uint64_t) b ^ c->key; }

#define OP_ADD 0
#define OP_SUB 1
#define OP_SET 2

static jboolean changeLong(jlong handle, int op, jlong v)
{
    pthread_mutex_lock(&lock);
    SecuCell *c = cellOf(handle);
    if (c != NULL) {
        jlong cur = getLong(c);
        putLong(c, op == OP_ADD ? cur + v : op == OP_SUB ? cur - v : v);
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

static jboolean changeFloat(jlong handle, int op, jfloat v)
{
    pthread_mutex_lock(&lock);
    SecuCell *c = cellOf(handle);
    if (c != NULL) {
        jfloat cur = getFloat(c);
        putFloat(c, op == OP_ADD ? cur + v : op == OP_SUB ? cur - v : v);
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

static jboolean changeDouble(jlong handle, int op, jdouble v)
{
    pthread_mutex_lock(&lock);
    SecuCell *c = cellOf(handle);
    if (c != NULL) {
        jdouble cur = getDouble(c);
        putDouble(c, op == OP_ADD ? cur + v : op == OP_SUB ? cur - v : v);
    }
    pthread_mutex_unlock(&lock);
    return c != NULL;
}

JNIEXPORT jlong JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeGetSecuData(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    SecuCell *c = cellOf(handle);
    jlong v = c != NULL ? getLong(c) : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jfloat JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeGetSecuDataFloat(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    SecuCell *c = cellOf(handle);
    jfloat v = c != NULL ? getFloat(c) : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jdouble JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeGetSecuDataDouble(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&lock);
    SecuCell *c = cellOf(handle);
    jdouble v = c != NULL ? getDouble(c) : 0;
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeAddSecuData(JNIEnv *env, jobject self, jlong h, jlong v) { return changeLong(h, OP_ADD, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeSubSecuData(JNIEnv *env, jobject self, jlong h, jlong v) { return changeLong(h, OP_SUB, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeSetSecuData(JNIEnv *env, jobject self, jlong h, jlong v) { return changeLong(h, OP_SET, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeAddSecuDataFloat(JNIEnv *env, jobject self, jlong h, jfloat v) { return changeFloat(h, OP_ADD, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeSubSecuDataFloat(JNIEnv *env, jobject self, jlong h, jfloat v) { return changeFloat(h, OP_SUB, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeSetSecuDataFloat(JNIEnv *env, jobject self, jlong h, jfloat v) { return changeFloat(h, OP_SET, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeAddSecuDataDouble(JNIEnv *env, jobject self, jlong h, jdouble v) { return changeDouble(h, OP_ADD, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeSubSecuDataDouble(JNIEnv *env, jobject self, jlong h, jdouble v) { return changeDouble(h, OP_SUB, v); }
JNIEXPORT jboolean JNICALL Java_com_callalin_ngsm_Ngsm_ngsmNativeSetSecuDataDouble(JNIEnv *env, jobject self, jlong h, jdouble v) { return changeDouble(h, OP_SET, v); }
