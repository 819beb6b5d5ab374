/*
 * Stand-in for the scanner vendor's native library identifi-lib and the fingerprint scanner
 * device behind it, neither of which can be had here. It implements scanner's native methods
 * and answers, as the library does, through scanner's private on... callbacks.
 *
 * The device is read from a device file (the Java system property identifi.device, else
 * stubs/device.properties) each time a scanner is made: lines key=value with firmware, model,
 * serial, description, battery (a percentage) and finger, an 8-bit gray PGM (P5) image of the
 * finger on the sensor; with none the sensor shows an empty, white platen. Each new scanner finds
 * the device disconnected, its sensor powered on and nothing saved. While not connected the
 * device answers nothing; GetLibraryVersion is the library's own and always answers.
 *
 * Frames are the finger scaled, nearest pixel, to the frame's size, sent bottom row first. The
 * device keeps the last frame of each capture at indices 0 to 9, starting again at 0 after 9.
 * It does no WSQ compression: a WSQ request answers the saved image's gray bytes.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SAVED 10
#define SEGMENTED_W 800
#define SEGMENTED_H 750

static JavaVM *vm;
static jobject scannerRef;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char firmware[256], model[256], serial[256], description[256];
static int battery;
static unsigned char *finger;
static int fingerW, fingerH;

static int connected, powered;
static int session;  /* a new scanner ends what the old one started */
static int capture;  /* a new capture, a cancel or a disconnect ends the running capture */
static unsigned char *saved[SAVED];
static int savedW[SAVED], savedH[SAVED], nextSaved;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved)
{
    vm = javaVm;
    return JNI_VERSION_1_6;
}

/* Calls the scanner's void callback name with signature sig. */
static void answer(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, scannerRef), name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, scannerRef, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void answerBytes(JNIEnv *env, const char *name, const char *sig,
                        const unsigned char *bytes, int length, int first, int second)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (length) (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    answer(env, name, sig, array, first, second);
    (*env)->DeleteLocalRef(env, array);
}

static void answerString(JNIEnv *env, const char *name, const char *value)
{
    jstring string = (*env)->NewStringUTF(env, value);
    answer(env, name, "(Ljava/lang/String;)V", string);
    (*env)->DeleteLocalRef(env, string);
}

/* Reads the next number of a PGM header, skipping white space and comments. */
static int pgmNumber(FILE *file)
{
    int c, value = 0;
    while ((c = fgetc(file)) != EOF && (c == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n'))
        if (c == '#') while ((c = fgetc(file)) != EOF && c != '\n');
    for (; c >= '0' && c <= '9'; c = fgetc(file)) value = value * 10 + c - '0';
    return value;
}

static void loadFinger(const char *path)
{
    FILE *file = fopen(path, "rb");
    if (file == NULL) { fprintf(stderr, "identifi-lib: no finger image %s\n", path); return; }
    if (fgetc(file) == 'P' && fgetc(file) == '5') {
        int w = pgmNumber(file), h = pgmNumber(file);
        pgmNumber(file); /* the maximum gray value; the image is 8-bit */
        finger = malloc((size_t) w * h);
        if (w > 0 && h > 0 && fread(finger, 1, (size_t) w * h, file) == (size_t) w * h) {
            fingerW = w;
            fingerH = h;
        } else {
            free(finger);
            finger = NULL;
        }
    }
    if (finger == NULL) fprintf(stderr, "identifi-lib: %s is not an 8-bit P5 PGM\n", path);
    fclose(file);
}

static void loadDevice(const char *path)
{
    char line[1024];
    FILE *file = fopen(path, "r");
    firmware[0] = model[0] = serial[0] = description[0] = 0;
    battery = 0;
    free(finger);
    finger = NULL;
    if (file == NULL) { fprintf(stderr, "identifi-lib: no device file %s\n", path); return; }
    while (fgets(line, sizeof line, file)) {
        char *value = strchr(line, '=');
        if (line[0] == '#' || value == NULL) continue;
        *value++ = 0;
        value[strcspn(value, "\r\n")] = 0;
        if (!strcmp(line, "firmware")) snprintf(firmware, sizeof firmware, "%s", value);
        else if (!strcmp(line, "model")) snprintf(model, sizeof model, "%s", value);
        else if (!strcmp(line, "serial")) snprintf(serial, sizeof serial, "%s", value);
        else if (!strcmp(line, "description")) snprintf(description, sizeof description, "%s", value);
        else if (!strcmp(line, "battery")) battery = atoi(value);
        else if (!strcmp(line, "finger") && value[0]) loadFinger(value);
    }
    fclose(file);
}

/* The finger scaled to w x h, nearest pixel, bottom row first; white without a finger. */
static unsigned char *frame(int w, int h)
{
    unsigned char *bytes = malloc((size_t) w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            bytes[(size_t) (h - 1 - y) * w + x] =
                finger ? finger[(size_t) (y * fingerH / h) * fingerW + x * fingerW / w] : 255;
    return bytes;
}

static void clearSaved(void)
{
    for (int i = 0; i < SAVED; i++) { free(saved[i]); saved[i] = NULL; }
    nextSaved = 0;
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_NativeInit(JNIEnv *env, jobject thiz)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (*env)->CallStaticObjectMethod(env, system, getProperty,
        (*env)->NewStringUTF(env, "identifi.device"), (*env)->NewStringUTF(env, "stubs/device.properties"));
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);

    pthread_mutex_lock(&lock);
    if (scannerRef) (*env)->DeleteGlobalRef(env, scannerRef);
    scannerRef = (*env)->NewGlobalRef(env, thiz);
    session++;
    capture++;
    connected = 0;
    powered = 1;
    clearSaved();
    loadDevice(chars);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jstring JNICALL Java_com_lanmelin_identifi_scanner_GetLibraryVersion(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "1.0 (stand-in)");
}

static void *linkUp(void *arg)
{
    JNIEnv *env;
    int mine = (int) (long) arg;
    usleep(300000);
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    if (mine == session && connected) answer(env, "onConnection", "()V");
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Starts routine on a thread of its own with the current count of counter. */
static void start(void *(*routine)(void *), int counter)
{
    pthread_t thread;
    pthread_create(&thread, NULL, routine, (void *) (long) counter);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_ConnectN(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    connected = 1;
    start(linkUp, session);
    pthread_mutex_unlock(&lock);
}

/* Answers on the caller's thread while connected; the request's body runs under the lock. */
#define REQUEST(name) \
    JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_##name(JNIEnv *env, jobject thiz) \
    { pthread_mutex_lock(&lock); if (connected) name##Body(env); pthread_mutex_unlock(&lock); }
#define INDEXED_REQUEST(name) \
    JNIEXPORT void JNICALL Java_com_lanmelin_identifi_scanner_##name(JNIEnv *env, jobject thiz, jint index) \
    { pthread_mutex_lock(&lock); if (connected) name##Body(env, index); pthread_mutex_unlock(&lock); }

static void DisconnectBody(JNIEnv *env)
{
    connected = 0;
    capture++;
    answer(env, "onDisconnection", "()V");
}
REQUEST(Disconnect)

static void GetReaderDescriptionBody(JNIEnv *env) { answerString(env, "onGetReaderDescription", description); }
REQUEST(GetReaderDescription)
static void GetFirmwareVersionBody(JNIEnv *env) { answerString(env, "onGetFirmwareVersion", firmware); }
REQUEST(GetFirmwareVersion)
static void GetDeviceSerialNumberBody(JNIEnv *env) { answerString(env, "onGetDeviceSerialNumber", serial); }
REQUEST(GetDeviceSerialNumber)
static void GetModelNumberBody(JNIEnv *env) { answerString(env, "onGetModelNumber", model); }
REQUEST(GetModelNumber)
static void GetBatteryPercentageBody(JNIEnv *env) { answer(env, "onGetBatteryPercentage", "(I)V", battery); }
REQUEST(GetBatteryPercentage)

static void SetFpPowerOffBody(JNIEnv *env)
{
    powered = 0;
    answer(env, "onSetFpPowerOff", "()V");
}
REQUEST(SetFpPowerOff)

static void SetFpPowerOnBody(JNIEnv *env)
{
    powered = 1;
    answer(env, "onSetFpPowerOn", "(I)V", 1);
}
REQUEST(SetFpPowerOn)

static void GetFpPowerStatusBody(JNIEnv *env) { answer(env, "onGetFpPowerStatus", "(I)V", powered); }
REQUEST(GetFpPowerStatus)

static void CancelCaptureBody(JNIEnv *env)
{
    capture++;
    answer(env, "onCancelCapture", "()V");
}
REQUEST(CancelCapture)

static void ClearSavedFpImageBody(JNIEnv *env)
{
    clearSaved();
    answer(env, "onSavedFpImagesCleared", "()V");
}
REQUEST(ClearSavedFpImage)

/* Sends a frame of w x h through the callback unless the capture has ended; 0 when it has. */
static int send(JNIEnv *env, int mine, const char *name, const char *sig, int w, int h, int first, int second)
{
    unsigned char *bytes = frame(w, h);
    int running;
    usleep(100000);
    pthread_mutex_lock(&lock);
    running = mine == capture;
    if (running) answerBytes(env, name, sig, bytes, w * h, first, second);
    pthread_mutex_unlock(&lock);
    free(bytes);
    return running;
}

/* Saves the last frame of w x h at the next index and sends it unless the capture has ended. */
static void sendLast(JNIEnv *env, int mine, const char *name, int w, int h)
{
    unsigned char *bytes = frame(w, h);
    usleep(100000);
    pthread_mutex_lock(&lock);
    if (mine == capture) {
        int index = nextSaved;
        free(saved[index]);
        saved[index] = bytes;
        savedW[index] = w;
        savedH[index] = h;
        nextSaved = (index + 1) % SAVED;
        answerBytes(env, name, "([BI)V", bytes, w * h, index, 0);
    } else {
        free(bytes);
    }
    pthread_mutex_unlock(&lock);
}

static void *flatCapture(void *arg)
{
    JNIEnv *env;
    int mine = (int) (long) arg;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    for (int i = 0; i < 3; i++)
        if (!send(env, mine, "onStreaming", "([B)V", 400, 375, 0, 0)) goto done;
    sendLast(env, mine, "onLastFrame", 800, 750);
done:
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *rolledCapture(void *arg)
{
    JNIEnv *env;
    int mine = (int) (long) arg;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    for (int x = 100; x <= 500; x += 200) /* rolling: the marker moves across */
        if (!send(env, mine, "onStreamingRolledFp", "([BII)V", 800, 500, 1, x)) goto done;
    if (send(env, mine, "onStreamingRolledFp", "([BII)V", 800, 500, 2, 700)) /* rolled */
        sendLast(env, mine, "onLastFrameRolledFp", 800, 500);
done:
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void startCapture(void *(*routine)(void *))
{
    capture++;
    start(routine, capture);
}

static void StartCaptureOneFingerBody(JNIEnv *env) { startCapture(flatCapture); }
REQUEST(StartCaptureOneFinger)
static void StartCaptureTwoFingerBody(JNIEnv *env) { startCapture(flatCapture); }
REQUEST(StartCaptureTwoFinger)
static void StartCaptureFourFingerBody(JNIEnv *env) { startCapture(flatCapture); }
REQUEST(StartCaptureFourFinger)
static void StartCaptureRollFingerBody(JNIEnv *env) { startCapture(rolledCapture); }
REQUEST(StartCaptureRollFinger)

static int isSaved(int index) { return index >= 0 && index < SAVED && saved[index]; }

static void GetSegmentedFpImageSavedAtBody(JNIEnv *env, jint index)
{
    unsigned char *bytes = malloc(SEGMENTED_W * SEGMENTED_H);
    int length = 0;
    if (isSaved(index)) {
        int w = savedW[index], h = savedH[index];
        for (int y = 0; y < SEGMENTED_H; y++)
            for (int x = 0; x < SEGMENTED_W; x++)
                bytes[y * SEGMENTED_W + x] = saved[index][(y * h / SEGMENTED_H) * w + x * w / SEGMENTED_W];
        length = SEGMENTED_W * SEGMENTED_H;
    }
    answerBytes(env, "onGetSegmentedFpImage_RAW", "([BI)V", bytes, length, index, 0);
    free(bytes);
}
INDEXED_REQUEST(GetSegmentedFpImageSavedAt)

/* 1 (best) to 5 from the contrast, the standard deviation of the gray values; 0 when none. */
static void GetNfiqScoreFromImageSavedAtBody(JNIEnv *env, jint index)
{
    int score = 0;
    if (isSaved(index)) {
        int n = savedW[index] * savedH[index];
        double sum = 0, squares = 0, deviation;
        for (int i = 0; i < n; i++) {
            sum += saved[index][i];
            squares += (double) saved[index][i] * saved[index][i];
        }
        deviation = sqrt(squares / n - (sum / n) * (sum / n));
        score = deviation >= 64 ? 1 : deviation >= 48 ? 2 : deviation >= 32 ? 3 : deviation >= 16 ? 4 : 5;
    }
    answer(env, "onGetNfiqScore", "(II)V", score, index);
}
INDEXED_REQUEST(GetNfiqScoreFromImageSavedAt)

static void GetWSQEncodedFpImageFromImageSavedAtBody(JNIEnv *env, jint index)
{
    int present = isSaved(index);
    answerBytes(env, "onGetWSQEncodedFpImage", "([BI)V", present ? saved[index] : NULL,
                present ? savedW[index] * savedH[index] : 0, index, 0);
}
INDEXED_REQUEST(GetWSQEncodedFpImageFromImageSavedAt)
