/*
 * Stand-in for the PAX terminal's card reader: PrePaidCard's natives (library native-lib), which
 * find the card, reset or open it, read the unified applet's metadata and hand unified data back.
 */
#include "card.h"

#define PREPAID(name) Java_com_allenex_eppclib_cardHandlers_PrePaidCard_##name

static int memory_card(JNIEnv *env)
{
    struct card card;
    if (!card_load(env, &card))
        return -1;
    const char *memory = card_get(&card, "memory");
    return memory != NULL && memory[0] == '1';
}

JNIEXPORT jboolean JNICALL PREPAID(InitDevice)(JNIEnv *env, jclass type)
{
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL PREPAID(DetectCard)(JNIEnv *env, jclass type)
{
    struct card card;
    return card_load(env, &card) ? 5 : 0;
}

JNIEXPORT jint JNICALL PREPAID(ResetISCard)(JNIEnv *env, jclass type)
{
    return memory_card(env) == 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL PREPAID(ResetSWCard)(JNIEnv *env, jclass type)
{
    return memory_card(env) == 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL PREPAID(OpenICCard)(JNIEnv *env, jclass type)
{
    return memory_card(env) == 1 ? 0 : 1;
}

JNIEXPORT jint JNICALL PREPAID(GetMetaData)(JNIEnv *env, jclass type, jobject response)
{
    struct card card;
    const char *meta = card_load(env, &card) ? card_get(&card, "meta") : NULL;
    if (meta == NULL)
        return 1;
    card_respond(env, response, 0, "", meta);
    return 0;
}

static jint hand_back(JNIEnv *env, jstring data, jobject response)
{
    const char *chars = (*env)->GetStringUTFChars(env, data, NULL);
    card_respond(env, response, 0, "Processed Successfully", chars);
    (*env)->ReleaseStringUTFChars(env, data, chars);
    return 0;
}

JNIEXPORT jint JNICALL PREPAID(ProcessUnifiedDataCard)(JNIEnv *env, jclass type, jstring meta,
        jstring data, jobject response)
{
    return hand_back(env, data, response);
}

JNIEXPORT jint JNICALL PREPAID(WriteUnifiedCardCharge)(JNIEnv *env, jclass type, jstring data,
        jobject response)
{
    return hand_back(env, data, response);
}

JNIEXPORT jint JNICALL PREPAID(WriteVerifiedCharge)(JNIEnv *env, jclass type)
{
    struct card card;
    return card_load(env, &card) && card_charged(&card) ? 0 : 1;
}
