/*
 * Native side of DBScanJNI: scans one protocol line field by field as the format string says,
 * and fills the Java output holders through their setValue methods.
 *
 * Format characters (fields are separated by spaces or tabs):
 *   Y  the next word
 *   S  a string in double quotes, without them (a backslash takes the next character as it is),
 *      or a bare word when the field does not start with a quote
 *   N  a decimal integer, optionally signed
 *   C  one character, bare or in double quotes
 *   R  the rest of the line after the separating white space, unchanged; may be empty
 *
 * Returns 0 when every holder was filled, SCAN_MISSING when the line ends before a Y, S, N or C
 * field, SCAN_MALFORMED when a field does not have its form, SCAN_BAD_CALL when the holders do
 * not match the format.
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>

#define SCAN_OK 0
#define SCAN_MISSING 1
#define SCAN_MALFORMED 2
#define SCAN_BAD_CALL 3

static int is_separator(char c) {
    return c == ' ' || c == '\t';
}

static const char *skip_separators(const char *p) {
    while (is_separator(*p))
        p++;
    return p;
}

/* Copies the bare word at *p into out and moves *p past it. */
static void read_word(const char **p, char *out) {
    const char *s = *p;
    while (*s && !is_separator(*s))
        *out++ = *s++;
    *out = '\0';
    *p = s;
}

/* Copies the quoted string at *p (which starts with '"') into out without the quotes. */
static int read_quoted(const char **p, char *out) {
    const char *s = *p + 1;
    while (*s && *s != '"') {
        if (*s == '\\' && s[1])
            s++;
        *out++ = *s++;
    }
    *out = '\0';
    if (*s != '"')
        return SCAN_MALFORMED;
    s++;
    /* The closing quote must end the field. */
    if (*s && !is_separator(*s))
        return SCAN_MALFORMED;
    *p = s;
    return SCAN_OK;
}

/* Copies the field at *p, quoted or bare, into out and moves *p past it. */
static int read_field(const char **p, char *out) {
    if (**p == '"')
        return read_quoted(p, out);
    read_word(p, out);
    return SCAN_OK;
}

static int set_value(JNIEnv *env, jobject holder, const char *signature, jvalue value) {
    jclass cls = (*env)->GetObjectClass(env, holder);
    jmethodID setter = (*env)->GetMethodID(env, cls, "setValue", signature);
    if (setter == NULL) {
        (*env)->ExceptionClear(env);
        return SCAN_BAD_CALL;
    }
    (*env)->CallVoidMethodA(env, holder, setter, &value);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return SCAN_BAD_CALL;
    }
    return SCAN_OK;
}

static int set_string(JNIEnv *env, jobject holder, const char *text) {
    jvalue value;
    value.l = (*env)->NewStringUTF(env, text);
    return set_value(env, holder, "(Ljava/lang/String;)V", value);
}

static int scan(JNIEnv *env, const char *line, const char *fmt, jobjectArray params, char *field) {
    const char *p = line;
    jsize count = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
    int status = SCAN_OK;
    jsize i;

    if (count < (jsize) strlen(fmt))
        return SCAN_BAD_CALL;

    for (i = 0; fmt[i] && status == SCAN_OK; i++) {
        jobject holder = (*env)->GetObjectArrayElement(env, params, i);
        jvalue value;

        if (holder == NULL)
            return SCAN_BAD_CALL;

        p = skip_separators(p);
        if (fmt[i] == 'R') {
            status = set_string(env, holder, p);
            p += strlen(p);
        } else if (*p == '\0') {
            status = SCAN_MISSING;
        } else {
            switch (fmt[i]) {
                case 'Y':
                    read_word(&p, field);
                    status = set_string(env, holder, field);
                    break;
                case 'S':
                    status = read_field(&p, field);
                    if (status == SCAN_OK)
                        status = set_string(env, holder, field);
                    break;
                case 'N': {
                    char *end;
                    long number;
                    read_word(&p, field);
                    errno = 0;
                    number = strtol(field, &end, 10);
                    if (*end != '\0' || end == field
                            || errno == ERANGE || number < INT_MIN || number > INT_MAX) {
                        status = SCAN_MALFORMED;
                    } else {
                        value.i = (jint) number;
                        status = set_value(env, holder, "(I)V", value);
                    }
                    break;
                }
                case 'C':
                    status = read_field(&p, field);
                    if (status == SCAN_OK && strlen(field) != 1)
                        status = SCAN_MALFORMED;
                    if (status == SCAN_OK) {
                        value.c = (jchar) (unsigned char) field[0];
                        status = set_value(env, holder, "(C)V", value);
                    }
                    break;
                default:
                    status = SCAN_BAD_CALL;
                    break;
            }
        }
        (*env)->DeleteLocalRef(env, holder);
    }
    return status;
}

JNIEXPORT jint JNICALL Java_com_valtavik_tekcarestaff_DBScanJNI_DBScanResult(
        JNIEnv *env, jobject self, jstring inputline, jstring fmt, jobjectArray params) {
    const char *line;
    const char *format;
    char *field;
    int status;

    if (inputline == NULL || fmt == NULL)
        return SCAN_BAD_CALL;

    line = (*env)->GetStringUTFChars(env, inputline, NULL);
    format = (*env)->GetStringUTFChars(env, fmt, NULL);
    /* No field is longer than the line it comes from. */
    field = malloc(strlen(line) + 1);

    status = field == NULL ? SCAN_BAD_CALL : scan(env, line, format, params, field);

    free(field);
    (*env)->ReleaseStringUTFChars(env, fmt, format);
    (*env)->ReleaseStringUTFChars(env, inputline, line);
    return status;
}
