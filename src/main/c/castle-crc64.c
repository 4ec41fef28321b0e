/* libcastle-crc64: the native side of it.medieval.castle.jni.crc64, the CRC-64 (ECMA-182
 * polynomial, reflected, all bits set at start and end) of a byte array. */
#include <jni.h>
#include <stdint.h>

static uint64_t table[256];
static int ready;

static void build_table(void)
{
    for (int n = 0; n < 256; ++n) {
        uint64_t c = (uint64_t) n;
        for (int k = 0; k < 8; ++k)
            c = (c & 1) ? (c >> 1) ^ 0xC96C5795D7870F42ULL : c >> 1;
        table[n] = c;
    }
    ready = 1;
}

JNIEXPORT jlong JNICALL Java_it_medieval_castle_jni_crc64_digest(JNIEnv *env, jclass cls, jbyteArray bytes)
{
    if (!ready)
        build_table();
    if (bytes == NULL)
        return 0;
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (data == NULL)
        return 0;
    uint64_t crc = ~0ULL;
    for (jsize i = 0; i < len; ++i)
        crc = table[(crc ^ (uint8_t) data[i]) & 0xFF] ^ (crc >> 8);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return (jlong) ~crc;
}
