/*
 * Stand-in for the PAX terminal's card reader: GTElectricityLib's natives (library GTNLib4), which
 * talk to a GT card. Feedback and charges pass as hex text.
 */
#include <string.h>
#include "card.h"

#define GT(name) Java_com_welrirel_gtliba4_GTElectricityLib_##name

static void append(JNIEnv *env, jobject buffer, const char *text)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "append",
            "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallObjectMethod(env, buffer, method, (*env)->NewStringUTF(env, text));
}

/* Appends the card's value under key: 0, 1 where the card lacks it, 200 for a charged card. */
static jint read_key(JNIEnv *env, jobject buffer, const char *key, int charge_blocks)
{
    struct card card;
    const char *value = card_load(env, &card) ? card_get(&card, key) : NULL;
    if (value == NULL)
        return 1;
    if (charge_blocks && card_charged(&card))
        return 200;
    append(env, buffer, value);
    return 0;
}

JNIEXPORT jstring JNICALL GT(CReadVendor)(JNIEnv *env, jobject self)
{
    struct card card;
    const char *vendor = card_load(env, &card) ? card_get(&card, "vendor") : NULL;
    return (*env)->NewStringUTF(env, vendor != NULL ? vendor : "");
}

JNIEXPORT jint JNICALL GT(CReadIdentifier)(JNIEnv *env, jobject self, jobject buffer)
{
    return read_key(env, buffer, "id", 1);
}

JNIEXPORT jint JNICALL GT(CReadElectrictyCompany)(JNIEnv *env, jobject self, jobject buffer)
{
    return read_key(env, buffer, "company", 0);
}

JNIEXPORT jint JNICALL GT(CReadMeterFeedBack)(JNIEnv *env, jobject self, jobject buffer)
{
    return read_key(env, buffer, "data", 1);
}

JNIEXPORT jstring JNICALL GT(getversion)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "card reader stand-in 1.0");
}

JNIEXPORT jstring JNICALL GT(CgetAndroidID)(JNIEnv *env, jobject self, jobject context)
{
    if (context == NULL)
        return (*env)->NewStringUTF(env, "");
    jmethodID getResolver = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
            "getContentResolver", "()Landroid/content/ContentResolver;");
    jobject resolver = (*env)->CallObjectMethod(env, context, getResolver);
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    jobject id = (*env)->CallStaticObjectMethod(env, secure, getString, resolver,
            (*env)->NewStringUTF(env, "android_id"));
    return id != NULL ? id : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL GT(CWriteCharge)(JNIEnv *env, jobject self, jstring charge)
{
    const char *hex = (*env)->GetStringUTFChars(env, charge, NULL);
    jint status = card_store(env, hex);
    (*env)->ReleaseStringUTFChars(env, charge, hex);
    return status;
}
