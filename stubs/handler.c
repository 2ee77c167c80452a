/*
 * Stand-in for the PAX terminal's card reader: the natives of one native card handler, built once
 * for each with HANDLER (its class) and VENDOR (the vendor name it answers to).
 */
#include <string.h>
#include "card.h"

#define JNI_NAME(handler, name) Java_com_allenex_eppclib_cardHandlers_##handler##_##name
#define NAME(handler, name) JNI_NAME(handler, name)
#define HANDLER_NAME(name) NAME(HANDLER, name)

/* Answers the card's value under key, or an error where there is no card, no value or a charge. */
static jint answer(JNIEnv *env, jobject response, const char *key, const char *error)
{
    struct card card;
    const char *value = card_load(env, &card) ? card_get(&card, key) : NULL;
    if (value == NULL) {
        card_respond(env, response, 99, error, "");
        return 99;
    }
    if (card_charged(&card)) {
        card_respond(env, response, 200, "Existing Charge", "");
        return 200;
    }
    card_respond(env, response, 0, "Processed Successfully", value);
    return 0;
}

JNIEXPORT jint JNICALL HANDLER_NAME(GetVendorName)(JNIEnv *env, jobject self, jobject response)
{
    card_respond(env, response, 0, "Processed Successfully", VENDOR);
    return 0;
}

JNIEXPORT jint JNICALL HANDLER_NAME(CheckCardExists)(JNIEnv *env, jobject self, jobject response)
{
    struct card card;
    const char *vendor = card_load(env, &card) ? card_get(&card, "vendor") : NULL;
    if (vendor == NULL || strcmp(vendor, VENDOR) != 0) {
        card_respond(env, response, 99, "Card Detection Error", "");
        return 99;
    }
    card_respond(env, response, 0, "Processed Successfully", "Card Exists");
    return 0;
}

JNIEXPORT jint JNICALL HANDLER_NAME(GetCardID)(JNIEnv *env, jobject self, jobject response)
{
    return answer(env, response, "id", "Error in Retrieving Card ID");
}

JNIEXPORT jint JNICALL HANDLER_NAME(ReadCardData)(JNIEnv *env, jobject self, jobject response)
{
    return answer(env, response, "data", "Card Reading Error");
}

JNIEXPORT jint JNICALL HANDLER_NAME(GetMeterType)(JNIEnv *env, jobject self, jobject response)
{
    struct card card;
    const char *meter = card_load(env, &card) ? card_get(&card, "meter") : NULL;
    if (meter == NULL) {
        card_respond(env, response, 99, "Meter Type Error", "");
        return 99;
    }
    card_respond(env, response, 0, meter, meter);
    return 0;
}

JNIEXPORT jint JNICALL HANDLER_NAME(WriteCardCharge)(JNIEnv *env, jobject self, jstring charge)
{
    const char *base64 = (*env)->GetStringUTFChars(env, charge, NULL);
    jint status = card_store(env, base64);
    (*env)->ReleaseStringUTFChars(env, charge, base64);
    return status;
}
