/* libcastle-hex: the native side of it.medieval.castle.jni.Hex, upper-case hex text of numbers
 * and byte arrays. */
#include <jni.h>
#include <stdlib.h>

static const char digits[] = "0123456789ABCDEF";

static jstring hex_of(JNIEnv *env, unsigned long long value, int width)
{
    char text[17];
    for (int i = width - 1; i >= 0; --i, value >>= 4)
        text[i] = digits[value & 0x0F];
    text[width] = '\0';
    return (*env)->NewStringUTF(env, text);
}

static jstring hex_of_array(JNIEnv *env, jbyteArray data, char sep)
{
    if (data == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL)
        return NULL;
    size_t step = sep ? 3 : 2;
    char *text = malloc(len * step + 1);
    jstring result = NULL;
    if (text != NULL) {
        char *out = text;
        for (jsize i = 0; i < len; ++i) {
            if (sep && i > 0)
                *out++ = sep;
            *out++ = digits[(bytes[i] >> 4) & 0x0F];
            *out++ = digits[bytes[i] & 0x0F];
        }
        *out = '\0';
        result = (*env)->NewStringUTF(env, text);
        free(text);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jboolean JNICALL Java_it_medieval_castle_jni_Hex_initialize(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_it_medieval_castle_jni_Hex_toHex__B(JNIEnv *env, jclass cls, jbyte val)
{
    return hex_of(env, (unsigned char) val, 2);
}

JNIEXPORT jstring JNICALL Java_it_medieval_castle_jni_Hex_toHex__I(JNIEnv *env, jclass cls, jint val)
{
    return hex_of(env, (unsigned int) val, 8);
}

JNIEXPORT jstring JNICALL Java_it_medieval_castle_jni_Hex_toHex__J(JNIEnv *env, jclass cls, jlong val)
{
    return hex_of(env, (unsigned long long) val, 16);
}

JNIEXPORT jstring JNICALL Java_it_medieval_castle_jni_Hex_toHex___3B(JNIEnv *env, jclass cls, jbyteArray data)
{
    return hex_of_array(env, data, '\0');
}

JNIEXPORT jstring JNICALL Java_it_medieval_castle_jni_Hex_toHex___3BC(JNIEnv *env, jclass cls, jbyteArray data, jchar sep)
{
    return hex_of_array(env, data, (char) sep);
}
