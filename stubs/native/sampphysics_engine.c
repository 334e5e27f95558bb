/*
 * Stand-in for the maker's native physics library: speaks NativeScene's byte protocol
 * (orders in, report out, native byte order). Bodies fall under gravity, take velocities
 * and pushes, and turn with their spin; there are no collisions, no terrain and no joint
 * forces, joint readings get no answer, and it never calls NativeEngine.struck. Build (Linux x86_64):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o sampphysics_engine_x86_64_linux.so sampphysics_engine.c -lm
 * and load it with -Dsampphysics.engine.library=<path to the .so>.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { TICK = 1, PUSH, PUSH_AT, SPEED, WAKE, MOVE, ADD_POD, REMOVE_POD, WEIGH, KIND, CHUNK, DROP_CHUNK, BLOCK,
       JOIN = 19, UNJOIN, JOINT_END, JOINT_CONTACTS, JOINT_DRIVE, READ_JOINT };
enum { STEP = 1, ROWS = 2, HITS = 4 };
#define ROW_BYTES 112

typedef struct {
    int id, weighed;
    double mass, centre[3], inertia[9];
    double pos[3], rot[4], vel[3], spin[3]; /* rot is x, y, z, w; vel and spin in world axes */
} Body;

typedef struct {
    double gravity[3], drag;
    Body *bodies;
    int count, room;
    int64_t *joints;
    int jointCount, jointRoom;
} Scene;

static int get_int(const char *p) { int v; memcpy(&v, p, 4); return v; }
static int64_t get_long(const char *p) { int64_t v; memcpy(&v, p, 8); return v; }
static double get_double(const char *p) { double v; memcpy(&v, p, 8); return v; }
static void get_doubles(const char *p, double *into, int n) { memcpy(into, p, 8 * (size_t) n); }

static Body *find(Scene *s, int id) {
    for (int i = 0; i < s->count; i++) {
        if (s->bodies[i].id == id) return &s->bodies[i];
    }
    return NULL;
}

static int find_joint(Scene *s, int64_t id) {
    for (int i = 0; i < s->jointCount; i++) {
        if (s->joints[i] == id) return i;
    }
    return -1;
}

/* v turned by the quaternion q (x, y, z, w). */
static void turn(const double *q, const double *v, double *out) {
    double t[3] = { 2 * (q[1] * v[2] - q[2] * v[1]), 2 * (q[2] * v[0] - q[0] * v[2]), 2 * (q[0] * v[1] - q[1] * v[0]) };
    out[0] = v[0] + q[3] * t[0] + q[1] * t[2] - q[2] * t[1];
    out[1] = v[1] + q[3] * t[1] + q[2] * t[0] - q[0] * t[2];
    out[2] = v[2] + q[3] * t[2] + q[0] * t[1] - q[1] * t[0];
}

/* An impulse and an angular impulse, both in body axes, added to a weighed body's motion. */
static void impulse(Body *b, const double *linear, const double *angular) {
    if (!b->weighed || b->mass <= 0) return;
    double dv[3] = { linear[0] / b->mass, linear[1] / b->mass, linear[2] / b->mass }, world[3];
    turn(b->rot, dv, world);
    for (int i = 0; i < 3; i++) b->vel[i] += world[i];
    const double *m = b->inertia;
    double det = m[0] * (m[4] * m[8] - m[5] * m[7]) - m[1] * (m[3] * m[8] - m[5] * m[6]) + m[2] * (m[3] * m[7] - m[4] * m[6]);
    if (det == 0 || !isfinite(det)) return;
    double inv[9] = {
        (m[4] * m[8] - m[5] * m[7]) / det, (m[2] * m[7] - m[1] * m[8]) / det, (m[1] * m[5] - m[2] * m[4]) / det,
        (m[5] * m[6] - m[3] * m[8]) / det, (m[0] * m[8] - m[2] * m[6]) / det, (m[2] * m[3] - m[0] * m[5]) / det,
        (m[3] * m[7] - m[4] * m[6]) / det, (m[1] * m[6] - m[0] * m[7]) / det, (m[0] * m[4] - m[1] * m[3]) / det };
    double dw[3];
    for (int i = 0; i < 3; i++) dw[i] = inv[3 * i] * angular[0] + inv[3 * i + 1] * angular[1] + inv[3 * i + 2] * angular[2];
    turn(b->rot, dw, world);
    for (int i = 0; i < 3; i++) b->spin[i] += world[i];
}

static void step(Scene *s, double dt) {
    for (int i = 0; i < s->count; i++) {
        Body *b = &s->bodies[i];
        double *q = b->rot, *w = b->spin;
        /* exact under constant gravity: a step from rest falls g * dt^2 / 2 */
        for (int k = 0; k < 3; k++) {
            double pull = b->weighed && b->mass > 0 ? s->gravity[k] * dt : 0;
            b->pos[k] += (b->vel[k] + pull / 2) * dt;
            b->vel[k] += pull;
        }
        /* q += dt/2 * (w, 0) * q, then normalised */
        double dq[4] = {
            w[0] * q[3] + w[1] * q[2] - w[2] * q[1],
            w[1] * q[3] + w[2] * q[0] - w[0] * q[2],
            w[2] * q[3] + w[0] * q[1] - w[1] * q[0],
            -(w[0] * q[0] + w[1] * q[1] + w[2] * q[2]) };
        double n = 0;
        for (int k = 0; k < 4; k++) {
            q[k] += 0.5 * dt * dq[k];
            n += q[k] * q[k];
        }
        n = sqrt(n);
        if (n > 0) {
            for (int k = 0; k < 4; k++) q[k] /= n;
        }
    }
}

JNIEXPORT jint JNICALL Java_dev_samp_sampphysics_bridge_NativeEngine_version(JNIEnv *env, jclass cls) {
    return 6;
}

JNIEXPORT jlong JNICALL Java_dev_samp_sampphysics_bridge_NativeEngine_open(JNIEnv *env, jclass cls,
        jdouble gx, jdouble gy, jdouble gz, jdouble drag, jdouble contactHertz, jdouble contactDamping,
        jint velocityPasses, jint positionPasses, jint relaxPasses) {
    Scene *s = calloc(1, sizeof(Scene));
    if (s == NULL) return 0;
    s->gravity[0] = gx;
    s->gravity[1] = gy;
    s->gravity[2] = gz;
    s->drag = drag; /* kept; this stand-in applies no drag */
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_dev_samp_sampphysics_bridge_NativeEngine_close(JNIEnv *env, jclass cls, jlong handle) {
    Scene *s = (Scene *) (intptr_t) handle;
    if (s == NULL) return;
    free(s->bodies);
    free(s->joints);
    free(s);
}

JNIEXPORT jint JNICALL Java_dev_samp_sampphysics_bridge_NativeEngine_run(JNIEnv *env, jclass cls, jlong handle,
        jobject in, jint usedBytes, jobject out, jdouble seconds, jint flags) {
    Scene *s = (Scene *) (intptr_t) handle;
    const char *orders = (*env)->GetDirectBufferAddress(env, in);
    char *report = (*env)->GetDirectBufferAddress(env, out);
    jlong room = (*env)->GetDirectBufferCapacity(env, out);
    jlong used = orders == NULL ? 0 : (*env)->GetDirectBufferCapacity(env, in);
    if (s == NULL || report == NULL || room < 28) return -1;
    if (usedBytes < used) used = usedBytes;

    int skipped = 0, failed = 0;
    char error[200];
    error[0] = 0;

    for (jlong at = 0; at < used;) {
        if (used - at < 8) {
            failed++;
            snprintf(error, sizeof error, "an order head at byte %lld runs past the %lld bytes sent", (long long) at, (long long) used);
            break;
        }
        int code = get_int(orders + at), length = get_int(orders + at + 4);
        const char *p = orders + at + 8;
        if (length < 0 || length > used - at - 8) {
            failed++;
            snprintf(error, sizeof error, "order %d at byte %lld declares %d bytes, past the %lld bytes sent", code, (long long) at, length, (long long) used);
            break;
        }
        at += 8 + (jlong) length;
        Body *b = NULL;
        int needs = code == ADD_POD || code == MOVE ? 60 : code == WEIGH ? 136 : code == PUSH || code == PUSH_AT || code == SPEED ? 56
                  : code == WAKE || code == REMOVE_POD ? 4 : code == JOIN ? 24 : code >= UNJOIN && code <= READ_JOINT ? 8
                  : (code >= TICK && code <= BLOCK) ? 0 : -1;
        if (needs < 0) {
            failed++;
            snprintf(error, sizeof error, "order %d at byte %lld is not a known order", code, (long long) (at - 8 - length));
            continue;
        }
        if (length < needs) {
            failed++;
            snprintf(error, sizeof error, "order %d at byte %lld has %d bytes, fewer than the %d it needs", code, (long long) (at - 8 - length), length, needs);
            continue;
        }
        if (code == MOVE || code == WEIGH || code == PUSH || code == PUSH_AT || code == SPEED || code == WAKE || code == REMOVE_POD) {
            b = find(s, get_int(p));
            if (b == NULL) {
                skipped++;
                continue;
            }
        }
        if (code >= UNJOIN && code <= READ_JOINT && find_joint(s, get_long(p)) < 0) {
            skipped++;
            continue;
        }
        switch (code) {
        case ADD_POD:
            b = find(s, get_int(p));
            if (b == NULL) {
                if (s->count == s->room) {
                    int grown = s->room ? s->room * 2 : 16;
                    Body *more = realloc(s->bodies, sizeof(Body) * (size_t) grown);
                    if (more == NULL) break;
                    s->bodies = more;
                    s->room = grown;
                }
                b = &s->bodies[s->count++];
            }
            memset(b, 0, sizeof(Body)); /* an id already present starts afresh */
            b->id = get_int(p);
            get_doubles(p + 4, b->pos, 3);
            get_doubles(p + 28, b->rot, 4);
            break;
        case REMOVE_POD:
            *b = s->bodies[--s->count];
            break;
        case MOVE:
            get_doubles(p + 4, b->pos, 3);
            get_doubles(p + 28, b->rot, 4);
            break;
        case WEIGH:
            b->weighed = get_int(p + 4);
            b->mass = get_double(p + 8);
            get_doubles(p + 16, b->centre, 3);
            get_doubles(p + 40, b->inertia, 9); /* bounds (6 ints at p + 112) are not used */
            break;
        case SPEED:
            for (int k = 0; k < 3; k++) {
                b->vel[k] += get_double(p + 8 + 8 * k);
                b->spin[k] += get_double(p + 32 + 8 * k);
            }
            break;
        case PUSH: {
            double push[3], twist[3];
            get_doubles(p + 8, push, 3);
            get_doubles(p + 32, twist, 3);
            impulse(b, push, twist);
            break;
        }
        case PUSH_AT: {
            double off[3], imp[3];
            get_doubles(p + 8, off, 3);
            get_doubles(p + 32, imp, 3);
            double arm[3] = { off[1] * imp[2] - off[2] * imp[1], off[2] * imp[0] - off[0] * imp[2], off[0] * imp[1] - off[1] * imp[0] };
            impulse(b, imp, arm);
            break;
        }
        case JOIN:
            if (find(s, get_int(p + 12)) == NULL || find(s, get_int(p + 16)) == NULL) {
                skipped++;
            } else if (find_joint(s, get_long(p)) < 0) {
                if (s->jointCount == s->jointRoom) {
                    int grown = s->jointRoom ? s->jointRoom * 2 : 16;
                    int64_t *more = realloc(s->joints, sizeof(int64_t) * (size_t) grown);
                    if (more == NULL) break;
                    s->joints = more;
                    s->jointRoom = grown;
                }
                s->joints[s->jointCount++] = get_long(p);
            }
            break;
        case UNJOIN: {
            int gone = find_joint(s, get_long(p));
            s->joints[gone] = s->joints[--s->jointCount];
            break;
        }
        default: /* TICK, WAKE, KIND, CHUNK, DROP_CHUNK, BLOCK, JOINT_*, READ_JOINT: accepted, nothing to do */
            break;
        }
    }

    if (flags & STEP) step(s, seconds);

    jlong at = 24;
    int words = failed ? (int) strlen(error) : 0;
    if (at + 4 + words > room) words = (int) (room - at - 4);
    memcpy(report + at, &words, 4);
    memcpy(report + at + 4, error, (size_t) words);
    at += 4 + words;

    int rows = 0;
    if (flags & ROWS) {
        if ((jlong) s->count * ROW_BYTES > room - at) {
            rows = -1;
        } else {
            for (int i = 0; i < s->count; i++, at += ROW_BYTES) {
                Body *b = &s->bodies[i];
                int zero = 0;
                memcpy(report + at, &b->id, 4);
                memcpy(report + at + 4, &zero, 4);
                memcpy(report + at + 8, b->pos, 24);
                memcpy(report + at + 32, b->rot, 32);
                memcpy(report + at + 64, b->vel, 24);
                memcpy(report + at + 88, b->spin, 24);
            }
            rows = s->count;
        }
    }
    int head[6] = { rows, 0, 0, skipped, failed, s->count };
    memcpy(report, head, sizeof head);
    return failed;
}
