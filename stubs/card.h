/*
 * Stand-in for the PAX terminal's card reader: the card in the reader is a text file of key=value
 * lines whose path is the Java system property pax.card. No file there: no card in the reader.
 */
#ifndef CARD_H
#define CARD_H

#include <jni.h>

#define CARD_KEYS 16
#define CARD_TEXT 2048

struct card {
    char path[CARD_TEXT];
    int count;
    char key[CARD_KEYS][32];
    char value[CARD_KEYS][CARD_TEXT];
};

/* Reads the card in the reader; 0 when there is none. */
int card_load(JNIEnv *env, struct card *card);
/* The value under key, NULL when the card lacks it. */
const char *card_get(struct card *card, const char *key);
/* Whether the card holds a charge that the meter has not taken yet. */
int card_charged(struct card *card);
/* Stores a charge on the card in the reader: 0, 1 with no card, 200 while it holds one. */
int card_store(JNIEnv *env, const char *charge);
/* Sets a CardResponse's three fields. */
void card_respond(JNIEnv *env, jobject response, int code, const char *message, const char *data);

#endif
