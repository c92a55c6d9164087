/*
 * native-lib: the natives of my_sound. The Opus codec (on libopus) and one TCP link per process to
 * the relay server, read by a native thread.
 *
 * Wire format, both ways: a type byte, a 4-byte big-endian payload length, the payload.
 * The relay's address is the setting WELVETOR_RELAY (host:port), else localhost:7311.
 */
#include <jni.h>
#include <opus/opus.h>
#include <pthread.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>

#define LOGD(...) (fprintf(stderr, "D/native-lib: " __VA_ARGS__), fputc('\n', stderr))

#include "com_mitazo_welvetor_my_sound.h"

enum {
    MSG_ID_REQUEST = 1,     /* client -> relay: give me a new id */
    MSG_ID_ANSWER = 2,      /* relay -> client: the id */
    MSG_REGISTER_BABY = 3,  /* payload: baby id */
    MSG_REGISTER_PARENT = 4,/* payload: baby id */
    MSG_KEEP_ALIVE = 5,     /* payload: int battery; relay -> parents: the baby's battery */
    MSG_PEAK = 6,           /* payload: int level, int seconds in bed */
    MSG_VOICE = 7,          /* payload: size byte, packet */
    MSG_PICTURE = 8,        /* payload: jpeg */
    MSG_CAMERA = 9,         /* payload: int type */
    MSG_PARENT_COUNT = 10   /* relay -> baby: int count */
};

#define MAX_PAYLOAD (4 * 1024 * 1024)
#define VOICE_SLOTS 64
#define PEAK_SLOTS 64

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;      /* received state below */
static pthread_mutex_t g_send_lock = PTHREAD_MUTEX_INITIALIZER; /* writes on the socket */
static pthread_mutex_t g_link_lock = PTHREAD_MUTEX_INITIALIZER; /* initTCP / stopTCP */
static pthread_mutex_t g_codec_lock = PTHREAD_MUTEX_INITIALIZER;

static int g_fd = -1;
static int g_connected = 0;
static int g_thread_running = 0;
static int g_stopping = 0;
static pthread_t g_thread;

static char g_uuid_answer[128];
static int g_parent_count = 0;
static int g_baby_battery = -1;
static int g_camera_requests = 0;
static unsigned char g_voice[VOICE_SLOTS][256];
static int g_voice_head = 0, g_voice_count = 0;
static int g_peaks[PEAK_SLOTS][2];
static int g_peak_head = 0, g_peak_count = 0;
static int g_sleep_time = 0;
static unsigned char *g_picture = NULL;
static int g_picture_len = 0;

static OpusEncoder *g_encoder = NULL;
static OpusDecoder *g_decoder = NULL;

static void put_int(unsigned char *p, int v) {
    p[0] = (unsigned char) (v >> 24);
    p[1] = (unsigned char) (v >> 16);
    p[2] = (unsigned char) (v >> 8);
    p[3] = (unsigned char) v;
}

static int get_int(const unsigned char *p) {
    return (int) (((unsigned) p[0] << 24) | ((unsigned) p[1] << 16) | ((unsigned) p[2] << 8) | p[3]);
}

static int read_full(int fd, unsigned char *buf, int len) {
    int got = 0;
    while (got < len) {
        ssize_t n = recv(fd, buf + got, len - got, 0);
        if (n <= 0) return -1;
        got += (int) n;
    }
    return 0;
}

/* Sends one message; returns the bytes sent, or 0 when not connected or the write failed. */
static int send_msg(int type, const void *payload, int len) {
    unsigned char head[5];
    int sent = 0;
    head[0] = (unsigned char) type;
    put_int(head + 1, len);
    pthread_mutex_lock(&g_send_lock);
    if (g_connected && g_fd >= 0
            && send(g_fd, head, 5, MSG_NOSIGNAL) == 5
            && (len == 0 || send(g_fd, payload, len, MSG_NOSIGNAL) == len)) {
        sent = 5 + len;
    }
    pthread_mutex_unlock(&g_send_lock);
    return sent;
}

static void handle_msg(int type, const unsigned char *p, int len) {
    pthread_mutex_lock(&g_lock);
    switch (type) {
        case MSG_ID_ANSWER:
            if (len < (int) sizeof(g_uuid_answer)) {
                memcpy(g_uuid_answer, p, len);
                g_uuid_answer[len] = 0;
            }
            break;
        case MSG_PARENT_COUNT:
            if (len >= 4) g_parent_count = get_int(p);
            break;
        case MSG_KEEP_ALIVE:
            if (len >= 4) g_baby_battery = get_int(p);
            break;
        case MSG_PEAK:
            if (len >= 8) {
                int slot = (g_peak_head + g_peak_count) % PEAK_SLOTS;
                g_peaks[slot][0] = get_int(p);
                g_peaks[slot][1] = get_int(p + 4);
                if (g_peak_count < PEAK_SLOTS) g_peak_count++;
                else g_peak_head = (g_peak_head + 1) % PEAK_SLOTS;
            }
            break;
        case MSG_VOICE:
            if (len >= 1 && len <= 256 && p[0] == len - 1) {
                int slot = (g_voice_head + g_voice_count) % VOICE_SLOTS;
                memcpy(g_voice[slot], p, len);
                if (g_voice_count < VOICE_SLOTS) g_voice_count++;
                else g_voice_head = (g_voice_head + 1) % VOICE_SLOTS;
            }
            break;
        case MSG_PICTURE: {
            unsigned char *copy = malloc(len > 0 ? len : 1);
            if (copy != NULL) {
                memcpy(copy, p, len);
                free(g_picture);
                g_picture = copy;
                g_picture_len = len;
            }
            break;
        }
        case MSG_CAMERA:
            g_camera_requests++;
            break;
        default:
            break;
    }
    pthread_mutex_unlock(&g_lock);
}

static int connect_relay(void) {
    char host[256] = "localhost";
    const char *port = "7311";
    const char *setting = getenv("WELVETOR_RELAY");
    struct addrinfo hints, *res, *ai;
    int fd = -1;
    if (setting != NULL && setting[0] != 0) {
        const char *colon = strrchr(setting, ':');
        size_t n = colon != NULL ? (size_t) (colon - setting) : strlen(setting);
        if (n > 0 && n < sizeof(host)) {
            memcpy(host, setting, n);
            host[n] = 0;
        }
        if (colon != NULL) port = colon + 1;
    }
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0) continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static int read_locked(const int *value) {
    int v;
    pthread_mutex_lock(&g_lock);
    v = *value;
    pthread_mutex_unlock(&g_lock);
    return v;
}

static void *link_thread(void *arg) {
    unsigned char head[5];
    unsigned char *payload = NULL;
    int fd = g_fd;
    (void) arg;
    for (;;) {
        int type, len;
        if (read_full(fd, head, 5) != 0) break;
        type = head[0];
        len = get_int(head + 1);
        if (len < 0 || len > MAX_PAYLOAD) break;
        payload = malloc(len > 0 ? len : 1);
        if (payload == NULL || read_full(fd, payload, len) != 0) break;
        handle_msg(type, payload, len);
        free(payload);
        payload = NULL;
    }
    free(payload);
    pthread_mutex_lock(&g_send_lock);
    g_connected = 0;
    pthread_mutex_unlock(&g_send_lock);
    LOGD("link closed");
    return NULL;
}

/* Drops the link and waits for its reader thread. Caller holds g_link_lock. */
static void drop_link(void) {
    pthread_mutex_lock(&g_send_lock);
    g_connected = 0;
    g_stopping = 1;
    if (g_fd >= 0) shutdown(g_fd, SHUT_RDWR);
    pthread_mutex_unlock(&g_send_lock);
    if (g_thread_running) {
        pthread_join(g_thread, NULL);
        g_thread_running = 0;
    }
    g_stopping = 0;
    if (g_fd >= 0) {
        close(g_fd);
        g_fd = -1;
    }
}

static void *connect_thread(void *arg) {
    int fd = connect_relay();
    if (fd < 0) {
        LOGD("relay not reachable");
        return NULL;
    }
    pthread_mutex_lock(&g_send_lock);
    if (g_stopping) {
        /* the link was dropped while connecting */
        pthread_mutex_unlock(&g_send_lock);
        close(fd);
        return NULL;
    }
    g_fd = fd;
    g_connected = 1;
    pthread_mutex_unlock(&g_send_lock);
    LOGD("connected to relay");
    return link_thread(arg);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_initTCP(JNIEnv *env, jobject obj, jint id) {
    pthread_mutex_lock(&g_link_lock);
    drop_link();
    pthread_mutex_lock(&g_lock);
    g_parent_count = 0;
    pthread_mutex_unlock(&g_lock);
    g_thread_running = pthread_create(&g_thread, NULL, connect_thread, NULL) == 0;
    pthread_mutex_unlock(&g_link_lock);
    LOGD("initTCP(%d)", (int) id);
    return g_thread_running ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_stopTCP(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&g_link_lock);
    drop_link();
    pthread_mutex_unlock(&g_link_lock);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_GetConnectionState(JNIEnv *env, jobject obj) {
    int state;
    pthread_mutex_lock(&g_send_lock);
    state = g_connected;
    pthread_mutex_unlock(&g_send_lock);
    return state;
}

static jint send_id(JNIEnv *env, int type, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    jint sent = send_msg(type, chars, (int) strlen(chars));
    (*env)->ReleaseStringUTFChars(env, id, chars);
    return sent;
}

static jint send_int(int type, int value) {
    unsigned char p[4];
    put_int(p, value);
    return send_msg(type, p, 4);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendComRecvId(JNIEnv *env, jobject obj) {
    pthread_mutex_lock(&g_lock);
    g_uuid_answer[0] = 0;
    pthread_mutex_unlock(&g_lock);
    return send_msg(MSG_ID_REQUEST, NULL, 0);
}

JNIEXPORT jstring JNICALL Java_com_mitazo_welvetor_my_1sound_GetUuidAnswer(JNIEnv *env, jobject obj) {
    char answer[sizeof(g_uuid_answer)];
    pthread_mutex_lock(&g_lock);
    memcpy(answer, g_uuid_answer, sizeof(answer));
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, answer);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendComRegisterBaby(JNIEnv *env, jobject obj, jstring id) {
    return send_id(env, MSG_REGISTER_BABY, id);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendComRegisterParent(JNIEnv *env, jobject obj, jstring id) {
    return send_id(env, MSG_REGISTER_PARENT, id);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_GetParentInTouch(JNIEnv *env, jobject obj) {
    return read_locked(&g_parent_count);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendComKeepAlive(JNIEnv *env, jobject obj, jint battery) {
    return send_int(MSG_KEEP_ALIVE, battery);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_GetBabyBatteryValue(JNIEnv *env, jobject obj) {
    return read_locked(&g_baby_battery);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendPeakValue(JNIEnv *env, jobject obj, jint level, jint seconds) {
    unsigned char p[8];
    put_int(p, level);
    put_int(p + 4, seconds);
    return send_msg(MSG_PEAK, p, 8);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_getPeakMessage(JNIEnv *env, jobject obj) {
    int level = -1;
    pthread_mutex_lock(&g_lock);
    if (g_peak_count > 0) {
        level = g_peaks[g_peak_head][0];
        g_sleep_time = g_peaks[g_peak_head][1];
        g_peak_head = (g_peak_head + 1) % PEAK_SLOTS;
        g_peak_count--;
    }
    pthread_mutex_unlock(&g_lock);
    return level;
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_recBabySleepTime(JNIEnv *env, jobject obj) {
    return read_locked(&g_sleep_time);
}

/* A voice packet as opus_encode lays it out: buf[0] = size, the packet from buf[1]. */
static jint send_voice(JNIEnv *env, jbyteArray buffer, jint size) {
    unsigned char p[256];
    if (size <= 0 || size > 255 || (*env)->GetArrayLength(env, buffer) < size + 1) return 0;
    (*env)->GetByteArrayRegion(env, buffer, 0, size + 1, (jbyte *) p);
    p[0] = (unsigned char) size;
    return send_msg(MSG_VOICE, p, size + 1);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendVoiceStream(JNIEnv *env, jobject obj, jbyteArray buffer, jint size) {
    return send_voice(env, buffer, size);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendVoiceFromParent(JNIEnv *env, jobject obj, jbyteArray buffer, jint size) {
    return send_voice(env, buffer, size);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_GetVoiceStream(JNIEnv *env, jobject obj, jbyteArray buffer) {
    unsigned char p[256];
    int len = 0;
    pthread_mutex_lock(&g_lock);
    if (g_voice_count > 0) {
        len = g_voice[g_voice_head][0] + 1;
        memcpy(p, g_voice[g_voice_head], len);
        g_voice_head = (g_voice_head + 1) % VOICE_SLOTS;
        g_voice_count--;
    }
    pthread_mutex_unlock(&g_lock);
    if (len > (*env)->GetArrayLength(env, buffer)) len = 0;
    if (len == 0) {
        p[0] = 0;
        len = 1;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, len, (jbyte *) p);
    return len - 1;
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_SendPicture(JNIEnv *env, jobject obj, jbyteArray body) {
    jint len = (*env)->GetArrayLength(env, body);
    jbyte *bytes = (*env)->GetByteArrayElements(env, body, NULL);
    jint sent = send_msg(MSG_PICTURE, bytes, len);
    (*env)->ReleaseByteArrayElements(env, body, bytes, JNI_ABORT);
    return sent;
}

/* Each received picture is handed out once. */
JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_GetVideoStream(JNIEnv *env, jobject obj, jbyteArray body) {
    int len = 0;
    pthread_mutex_lock(&g_lock);
    if (g_picture != NULL && g_picture_len <= (*env)->GetArrayLength(env, body)) {
        len = g_picture_len;
        (*env)->SetByteArrayRegion(env, body, 0, len, (jbyte *) g_picture);
    }
    free(g_picture);
    g_picture = NULL;
    g_picture_len = 0;
    pthread_mutex_unlock(&g_lock);
    return len;
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_sendTryCameraFromParent(JNIEnv *env, jobject obj, jint type) {
    return send_int(MSG_CAMERA, type);
}

JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_tryCameraFromParent(JNIEnv *env, jobject obj) {
    int request = 0;
    pthread_mutex_lock(&g_lock);
    if (g_camera_requests > 0) {
        g_camera_requests--;
        request = 1;
    }
    pthread_mutex_unlock(&g_lock);
    return request;
}

/* Makes a mono encoder and decoder for the rate; called again for each recorder or player. */
JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_init_1codec(JNIEnv *env, jobject obj, jint rate) {
    int err_enc = 0, err_dec = 0;
    pthread_mutex_lock(&g_codec_lock);
    if (g_encoder != NULL) opus_encoder_destroy(g_encoder);
    if (g_decoder != NULL) opus_decoder_destroy(g_decoder);
    g_encoder = opus_encoder_create(rate, 1, OPUS_APPLICATION_VOIP, &err_enc);
    g_decoder = opus_decoder_create(rate, 1, &err_dec);
    if (g_encoder != NULL) opus_encoder_ctl(g_encoder, OPUS_SET_BITRATE(16000));
    pthread_mutex_unlock(&g_codec_lock);
    return (err_enc == OPUS_OK && err_dec == OPUS_OK) ? 0 : -1;
}

/*
 * Encodes one frame of 16-bit little-endian mono samples. out[0] = packet length (at most 127,
 * read as a signed byte), the packet from out[1]. Returns the frame's peak level.
 */
JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_opus_1encode(JNIEnv *env, jobject obj, jbyteArray in_sample, jbyteArray out) {
    jint in_len = (*env)->GetArrayLength(env, in_sample);
    jint out_len = (*env)->GetArrayLength(env, out);
    int samples = in_len / 2, peak = 0, i, n = 0;
    unsigned char packet[128];
    jbyte *bytes = (*env)->GetByteArrayElements(env, in_sample, NULL);
    opus_int16 *pcm = malloc(sizeof(opus_int16) * (samples > 0 ? samples : 1));
    for (i = 0; pcm != NULL && i < samples; i++) {
        int s = (opus_int16) ((unsigned char) bytes[2 * i] | ((unsigned char) bytes[2 * i + 1] << 8));
        pcm[i] = (opus_int16) s;
        if (abs(s) > peak) peak = abs(s);
    }
    (*env)->ReleaseByteArrayElements(env, in_sample, bytes, JNI_ABORT);
    pthread_mutex_lock(&g_codec_lock);
    if (g_encoder != NULL && pcm != NULL) {
        n = opus_encode(g_encoder, pcm, samples, packet + 1, 127);
    }
    pthread_mutex_unlock(&g_codec_lock);
    free(pcm);
    if (n < 0) n = 0;
    if (n + 1 > out_len) n = 0;
    packet[0] = (unsigned char) n;
    if (out_len > 0) (*env)->SetByteArrayRegion(env, out, 0, n + 1, (jbyte *) packet);
    return peak;
}

/* Decodes the packet in[1..in[0]] into out as 16-bit little-endian PCM; returns the samples. */
JNIEXPORT jint JNICALL Java_com_mitazo_welvetor_my_1sound_opusDecode(JNIEnv *env, jobject obj, jbyteArray in_buf, jbyteArray out) {
    jint in_len = (*env)->GetArrayLength(env, in_buf);
    int max_samples = (*env)->GetArrayLength(env, out) / 2, size, n = 0, i;
    unsigned char packet[256];
    opus_int16 *pcm;
    if (in_len < 1 || max_samples <= 0) return 0;
    (*env)->GetByteArrayRegion(env, in_buf, 0, 1, (jbyte *) packet);
    size = packet[0];
    if (size == 0 || size + 1 > in_len) return 0;
    (*env)->GetByteArrayRegion(env, in_buf, 1, size, (jbyte *) packet + 1);
    pcm = malloc(sizeof(opus_int16) * max_samples);
    if (pcm == NULL) return 0;
    pthread_mutex_lock(&g_codec_lock);
    if (g_decoder != NULL) n = opus_decode(g_decoder, packet + 1, size, pcm, max_samples, 0);
    pthread_mutex_unlock(&g_codec_lock);
    if (n > 0) {
        unsigned char *bytes = malloc(2 * n);
        if (bytes != NULL) {
            for (i = 0; i < n; i++) {
                bytes[2 * i] = (unsigned char) (pcm[i] & 0xFF);
                bytes[2 * i + 1] = (unsigned char) ((pcm[i] >> 8) & 0xFF);
            }
            (*env)->SetByteArrayRegion(env, out, 0, 2 * n, (jbyte *) bytes);
            free(bytes);
        } else {
            n = 0;
        }
    }
    free(pcm);
    return n < 0 ? 0 : n;
}
