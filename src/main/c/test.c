/*
 * The native helpers that ActivityBase declares (System.loadLibrary("test")). They build the
 * addresses of the wallpaper servers, fetch their answers and hand pictures to the views. The
 * servers' addresses are the string array "servers" of the app's resources, read through the
 * context that each call is given.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Clears a pending Java exception; returns 1 when there was one. */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    if (failed(env) || id == NULL) return NULL;
    jobject result = (*env)->CallObjectMethod(env, obj, id);
    return failed(env) ? NULL : result;
}

/* The address of server serverID, with its trailing slash, or NULL. */
static jstring server(JNIEnv *env, jobject context, jint serverID) {
    if (context == NULL) return NULL;
    jobject res = call(env, context, "getResources", "()Landroid/content/res/Resources;");
    jobject pkg = call(env, context, "getPackageName", "()Ljava/lang/String;");
    if (res == NULL || pkg == NULL) return NULL;
    jclass resCls = (*env)->GetObjectClass(env, res);
    jmethodID getIdentifier = (*env)->GetMethodID(env, resCls, "getIdentifier",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I");
    jint arrayId = (*env)->CallIntMethod(env, res, getIdentifier, (*env)->NewStringUTF(env, "servers"),
            (*env)->NewStringUTF(env, "array"), pkg);
    if (failed(env) || arrayId == 0) return NULL;
    jmethodID getStringArray = (*env)->GetMethodID(env, resCls, "getStringArray", "(I)[Ljava/lang/String;");
    jobjectArray servers = (jobjectArray) (*env)->CallObjectMethod(env, res, getStringArray, arrayId);
    if (failed(env) || servers == NULL) return NULL;
    if (serverID < 0 || serverID >= (*env)->GetArrayLength(env, servers)) return NULL;
    return (jstring) (*env)->GetObjectArrayElement(env, servers, serverID);
}

/* prefix + middle + path as a new Java string; NULL when prefix or path is missing. */
static jstring join(JNIEnv *env, jstring prefix, const char *middle, jstring path) {
    if (prefix == NULL || path == NULL) return NULL;
    const char *a = (*env)->GetStringUTFChars(env, prefix, NULL);
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    size_t n = strlen(a) + strlen(middle) + strlen(c) + 1;
    char *buf = malloc(n);
    snprintf(buf, n, "%s%s%s", a, middle, c);
    (*env)->ReleaseStringUTFChars(env, prefix, a);
    (*env)->ReleaseStringUTFChars(env, path, c);
    jstring result = (*env)->NewStringUTF(env, buf);
    free(buf);
    return result;
}

/* An HTTP GET of url: the body as text, or NULL when it fails or the answer is not 200. */
static jstring get(JNIEnv *env, jstring url) {
    if (url == NULL) return NULL;
    jclass urlCls = (*env)->FindClass(env, "java/net/URL");
    jobject u = (*env)->NewObject(env, urlCls, (*env)->GetMethodID(env, urlCls, "<init>", "(Ljava/lang/String;)V"), url);
    if (failed(env)) return NULL;
    jobject conn = call(env, u, "openConnection", "()Ljava/net/URLConnection;");
    if (conn == NULL) return NULL;
    jclass connCls = (*env)->FindClass(env, "java/net/HttpURLConnection");
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connCls, "setConnectTimeout", "(I)V"), 5000);
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connCls, "setReadTimeout", "(I)V"), 10000);
    jint code = (*env)->CallIntMethod(env, conn, (*env)->GetMethodID(env, connCls, "getResponseCode", "()I"));
    jstring body = NULL;
    if (!failed(env) && code == 200) {
        jobject in = call(env, conn, "getInputStream", "()Ljava/io/InputStream;");
        jbyteArray bytes = in == NULL ? NULL : (jbyteArray) call(env, in, "readAllBytes", "()[B");
        if (bytes != NULL) {
            jclass strCls = (*env)->FindClass(env, "java/lang/String");
            body = (jstring) (*env)->NewObject(env, strCls,
                    (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V"),
                    bytes, (*env)->NewStringUTF(env, "UTF-8"));
            if (failed(env)) body = NULL;
        }
        if (in != NULL) {
            (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V"));
            failed(env);
        }
    }
    (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, connCls, "disconnect", "()V"));
    failed(env);
    return body;
}

/* Hands url to view through its method name(String). */
static void hand(JNIEnv *env, jobject view, const char *name, jobject extra, jstring url) {
    if (view == NULL || url == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, view);
    if (extra != NULL) {
        jmethodID id = (*env)->GetMethodID(env, cls, name,
                "(Lbeauty/anime/girls/comic/wallpapers/FragmentBase;Ljava/lang/String;)V");
        if (!failed(env) && id != NULL) (*env)->CallVoidMethod(env, view, id, extra, url);
    } else {
        jmethodID id = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
        if (!failed(env) && id != NULL) (*env)->CallVoidMethod(env, view, id, url);
    }
    failed(env);
}

#define FN(name) Java_beauty_anime_girls_comic_wallpapers_ActivityBase_##name

JNIEXPORT jstring JNICALL FN(iyp)(JNIEnv *env, jobject thiz, jobject context, jstring path, jint serverID) {
    return join(env, server(env, context, serverID), "wallpapers/", path);
}

JNIEXPORT jstring JNICALL FN(connectRDB)(JNIEnv *env, jobject thiz, jobject context, jstring path, jint serverID) {
    return get(env, join(env, server(env, context, serverID), "", path));
}

JNIEXPORT jstring JNICALL FN(connectAppsJson)(JNIEnv *env, jobject thiz, jobject context, jstring path) {
    return get(env, join(env, server(env, context, 0), "", path));
}

JNIEXPORT jstring JNICALL FN(connectImageThumb)(JNIEnv *env, jobject thiz, jobject fragment, jobject view,
        jstring path, jint serverID) {
    if (fragment == NULL) return NULL;
    jobject activity = call(env, fragment, "getActivity", "()Landroid/support/v4/app/FragmentActivity;");
    jstring url = join(env, server(env, activity, serverID), "thumbs/", path);
    hand(env, view, "setThumb", fragment, url);
    return url;
}

JNIEXPORT jstring JNICALL FN(connectImageBig)(JNIEnv *env, jobject thiz, jobject context, jobject view,
        jstring path, jint serverID) {
    jstring url = FN(iyp)(env, thiz, context, path, serverID);
    hand(env, view, "setPhotoUri", NULL, url);
    return url;
}

JNIEXPORT jstring JNICALL FN(connectMyAdsIcon)(JNIEnv *env, jobject thiz, jobject context, jobject view,
        jstring path, jint serverID) {
    jstring url = join(env, server(env, context, serverID), "icons/", path);
    hand(env, view, "setImageURI", NULL, url);
    return url;
}

JNIEXPORT jstring JNICALL FN(connectImageAppIcon)(JNIEnv *env, jobject thiz, jobject context, jobject view,
        jstring url) {
    hand(env, view, "setImageURI", NULL, url);
    return url;
}
