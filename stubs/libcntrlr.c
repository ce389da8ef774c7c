/*
 * Stand-in for LIBCNTRLR, the host's native library of the controller.
 * getOutputString hands over the server program's console lines: the next whole
 * line appended, since initJNIStaticVars, to the file named by CNTRLR_OUTPUT.
 * What the host would be told (status, kill) is printed instead.
 */
#include <jni.h>
#include <langinfo.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>

static long offset = 0;

JNIEXPORT void JNICALL
Java_lotus_domino_console_OS400DominoStarter_initJNIStaticVars(JNIEnv *env, jobject self, jstring name)
{
    const char *path = getenv("CNTRLR_OUTPUT");
    struct stat st;
    offset = (path != NULL && stat(path, &st) == 0) ? (long) st.st_size : 0;
}

JNIEXPORT jstring JNICALL
Java_lotus_domino_console_OS400DominoInputReader_getOutputString(JNIEnv *env, jobject self)
{
    const char *path = getenv("CNTRLR_OUTPUT");
    FILE *f;
    char *line = NULL;
    size_t size = 0;
    ssize_t len;
    jstring s = NULL;

    if (path == NULL || (f = fopen(path, "r")) == NULL)
        return NULL;
    if (fseek(f, offset, SEEK_SET) == 0 && (len = getline(&line, &size, f)) > 0 && line[len - 1] == '\n') {
        offset += len;
        line[len - 1] = '\0';
        s = (*env)->NewStringUTF(env, line);
    }
    free(line);
    fclose(f);
    return s;
}

JNIEXPORT void JNICALL
Java_lotus_domino_console_OS400DominoStarter_setServerStatus(JNIEnv *env, jclass cls, jint status)
{
    printf("LIBCNTRLR: server status %d\n", (int) status);
    fflush(stdout);
}

JNIEXPORT jstring JNICALL
Java_lotus_domino_console_OS400DominoStarter_getJobCsid(JNIEnv *env, jobject self)
{
    setlocale(LC_CTYPE, "");
    return (*env)->NewStringUTF(env, nl_langinfo(CODESET));
}

JNIEXPORT void JNICALL
Java_lotus_domino_console_OS400DominoStarter_nKillServer(JNIEnv *env, jclass cls, jstring name)
{
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    printf("LIBCNTRLR: kill server %s\n", s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, name, s);
}
