/*
 * Stand-in for the PAX terminal's card reader: com.fenlera.ESMC's natives (library
 * ESMCCardPAXAndroid), which talk to an ESMC card.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "card.h"

#define ESMC(name) Java_com_fenlera_ESMC_##name

static jbyteArray byte_array(JNIEnv *env, const char *bytes, int length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

JNIEXPORT jint JNICALL ESMC(powerUp)(JNIEnv *env, jobject self)
{
    struct card card;
    return card_load(env, &card) ? 0 : 1;
}

JNIEXPORT jint JNICALL ESMC(ESMCTestfn)(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jstring JNICALL ESMC(ESMCReadVendor)(JNIEnv *env, jobject self)
{
    struct card card;
    const char *vendor = card_load(env, &card) ? card_get(&card, "vendor") : NULL;
    return (*env)->NewStringUTF(env, vendor != NULL ? vendor : "");
}

JNIEXPORT jbyteArray JNICALL ESMC(ESMCReadIdentifier)(JNIEnv *env, jobject self)
{
    struct card card;
    const char *id = card_load(env, &card) ? card_get(&card, "id") : NULL;
    if (id != NULL && card_charged(&card))
        id = "err";
    return id != NULL ? byte_array(env, id, strlen(id)) : byte_array(env, "", 0);
}

JNIEXPORT jbyteArray JNICALL ESMC(ESMCReadMeterFeedBack)(JNIEnv *env, jobject self)
{
    struct card card;
    const char *hex = card_load(env, &card) ? card_get(&card, "data") : NULL;
    if (hex == NULL)
        return byte_array(env, "", 0);
    int length = strlen(hex) / 2;
    char bytes[CARD_TEXT / 2];
    for (int i = 0; i < length; i++) {
        char pair[3] = { hex[2 * i], hex[2 * i + 1], '\0' };
        bytes[i] = (char) strtol(pair, NULL, 16);
    }
    return byte_array(env, bytes, length);
}

JNIEXPORT jint JNICALL ESMC(ESMCWriteCharge)(JNIEnv *env, jobject self, jbyteArray charge,
        jint length)
{
    if (length < 0 || length > (*env)->GetArrayLength(env, charge) || 2 * length >= CARD_TEXT)
        return 1;
    jbyte *bytes = (*env)->GetByteArrayElements(env, charge, NULL);
    char hex[CARD_TEXT] = "";
    for (int i = 0; i < length; i++)
        sprintf(hex + 2 * i, "%02X", bytes[i] & 0xFF);
    (*env)->ReleaseByteArrayElements(env, charge, bytes, JNI_ABORT);
    return card_store(env, hex);
}
