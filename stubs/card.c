/*
 * Stand-in for the PAX terminal's card reader: reads and writes the simulated card file.
 */
#include <stdio.h>
#include <string.h>
#include "card.h"

int card_load(JNIEnv *env, struct card *card)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, "pax.card"));
    card->count = 0;
    if (path == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(card->path, sizeof card->path, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);

    FILE *file = fopen(card->path, "r");
    if (file == NULL)
        return 0;
    char line[CARD_TEXT + 40];
    while (card->count < CARD_KEYS && fgets(line, sizeof line, file) != NULL) {
        char *equals = strchr(line, '=');
        if (equals == NULL)
            continue;
        *equals = '\0';
        equals[strcspn(equals + 1, "\r\n") + 1] = '\0';
        snprintf(card->key[card->count], sizeof card->key[0], "%.31s", line);
        snprintf(card->value[card->count], sizeof card->value[0], "%s", equals + 1);
        card->count++;
    }
    fclose(file);
    return 1;
}

const char *card_get(struct card *card, const char *key)
{
    for (int i = 0; i < card->count; i++)
        if (strcmp(card->key[i], key) == 0)
            return card->value[i];
    return NULL;
}

int card_charged(struct card *card)
{
    const char *charge = card_get(card, "charge");
    return charge != NULL && charge[0] != '\0';
}

int card_store(JNIEnv *env, const char *charge)
{
    struct card card;
    if (!card_load(env, &card))
        return 1;
    if (card_charged(&card))
        return 200;
    int i = 0;
    while (i < card.count && strcmp(card.key[i], "charge") != 0)
        i++;
    if (i == CARD_KEYS)
        return 1;
    if (i == card.count)
        snprintf(card.key[card.count++], sizeof card.key[0], "charge");
    snprintf(card.value[i], sizeof card.value[0], "%s", charge);

    FILE *file = fopen(card.path, "w");
    if (file == NULL)
        return 1;
    for (i = 0; i < card.count; i++)
        fprintf(file, "%s=%s\n", card.key[i], card.value[i]);
    fclose(file);
    return 0;
}

static void set_string(JNIEnv *env, jobject object, jclass type, const char *name, const char *value)
{
    jfieldID field = (*env)->GetFieldID(env, type, name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, object, field, (*env)->NewStringUTF(env, value));
}

void card_respond(JNIEnv *env, jobject response, int code, const char *message, const char *data)
{
    jclass type = (*env)->GetObjectClass(env, response);
    (*env)->SetIntField(env, response, (*env)->GetFieldID(env, type, "responseCode", "I"), code);
    set_string(env, response, type, "responseMessage", message);
    set_string(env, response, type, "responseData", data);
}
