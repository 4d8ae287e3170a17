/*
 * Stand-in for the .NET desktop host's side of DotNetBridge.callDotNetNative: answers a message
 * with its length and its text reversed.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_zentaria_webbridge_DotNetBridge_callDotNetNative(JNIEnv *env, jclass cls, jstring message)
{
    const char *text = (*env)->GetStringUTFChars(env, message, NULL);
    size_t length = strlen(text);
    char *answer = malloc(length + 64);
    int offset = snprintf(answer, 64, "host got %zu bytes: ", length);
    for (size_t i = 0; i < length; i++) {
        answer[offset + i] = text[length - 1 - i];
    }
    answer[offset + length] = '\0';
    (*env)->ReleaseStringUTFChars(env, message, text);
    jstring result = (*env)->NewStringUTF(env, answer);
    free(answer);
    return result;
}
