/*
 * STAND-IN for the native media library (iMediaLib) that
 * com.jalvoro.javaclient.jni.VMInterfaceClass binds. It is not the real library: it has only the
 * native methods the client calls, and a virtual drive here is the image file itself, opened for
 * reading and writing, its sectors read and written in place.
 * Build: bash stubs/iMediaLib/build.sh (gcc against the JDK's headers, into target/native/jni/).
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>

#define MAX_VM 8
#define FN(name) JNICALL Java_com_jalvoro_javaclient_jni_VMInterfaceClass_##name

/* One virtual drive: the image's file descriptor (-1 when free), its sector size and the sector
 * that the next writeSectorData writes at. */
static struct { int fd; int sectorSize; long long writeSector; } vms[MAX_VM] = {
    { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 } };

static int valid(jint id) { return id >= 0 && id < MAX_VM && vms[id].fd >= 0; }

/* Opens VMData.path with VMData.sectorSize; returns the drive id, or -1. */
JNIEXPORT jint FN(createVM)(JNIEnv *env, jobject self, jobject vmdata) {
    jclass c = (*env)->GetObjectClass(env, vmdata);
    jstring path = (jstring) (*env)->GetObjectField(env, vmdata,
            (*env)->GetFieldID(env, c, "path", "Ljava/lang/String;"));
    jint size = (*env)->GetIntField(env, vmdata, (*env)->GetFieldID(env, c, "sectorSize", "I"));
    if (path == NULL || size <= 0)
        return -1;
    for (int id = 0; id < MAX_VM; id++) {
        if (vms[id].fd >= 0)
            continue;
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        int fd = open(p, O_RDWR);
        (*env)->ReleaseStringUTFChars(env, path, p);
        if (fd < 0)
            return -1;
        vms[id].fd = fd;
        vms[id].sectorSize = size;
        vms[id].writeSector = 0;
        return id;
    }
    return -1;
}

JNIEXPORT void FN(releaseVM)(JNIEnv *env, jobject self, jint id) {
    if (valid(id)) {
        close(vms[id].fd);
        vms[id].fd = -1;
    }
}

/* Reads secnum sectors from sector index into datastruct.data (as many as it holds); returns
 * the number of bytes read, or -1. */
JNIEXPORT jint FN(readSectorData)(JNIEnv *env, jobject self, jint id, jint index, jint secnum,
        jobject datastruct) {
    if (!valid(id) || secnum < 0)
        return -1;
    jbyteArray data = (jbyteArray) (*env)->GetObjectField(env, datastruct, (*env)->GetFieldID(env,
            (*env)->GetObjectClass(env, datastruct), "data", "[B"));
    long long length = (long long) secnum * vms[id].sectorSize;
    if (length > (*env)->GetArrayLength(env, data))
        length = (*env)->GetArrayLength(env, data);
    char *buffer = malloc(length + 1);
    ssize_t n = pread(vms[id].fd, buffer, length, (off_t) (unsigned) index * vms[id].sectorSize);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *) buffer);
    free(buffer);
    return n < 0 ? -1 : (jint) n;
}

/* Sets the sector that the next writeSectorData writes at. */
JNIEXPORT void FN(writeSectorParam)(JNIEnv *env, jobject self, jint id, jint param, jint paramflag) {
    if (valid(id))
        vms[id].writeSector = (unsigned) param;
}

/* Writes datalen bytes of secdata at the write sector and moves it past them. */
JNIEXPORT void FN(writeSectorData)(JNIEnv *env, jobject self, jint id, jbyteArray secdata,
        jint datalen, jint flag) {
    if (!valid(id) || datalen <= 0 || datalen > (*env)->GetArrayLength(env, secdata))
        return;
    char *buffer = malloc(datalen);
    (*env)->GetByteArrayRegion(env, secdata, 0, datalen, (jbyte *) buffer);
    ssize_t n = pwrite(vms[id].fd, buffer, datalen, (off_t) (vms[id].writeSector * vms[id].sectorSize));
    free(buffer);
    if (n > 0)
        vms[id].writeSector += n / vms[id].sectorSize;
}
