/*
 * Stand-in for the SDK's native image-matching engine (libmatcher), loaded by Matcher.java.
 * It compares whole-picture thumbnails by correlation: each reference is a side x side grey
 * thumbnail, and a query scores the correlation coefficient (Pearson) of its own thumbnail with
 * each of them. State is process-wide, as Matcher holds no handle.
 *
 * Data of tag T in folder D, text files:
 *   D T.info   one reference name per line
 *   D T.desc   one line per reference, in the same order: side*side grey values 0-255
 *   D T.tree   one line: the thumbnail side
 *   D T.info.patch, D T.desc.patch   lines to append to .info and .desc
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RS_FAILED    1
#define RS_MATCHED   2
#define RS_SIMILAR   3
#define RS_NEED_MORE 4

#define MATCH_SCORE     0.90
#define NEED_MORE_SCORE 0.75
#define SIMILAR_SCORE   0.70
#define MATCH_FRAMES    3

static char tag_dir[4096];              /* D followed by T */

static int side = 0;
static int total = 0;
static char **names = NULL;
static double *thumbs = NULL;           /* total * side * side */

static double *scores = NULL;           /* this frame */
static double *sums = NULL;             /* running sums over frames */
static int frames = 0;

static int *answer = NULL;              /* indexes of the last matched or similar answer */
static int answer_count = 0;

/* Reads a whole file into a NUL-terminated buffer, or NULL. */
static char *read_file(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *text = malloc(size + 1);
    if (fread(text, 1, size, f) != (size_t) size) size = 0;
    text[size] = '\0';
    fclose(f);
    return text;
}

/* Splits text into lines in place (a last line without '\n' counts); returns the count. */
static int split_lines(char *text, char ***lines)
{
    int count = 0, cap = 16;
    *lines = malloc(cap * sizeof(char *));
    char *p = text;
    while (*p != '\0')
    {
        char *end = strchr(p, '\n');
        if (end != NULL) *end = '\0';
        size_t len = strlen(p);
        if (len > 0 && p[len - 1] == '\r') p[len - 1] = '\0';
        if (count == cap) *lines = realloc(*lines, (cap *= 2) * sizeof(char *));
        (*lines)[count++] = p;
        if (end == NULL) break;
        p = end + 1;
    }
    return count;
}

/* Parses one .desc line of exactly side*side values 0-255 into out (may be NULL); 1 if valid. */
static int parse_desc(const char *line, int n, double *out)
{
    const char *p = line;
    for (int i = 0; i < n; i++)
    {
        char *end;
        long v = strtol(p, &end, 10);
        if (end == p || v < 0 || v > 255) return 0;
        if (out != NULL) out[i] = (double) v;
        p = end;
    }
    while (*p == ' ' || *p == '\t') p++;
    return *p == '\0';
}

static int read_side(void)
{
    char path[4200];
    snprintf(path, sizeof(path), "%s.tree", tag_dir);
    char *text = read_file(path);
    if (text == NULL) return 0;
    int value = atoi(text);
    free(text);
    return value;
}

static void clear_sums(void)
{
    if (sums != NULL) memset(sums, 0, total * sizeof(double));
    frames = 0;
}

static void unload(void)
{
    for (int i = 0; i < total; i++) free(names[i]);
    free(names); free(thumbs); free(scores); free(sums); free(answer);
    names = NULL; thumbs = NULL; scores = NULL; sums = NULL; answer = NULL;
    total = 0; side = 0; frames = 0; answer_count = 0;
}

static int load(void)
{
    unload();
    char path[4200];
    int new_side = read_side();
    if (new_side <= 0) return 0;
    snprintf(path, sizeof(path), "%s.info", tag_dir);
    char *info = read_file(path);
    snprintf(path, sizeof(path), "%s.desc", tag_dir);
    char *desc = read_file(path);
    char **info_lines = NULL, **desc_lines = NULL;
    int ok = info != NULL && desc != NULL;
    int count = 0;
    if (ok)
    {
        count = split_lines(info, &info_lines);
        ok = count > 0 && split_lines(desc, &desc_lines) == count;
    }
    int n = new_side * new_side;
    double *values = ok ? malloc((size_t) count * n * sizeof(double)) : NULL;
    for (int i = 0; ok && i < count; i++) ok = parse_desc(desc_lines[i], n, values + (size_t) i * n);
    if (ok)
    {
        side = new_side;
        total = count;
        thumbs = values;
        names = malloc(count * sizeof(char *));
        for (int i = 0; i < count; i++) names[i] = strdup(info_lines[i]);
        scores = calloc(count, sizeof(double));
        sums = calloc(count, sizeof(double));
        answer = malloc(count * sizeof(int));
    }
    else
    {
        free(values);
    }
    free(info_lines); free(desc_lines); free(info); free(desc);
    return total;
}

static double correlation(const double *a, const double *b, int n)
{
    double ma = 0, mb = 0;
    for (int i = 0; i < n; i++) { ma += a[i]; mb += b[i]; }
    ma /= n; mb /= n;
    double ab = 0, aa = 0, bb = 0;
    for (int i = 0; i < n; i++)
    {
        ab += (a[i] - ma) * (b[i] - mb);
        aa += (a[i] - ma) * (a[i] - ma);
        bb += (b[i] - mb) * (b[i] - mb);
    }
    if (aa <= 0 || bb <= 0) return 0;
    return ab / sqrt(aa * bb);
}

/* The reference with the highest value in values, or -1 when none is loaded. */
static int best_of(const double *values)
{
    int best = -1;
    for (int i = 0; i < total; i++)
        if (best < 0 || values[i] > values[best]) best = i;
    return best;
}

static int answer_one(int index, int status)
{
    answer[0] = index;
    answer_count = 1;
    clear_sums();
    return status;
}

JNIEXPORT void JNICALL Java_co_solnero_sdk_Matcher_setTagDir(JNIEnv *env, jobject self, jstring tag, jstring dir)
{
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(tag_dir, sizeof(tag_dir), "%s%s", d, t);
    (*env)->ReleaseStringUTFChars(env, tag, t);
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

JNIEXPORT jint JNICALL Java_co_solnero_sdk_Matcher_loadData(JNIEnv *env, jobject self)
{
    return load();
}

JNIEXPORT jint JNICALL Java_co_solnero_sdk_Matcher_getTotalImages(JNIEnv *env, jobject self)
{
    return total;
}

JNIEXPORT void JNICALL Java_co_solnero_sdk_Matcher_resetSimilarity(JNIEnv *env, jobject self)
{
    clear_sums();
}

/* Four bytes a pixel; grey is the mean of all four, whatever order the channels come in. */
JNIEXPORT void JNICALL Java_co_solnero_sdk_Matcher_recognize(JNIEnv *env, jobject self, jbyteArray image, jint width, jint height, jint prefer)
{
    if (total == 0 || width <= 0 || height <= 0) return;
    if ((*env)->GetArrayLength(env, image) < (jsize) width * height * 4) return;
    int n = side * side;
    double *cell = calloc(n, sizeof(double));
    int *count = calloc(n, sizeof(int));
    jbyte *bytes = (*env)->GetByteArrayElements(env, image, NULL);
    const unsigned char *p = (const unsigned char *) bytes;
    for (int y = 0; y < height; y++)
    {
        int row = (int) ((long) y * side / height) * side;
        for (int x = 0; x < width; x++, p += 4)
        {
            int c = row + (int) ((long) x * side / width);
            cell[c] += (p[0] + p[1] + p[2] + p[3]) / 4.0;
            count[c]++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, image, bytes, JNI_ABORT);
    for (int i = 0; i < n; i++) if (count[i] > 0) cell[i] /= count[i];
    for (int i = 0; i < total; i++)
    {
        scores[i] = correlation(cell, thumbs + (size_t) i * n, n);
        sums[i] += scores[i];
    }
    frames++;
    free(cell);
    free(count);
}

JNIEXPORT jint JNICALL Java_co_solnero_sdk_Matcher_checkMatched(JNIEnv *env, jobject self)
{
    answer_count = 0;
    int best = best_of(scores);
    if (best < 0) return RS_FAILED;
    if (scores[best] >= MATCH_SCORE) return answer_one(best, RS_MATCHED);
    int steady = best_of(sums);
    if (frames > 0 && sums[steady] / frames >= NEED_MORE_SCORE)
    {
        if (frames < MATCH_FRAMES) return RS_NEED_MORE;
        return answer_one(steady, RS_MATCHED);
    }
    clear_sums();
    return RS_FAILED;
}

JNIEXPORT jint JNICALL Java_co_solnero_sdk_Matcher_checkSimilar(JNIEnv *env, jobject self)
{
    answer_count = 0;
    int best = best_of(scores);
    if (best < 0) return RS_FAILED;
    if (scores[best] >= MATCH_SCORE) return answer_one(best, RS_MATCHED);
    clear_sums();
    if (scores[best] < SIMILAR_SCORE) return RS_FAILED;
    /* every reference at or above the similar score, best first */
    for (int i = 0; i < total; i++)
    {
        if (scores[i] < SIMILAR_SCORE) continue;
        int at = answer_count++;
        while (at > 0 && scores[answer[at - 1]] < scores[i]) { answer[at] = answer[at - 1]; at--; }
        answer[at] = i;
    }
    return RS_SIMILAR;
}

JNIEXPORT jobjectArray JNICALL Java_co_solnero_sdk_Matcher_getNames(JNIEnv *env, jobject self)
{
    if (answer_count == 0) return NULL;
    jobjectArray result = (*env)->NewObjectArray(env, answer_count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < answer_count; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[answer[i]]));
    return result;
}

/* Appends text to the file dst, whose content is old, starting on a line of its own. */
static void append_file(const char *dst, const char *old, const char *text)
{
    FILE *f = fopen(dst, "ab");
    if (old[0] != '\0' && old[strlen(old) - 1] != '\n') fputc('\n', f);
    fputs(text, f);
    fclose(f);
}

JNIEXPORT jboolean JNICALL Java_co_solnero_sdk_Matcher_applyPatch(JNIEnv *env, jobject self)
{
    const char *ext[4] = { "info", "info.patch", "desc", "desc.patch" };
    char path[4][4200];
    char *text[4], *copy[4];
    char **lines[4] = { NULL, NULL, NULL, NULL };
    int count[4] = { 0, 0, 0, 0 };
    int n = read_side();
    n = n * n;
    int ok = n > 0;
    for (int i = 0; i < 4; i++)
    {
        snprintf(path[i], sizeof(path[i]), "%s.%s", tag_dir, ext[i]);
        text[i] = read_file(path[i]);
        copy[i] = text[i] != NULL ? strdup(text[i]) : NULL;
        if (copy[i] == NULL) ok = 0;
        else count[i] = split_lines(copy[i], &lines[i]);
    }
    ok = ok && count[0] + count[1] == count[2] + count[3];
    for (int i = 2; ok && i < 4; i++)
        for (int j = 0; ok && j < count[i]; j++) ok = parse_desc(lines[i][j], n, NULL);
    if (ok)
    {
        append_file(path[0], text[0], text[1]);
        append_file(path[2], text[2], text[3]);
        remove(path[1]);
        remove(path[3]);
    }
    for (int i = 0; i < 4; i++) { free(lines[i]); free(copy[i]); free(text[i]); }
    return ok ? JNI_TRUE : JNI_FALSE;
}
