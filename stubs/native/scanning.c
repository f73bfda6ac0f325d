/*
 * STAND-IN for the image SDK's native library "scanning", which the project does not have.
 * A plain replacement that lets the app's code run: it computes its answers from its inputs with
 * simple methods, and is not the SDK's engine.
 *
 * - Anchor: the licence check. create() refuses every key; only the default anchor (0) exists.
 * - MetaImage: ARGB pixels and metadata in a Picture.
 * - ImageProcessing: the document is the bounding box of the pixels lighter than the mean
 *   luminance; correction crops to the corners' bounding box; the filters threshold at the mean.
 * - DocumentCutout, CutoutAverage, AutoShotDetector: corner checks and histories.
 * - ImageWriterNative: PDF (one image a page), TIFF (one directory a page) and PNG (through
 *   Bitmap.compress).
 * Corners reach this file in native order: upper-left, upper-right, bottom-left, bottom-right.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define REFINE_ORIGINAL 0x40000000
#define COLOR_1BIT 1
#define COLOR_MONO 2
#define COLOR_RGBA 3
#define WRITER_TIFF 257
#define WRITER_PDF 258
#define WRITER_PNG_EXT 259

typedef struct {
    int width, height;
    jint *pixels; /* ARGB; NULL once the bitmap is recycled */
    int orientation, colorHint, page, device, flash, iso;
    jboolean strongShadows;
    jobject uri; /* global reference, or NULL */
} Picture;

/* ---------------------------------------------------------------- helpers */

static void throw_sdk(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/alvizo/imagesdk/ImageSdkException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, message);
}

static void throw_npe(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), message);
}

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* A Number under the key, or the default. */
static double bundle_number(JNIEnv *env, jobject bundle, const char *key, double fallback) {
    if (bundle == NULL) return fallback;
    jclass cls = (*env)->GetObjectClass(env, bundle);
    jmethodID get = (*env)->GetMethodID(env, cls, "get", "(Ljava/lang/String;)Ljava/lang/Object;");
    jobject value = (*env)->CallObjectMethod(env, bundle, get, (*env)->NewStringUTF(env, key));
    jclass number = (*env)->FindClass(env, "java/lang/Number");
    if (value == NULL || !(*env)->IsInstanceOf(env, value, number)) return fallback;
    return (*env)->CallDoubleMethod(env, value, (*env)->GetMethodID(env, number, "doubleValue", "()D"));
}

static void bundle_put_boolean(JNIEnv *env, jobject bundle, const char *key, jboolean value) {
    jclass cls = (*env)->GetObjectClass(env, bundle);
    jmethodID put = (*env)->GetMethodID(env, cls, "putBoolean", "(Ljava/lang/String;Z)V");
    (*env)->CallVoidMethod(env, bundle, put, (*env)->NewStringUTF(env, key), value);
}

static jobject new_point(JNIEnv *env, int x, int y) {
    jclass cls = (*env)->FindClass(env, "android/graphics/Point");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(II)V"), x, y);
}

/* Reads a Point into xy[0], xy[1]; false with an exception pending for null. */
static int point_xy(JNIEnv *env, jobject point, int *xy) {
    if (point == NULL) { throw_npe(env, "point"); return 0; }
    jclass cls = (*env)->GetObjectClass(env, point);
    xy[0] = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, cls, "x", "I"));
    xy[1] = (*env)->GetIntField(env, point, (*env)->GetFieldID(env, cls, "y", "I"));
    return 1;
}

/* Reads n Points into xy (x0, y0, x1, y1, ...); false with an exception pending on bad input. */
static int read_points(JNIEnv *env, jobjectArray points, int n, int *xy) {
    if (points == NULL) { throw_npe(env, "corners"); return 0; }
    if ((*env)->GetArrayLength(env, points) != n) { throw_sdk(env, "Wrong number of corners"); return 0; }
    for (int i = 0; i < n; i++) {
        if (!point_xy(env, (*env)->GetObjectArrayElement(env, points, i), xy + 2 * i)) return 0;
    }
    return 1;
}

static int luminance(jint argb) {
    return (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
}

static int mean_luminance(const jint *pixels, long count) {
    long long sum = 0;
    for (long i = 0; i < count; i++) sum += luminance(pixels[i]);
    return count > 0 ? (int) (sum / count) : 0;
}

static jint *bitmap_pixels(JNIEnv *env, jobject bitmap, int *width, int *height) {
    *width = call_int(env, bitmap, "getWidth");
    *height = call_int(env, bitmap, "getHeight");
    long count = (long) *width * *height;
    jintArray array = (*env)->NewIntArray(env, (jsize) count);
    if (array == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, *width, 0, 0, *width, *height);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *pixels = malloc(sizeof(jint) * (count > 0 ? count : 1));
    (*env)->GetIntArrayRegion(env, array, 0, (jsize) count, pixels);
    return pixels;
}

static jobject new_bitmap(JNIEnv *env, const jint *pixels, int width, int height) {
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config,
        (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, array, 0, width * height, pixels);
    jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    jmethodID create = (*env)->GetStaticMethodID(env, cls, "createBitmap",
        "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, cls, create, array, width, height, argb);
}

static jobject new_file(JNIEnv *env, const char *path) {
    jclass cls = (*env)->FindClass(env, "java/io/File");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"),
                             (*env)->NewStringUTF(env, path));
}

/* ---------------------------------------------------------------- Anchor */

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_Anchor_create(JNIEnv *env, jclass cls, jobject app, jstring key) {
    /* The licence server can't be had: every key is refused. */
    throw_sdk(env, "The licence key was refused");
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_Anchor_duplicate(JNIEnv *env, jclass cls, jlong anchor) {
    return anchor;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_Anchor_destroy(JNIEnv *env, jclass cls, jlong anchor) {
}

/* ---------------------------------------------------------------- MetaImage */

static Picture *picture_of(JNIEnv *env, jobject image) {
    if (image == NULL) { throw_npe(env, "image"); return NULL; }
    jclass cls = (*env)->GetObjectClass(env, image);
    Picture *picture = (Picture *) (intptr_t) (*env)->GetLongField(env, image, (*env)->GetFieldID(env, cls, "_picture", "J"));
    if (picture == NULL) throw_sdk(env, "No picture");
    return picture;
}

static Picture *picture_new(int width, int height, jint *pixels) {
    Picture *picture = calloc(1, sizeof(Picture));
    picture->width = width;
    picture->height = height;
    picture->pixels = pixels;
    return picture;
}

/* Copies the metadata of from into to. */
static void picture_copy_meta(JNIEnv *env, Picture *to, const Picture *from) {
    to->orientation = from->orientation;
    to->colorHint = from->colorHint;
    to->page = from->page;
    to->device = from->device;
    to->flash = from->flash;
    to->iso = from->iso;
    to->strongShadows = from->strongShadows;
    to->uri = from->uri != NULL ? (*env)->NewGlobalRef(env, from->uri) : NULL;
}

static jobject new_meta_image(JNIEnv *env, Picture *picture) {
    jclass cls = (*env)->FindClass(env, "com/alvizo/imagesdk/MetaImage");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong) (intptr_t) picture);
}

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_MetaImage_create(JNIEnv *env, jobject thiz, jobject bitmap, jobject meta) {
    if (bitmap == NULL) { throw_npe(env, "bitmap"); return 0; }
    int width, height;
    jint *pixels = bitmap_pixels(env, bitmap, &width, &height);
    if (pixels == NULL) return 0;
    Picture *picture = picture_new(width, height, pixels);
    picture->orientation = (int) bundle_number(env, meta, "ORIENTATION", 0);
    picture->flash = (int) bundle_number(env, meta, "FLASH", 0);
    picture->iso = (int) bundle_number(env, meta, "ISO", 0);
    if (meta != NULL) {
        /* SOURCE is a Uri from a file, or the Uri's text from a content resolver. */
        jclass cls = (*env)->GetObjectClass(env, meta);
        jobject source = (*env)->CallObjectMethod(env, meta,
            (*env)->GetMethodID(env, cls, "get", "(Ljava/lang/String;)Ljava/lang/Object;"),
            (*env)->NewStringUTF(env, "SOURCE"));
        jclass uri = (*env)->FindClass(env, "android/net/Uri");
        if (source != NULL && (*env)->IsInstanceOf(env, source, (*env)->FindClass(env, "java/lang/String"))) {
            source = (*env)->CallStaticObjectMethod(env, uri,
                (*env)->GetStaticMethodID(env, uri, "parse", "(Ljava/lang/String;)Landroid/net/Uri;"), source);
        }
        if (source != NULL && (*env)->IsInstanceOf(env, source, uri)) picture->uri = (*env)->NewGlobalRef(env, source);
    }
    return (jlong) (intptr_t) picture;
}

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_MetaImage_duplicate(JNIEnv *env, jclass cls, jlong other) {
    Picture *from = (Picture *) (intptr_t) other;
    if (from == NULL) { throw_sdk(env, "No picture"); return 0; }
    jint *pixels = NULL;
    if (from->pixels != NULL) {
        pixels = malloc(sizeof(jint) * ((long) from->width * from->height + 1));
        memcpy(pixels, from->pixels, sizeof(jint) * (long) from->width * from->height);
    }
    Picture *picture = picture_new(from->width, from->height, pixels);
    picture_copy_meta(env, picture, from);
    return (jlong) (intptr_t) picture;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_MetaImage_destroy(JNIEnv *env, jclass cls, jlong handle) {
    Picture *picture = (Picture *) (intptr_t) handle;
    if (picture == NULL) return;
    if (picture->uri != NULL) (*env)->DeleteGlobalRef(env, picture->uri);
    free(picture->pixels);
    free(picture);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_imagesdk_MetaImage_createBitmap(JNIEnv *env, jobject thiz) {
    Picture *picture = picture_of(env, thiz);
    if (picture == NULL) return NULL;
    if (picture->pixels == NULL) { throw_sdk(env, "The bitmap was recycled"); return NULL; }
    return new_bitmap(env, picture->pixels, picture->width, picture->height);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_imagesdk_MetaImage_displayBitmap(JNIEnv *env, jobject thiz) {
    return Java_com_alvizo_imagesdk_MetaImage_createBitmap(env, thiz);
}

JNIEXPORT jboolean JNICALL Java_com_alvizo_imagesdk_MetaImage_hasBitmap(JNIEnv *env, jobject thiz) {
    Picture *picture = picture_of(env, thiz);
    return picture != NULL && picture->pixels != NULL;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_MetaImage_replaceBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
    Picture *picture = picture_of(env, thiz);
    if (picture == NULL) return;
    jint *pixels = NULL;
    int width = 0, height = 0;
    if (bitmap != NULL && (pixels = bitmap_pixels(env, bitmap, &width, &height)) == NULL) return;
    free(picture->pixels);
    picture->pixels = pixels;
    picture->width = width;
    picture->height = height;
}

#define PICTURE_INT(getter, setter, field) \
    JNIEXPORT jint JNICALL Java_com_alvizo_imagesdk_MetaImage_##getter(JNIEnv *env, jobject thiz) { \
        Picture *picture = picture_of(env, thiz); \
        return picture != NULL ? picture->field : 0; \
    } \
    JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_MetaImage_##setter(JNIEnv *env, jobject thiz, jint value) { \
        Picture *picture = picture_of(env, thiz); \
        if (picture != NULL) picture->field = value; \
    }

PICTURE_INT(getColorHint, setColorHint, colorHint)
PICTURE_INT(getExifOrientation, setExifOrientation, orientation)
PICTURE_INT(getPageNumber, setPageNumber, page)
PICTURE_INT(getDevice, setDevice, device)
PICTURE_INT(getFlash, setFlash, flash)
PICTURE_INT(getIso, setIso, iso)

JNIEXPORT jboolean JNICALL Java_com_alvizo_imagesdk_MetaImage_getStrongShadows(JNIEnv *env, jobject thiz) {
    Picture *picture = picture_of(env, thiz);
    return picture != NULL && picture->strongShadows;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_MetaImage_setStrongShadows(JNIEnv *env, jobject thiz, jboolean value) {
    Picture *picture = picture_of(env, thiz);
    if (picture != NULL) picture->strongShadows = value;
}

JNIEXPORT jobject JNICALL Java_com_alvizo_imagesdk_MetaImage_getMetadataUri(JNIEnv *env, jobject thiz) {
    Picture *picture = picture_of(env, thiz);
    return picture != NULL ? picture->uri : NULL;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_MetaImage_setMetadataUri(JNIEnv *env, jobject thiz, jobject uri) {
    Picture *picture = picture_of(env, thiz);
    if (picture == NULL) return;
    if (picture->uri != NULL) (*env)->DeleteGlobalRef(env, picture->uri);
    picture->uri = uri != NULL ? (*env)->NewGlobalRef(env, uri) : NULL;
}

/* ---------------------------------------------------------------- ImageProcessing */

JNIEXPORT jobject JNICALL Java_com_alvizo_imagesdk_ImageProcessing_nBounds(JNIEnv *env, jobject thiz, jobject image) {
    Picture *picture = picture_of(env, image);
    return picture != NULL ? new_point(env, picture->width, picture->height) : NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_alvizo_imagesdk_ImageProcessing_nDetect(JNIEnv *env, jobject thiz, jobject image, jobject params) {
    Picture *picture = picture_of(env, image);
    if (picture == NULL) return NULL;
    if (picture->pixels == NULL) { throw_sdk(env, "The bitmap was recycled"); return NULL; }
    int w = picture->width, h = picture->height;
    int mean = mean_luminance(picture->pixels, (long) w * h);
    int left = w, top = h, right = -1, bottom = -1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            if (luminance(picture->pixels[(long) y * w + x]) > mean) {
                if (x < left) left = x;
                if (x > right) right = x;
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }
    }
    if (right < 0) { throw_sdk(env, "No document in a uniform picture"); return NULL; }
    double share = (double) (right - left + 1) * (bottom - top + 1) / ((double) w * h);
    bundle_put_boolean(env, params, "isSmartCropMode",
                       share >= bundle_number(env, params, "fullness-threshold", 0.5));
    jobjectArray corners = (*env)->NewObjectArray(env, 4, (*env)->FindClass(env, "android/graphics/Point"), NULL);
    (*env)->SetObjectArrayElement(env, corners, 0, new_point(env, left, top));
    (*env)->SetObjectArrayElement(env, corners, 1, new_point(env, right, top));
    (*env)->SetObjectArrayElement(env, corners, 2, new_point(env, left, bottom));
    (*env)->SetObjectArrayElement(env, corners, 3, new_point(env, right, bottom));
    return corners;
}

JNIEXPORT jobject JNICALL Java_com_alvizo_imagesdk_ImageProcessing_nRefine(JNIEnv *env, jobject thiz, jobject source, jint mode, jobjectArray corners) {
    Picture *from = picture_of(env, source);
    if (from == NULL) return NULL;
    if (from->pixels == NULL) { throw_sdk(env, "The bitmap was recycled"); return NULL; }
    int filter = mode - REFINE_ORIGINAL;
    if (filter < 0 || filter > 3) { throw_sdk(env, "Unknown refine mode"); return NULL; }
    int left = 0, top = 0, right = from->width - 1, bottom = from->height - 1;
    if (corners != NULL) {
        int xy[8];
        if (!read_points(env, corners, 4, xy)) return NULL;
        left = right = xy[0];
        top = bottom = xy[1];
        for (int i = 1; i < 4; i++) {
            if (xy[2 * i] < left) left = xy[2 * i];
            if (xy[2 * i] > right) right = xy[2 * i];
            if (xy[2 * i + 1] < top) top = xy[2 * i + 1];
            if (xy[2 * i + 1] > bottom) bottom = xy[2 * i + 1];
        }
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (right >= from->width) right = from->width - 1;
        if (bottom >= from->height) bottom = from->height - 1;
        if (right < left || bottom < top) { throw_sdk(env, "The corners lie outside the image"); return NULL; }
    }
    int w = right - left + 1, h = bottom - top + 1;
    jint *pixels = malloc(sizeof(jint) * (long) w * h);
    for (int y = 0; y < h; y++) {
        memcpy(pixels + (long) y * w, from->pixels + (long) (top + y) * from->width + left, sizeof(jint) * w);
    }
    int mean = mean_luminance(pixels, (long) w * h);
    for (long i = 0; filter != 0 && i < (long) w * h; i++) {
        int l = luminance(pixels[i]);
        if (filter == 1) pixels[i] = l > mean ? (jint) 0xffffffff : (jint) 0xff000000;
        else if (filter == 2) pixels[i] = (jint) (0xff000000u | (unsigned) l << 16 | (unsigned) l << 8 | (unsigned) l);
        else if (l > mean) pixels[i] = (jint) 0xffffffff; /* colour: the paper turns white, the ink keeps its colour */
    }
    Picture *picture = picture_new(w, h, pixels);
    picture_copy_meta(env, picture, from);
    if (filter != 0) picture->colorHint = filter == 1 ? COLOR_1BIT : filter == 2 ? COLOR_MONO : COLOR_RGBA;
    return new_meta_image(env, picture);
}

/* ---------------------------------------------------------------- DocumentCutout */

/* The quadrilateral in drawing order: upper-left, upper-right, bottom-right, bottom-left. */
static void outline(const int *xy, double *px, double *py) {
    static const int order[4] = {0, 1, 3, 2};
    for (int i = 0; i < 4; i++) {
        px[i] = xy[2 * order[i]];
        py[i] = xy[2 * order[i] + 1];
    }
}

static double cross_at(const double *px, const double *py, int i) {
    int a = (i + 3) % 4, b = (i + 1) % 4;
    return (px[i] - px[a]) * (py[b] - py[i]) - (py[i] - py[a]) * (px[b] - px[i]);
}

JNIEXPORT jboolean JNICALL Java_com_alvizo_imagesdk_DocumentCutout_nValidate(JNIEnv *env, jclass cls, jobjectArray corners, jobject size) {
    int xy[8], bound[2];
    if (!read_points(env, corners, 4, xy) || !point_xy(env, size, bound)) return JNI_FALSE;
    for (int i = 0; i < 4; i++) {
        if (xy[2 * i] < 0 || xy[2 * i + 1] < 0 || xy[2 * i] >= bound[0] || xy[2 * i + 1] >= bound[1]) return JNI_FALSE;
    }
    double px[4], py[4];
    outline(xy, px, py);
    int positive = 0, negative = 0;
    for (int i = 0; i < 4; i++) {
        double c = cross_at(px, py, i);
        if (c > 0) positive++;
        if (c < 0) negative++;
    }
    return positive == 4 || negative == 4;
}

JNIEXPORT jboolean JNICALL Java_com_alvizo_imagesdk_DocumentCutout_nRegulate(JNIEnv *env, jclass cls, jobjectArray corners, jobject bound) {
    int xy[8], max[2];
    if (!read_points(env, corners, 4, xy) || !point_xy(env, bound, max)) return JNI_FALSE;
    for (int i = 0; i < 4; i++) {
        int x = xy[2 * i] < 0 ? 0 : xy[2 * i] >= max[0] ? max[0] - 1 : xy[2 * i];
        int y = xy[2 * i + 1] < 0 ? 0 : xy[2 * i + 1] >= max[1] ? max[1] - 1 : xy[2 * i + 1];
        (*env)->SetObjectArrayElement(env, corners, i, new_point(env, x, y));
    }
    return JNI_TRUE;
}

typedef struct {
    jboolean fullness, distortion;
} Geometry;

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_DocumentCutout_nCheckGeometry(JNIEnv *env, jclass cls, jobjectArray corners, jobject size, jobject attribs) {
    int xy[8], bound[2];
    if (!read_points(env, corners, 4, xy) || !point_xy(env, size, bound)) return 0;
    double px[4], py[4], area = 0;
    outline(xy, px, py);
    for (int i = 0; i < 4; i++) area += px[i] * py[(i + 1) % 4] - px[(i + 1) % 4] * py[i];
    area = fabs(area) / 2;
    Geometry *geometry = calloc(1, sizeof(Geometry));
    geometry->fullness = area >= bundle_number(env, attribs, "fullness-threshold", 0.5) * bound[0] * bound[1];
    double tolerance = bundle_number(env, attribs, "distortion-threshold", 20);
    geometry->distortion = JNI_TRUE;
    for (int i = 0; i < 4; i++) {
        int a = (i + 3) % 4, b = (i + 1) % 4;
        double ux = px[a] - px[i], uy = py[a] - py[i], vx = px[b] - px[i], vy = py[b] - py[i];
        double lengths = sqrt(ux * ux + uy * uy) * sqrt(vx * vx + vy * vy);
        double angle = lengths > 0 ? acos((ux * vx + uy * vy) / lengths) * 180 / M_PI : 0;
        if (fabs(angle - 90) > tolerance) geometry->distortion = JNI_FALSE;
    }
    return (jlong) (intptr_t) geometry;
}

JNIEXPORT jboolean JNICALL Java_com_alvizo_imagesdk_DocumentCutout_nIsFullnessChecked(JNIEnv *env, jclass cls, jlong handle) {
    return handle != 0 && ((Geometry *) (intptr_t) handle)->fullness;
}

JNIEXPORT jboolean JNICALL Java_com_alvizo_imagesdk_DocumentCutout_nIsDistortionChecked(JNIEnv *env, jclass cls, jlong handle) {
    return handle != 0 && ((Geometry *) (intptr_t) handle)->distortion;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_DocumentCutout_nFreeGeometry(JNIEnv *env, jclass cls, jlong handle) {
    free((Geometry *) (intptr_t) handle);
}

/* ---------------------------------------------------------------- CutoutAverage */

typedef struct {
    int count, period, size, head; /* a ring of the last period sets of count corners */
    float *xy;                      /* period * count * 2 */
    char *present;                  /* 0 marks a miss */
} Average;

static void average_push(Average *average, const float *xy) {
    int slot;
    if (average->size < average->period) {
        slot = (average->head + average->size++) % average->period;
    } else {
        slot = average->head;
        average->head = (average->head + 1) % average->period;
    }
    average->present[slot] = xy != NULL;
    if (xy != NULL) memmove(average->xy + (long) slot * average->count * 2, xy, sizeof(float) * average->count * 2);
}

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_CutoutAverage_nCreate(JNIEnv *env, jclass cls, jint optimalMs, jint cornersCount, jint appendPeriod) {
    if (cornersCount <= 0 || appendPeriod <= 0) { throw_sdk(env, "Invalid cache size"); return 0; }
    Average *average = calloc(1, sizeof(Average));
    average->count = cornersCount;
    average->period = appendPeriod;
    average->xy = calloc((size_t) appendPeriod * cornersCount * 2, sizeof(float));
    average->present = calloc((size_t) appendPeriod, 1);
    return (jlong) (intptr_t) average;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_CutoutAverage_nDestroy(JNIEnv *env, jclass cls, jlong handle) {
    Average *average = (Average *) (intptr_t) handle;
    if (average == NULL) return;
    free(average->xy);
    free(average->present);
    free(average);
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_CutoutAverage_nAppend(JNIEnv *env, jclass cls, jlong handle, jobjectArray corners) {
    Average *average = (Average *) (intptr_t) handle;
    int n = corners != NULL ? (*env)->GetArrayLength(env, corners) : 0;
    if (n == 0) { average_push(average, NULL); return; }
    if (n != average->count) { throw_sdk(env, "Wrong number of corners"); return; }
    jclass point = (*env)->FindClass(env, "android/graphics/PointF");
    jfieldID fx = (*env)->GetFieldID(env, point, "x", "F"), fy = (*env)->GetFieldID(env, point, "y", "F");
    float *xy = malloc(sizeof(float) * n * 2);
    for (int i = 0; i < n; i++) {
        jobject p = (*env)->GetObjectArrayElement(env, corners, i);
        if (p == NULL) { free(xy); throw_npe(env, "corner"); return; }
        xy[2 * i] = (*env)->GetFloatField(env, p, fx);
        xy[2 * i + 1] = (*env)->GetFloatField(env, p, fy);
    }
    average_push(average, xy);
    free(xy);
}

JNIEXPORT jint JNICALL Java_com_alvizo_imagesdk_CutoutAverage_nFullness(JNIEnv *env, jclass cls, jlong handle, jint optimalMs) {
    Average *average = (Average *) (intptr_t) handle;
    int present = 0;
    for (int i = 0; i < average->size; i++) present += average->present[(average->head + i) % average->period];
    return present * 100 / average->period;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_CutoutAverage_nReset(JNIEnv *env, jclass cls, jlong handle, jboolean resetSmoothing) {
    Average *average = (Average *) (intptr_t) handle;
    average->size = 0;
    average->head = 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_alvizo_imagesdk_CutoutAverage_nAverage(JNIEnv *env, jclass cls, jlong handle) {
    Average *average = (Average *) (intptr_t) handle;
    int present = 0;
    double *sum = calloc((size_t) average->count * 2, sizeof(double));
    for (int i = 0; i < average->size; i++) {
        int slot = (average->head + i) % average->period;
        if (!average->present[slot]) continue;
        present++;
        for (int k = 0; k < average->count * 2; k++) sum[k] += average->xy[(long) slot * average->count * 2 + k];
    }
    jobjectArray result = NULL;
    if (present > 0) {
        jclass point = (*env)->FindClass(env, "android/graphics/PointF");
        jmethodID init = (*env)->GetMethodID(env, point, "<init>", "(FF)V");
        result = (*env)->NewObjectArray(env, average->count, point, NULL);
        for (int i = 0; i < average->count; i++) {
            (*env)->SetObjectArrayElement(env, result, i, (*env)->NewObject(env, point, init,
                (jfloat) (sum[2 * i] / present), (jfloat) (sum[2 * i + 1] / present)));
        }
    }
    free(sum);
    return result;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_CutoutAverage_nDuplicate(JNIEnv *env, jclass cls, jlong handle) {
    Average *average = (Average *) (intptr_t) handle;
    if (average->size == 0) return;
    int last = (average->head + average->size - 1) % average->period;
    average_push(average, average->present[last] ? average->xy + (long) last * average->count * 2 : NULL);
}

/* ---------------------------------------------------------------- AutoShotDetector */

typedef struct {
    int frames, size;   /* the last size (at most frames) corner sets, oldest first */
    double tolerance;   /* pixels */
    int *xy;            /* frames * 8 */
} Shot;

static void shot_configure(Shot *shot, int frames, double tolerance) {
    free(shot->xy);
    shot->frames = frames > 0 ? frames : 1;
    shot->tolerance = tolerance;
    shot->size = 0;
    shot->xy = calloc((size_t) shot->frames * 8, sizeof(int));
}

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_AutoShotDetector_create(JNIEnv *env, jclass cls) {
    Shot *shot = calloc(1, sizeof(Shot));
    shot_configure(shot, 3, 10);
    return (jlong) (intptr_t) shot;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_AutoShotDetector_destroy(JNIEnv *env, jclass cls, jlong handle) {
    Shot *shot = (Shot *) (intptr_t) handle;
    if (shot == NULL) return;
    free(shot->xy);
    free(shot);
}

/* "shot-frames": how many sets in a row must agree (3); "shot-tolerance": by how many pixels (10). */
JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_AutoShotDetector_setParams(JNIEnv *env, jclass cls, jlong handle, jobject params) {
    shot_configure((Shot *) (intptr_t) handle, (int) bundle_number(env, params, "shot-frames", 3),
                   bundle_number(env, params, "shot-tolerance", 10));
}

JNIEXPORT jboolean JNICALL Java_com_alvizo_imagesdk_AutoShotDetector_addDetectedCorners(JNIEnv *env, jclass cls, jlong handle, jobjectArray corners) {
    Shot *shot = (Shot *) (intptr_t) handle;
    if (corners == NULL) { shot->size = 0; return JNI_FALSE; } /* a miss breaks the run */
    int xy[8];
    if (!read_points(env, corners, 4, xy)) return JNI_FALSE;
    if (shot->size == shot->frames) {
        memmove(shot->xy, shot->xy + 8, sizeof(int) * 8 * (shot->frames - 1));
        shot->size--;
    }
    memcpy(shot->xy + 8 * shot->size++, xy, sizeof xy);
    if (shot->size < shot->frames) return JNI_FALSE;
    for (int a = 0; a < shot->size; a++) {
        for (int b = a + 1; b < shot->size; b++) {
            for (int i = 0; i < 4; i++) {
                double dx = shot->xy[8 * a + 2 * i] - shot->xy[8 * b + 2 * i];
                double dy = shot->xy[8 * a + 2 * i + 1] - shot->xy[8 * b + 2 * i + 1];
                if (sqrt(dx * dx + dy * dy) > shot->tolerance) return JNI_FALSE;
            }
        }
    }
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- ImageWriterNative */

typedef struct {
    int type, count;
    char *path;
    Picture **pages;
} Writer;

static Writer *writer_of(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (Writer *) (intptr_t) (*env)->GetLongField(env, thiz, (*env)->GetFieldID(env, cls, "_writer", "J"));
}

static void writer_add(Writer *writer, Picture *page) {
    writer->pages = realloc(writer->pages, sizeof(Picture *) * (writer->count + 1));
    writer->pages[writer->count++] = page;
}

JNIEXPORT jlong JNICALL Java_com_alvizo_imagesdk_ImageWriterNative_open(JNIEnv *env, jobject thiz, jint type, jstring path) {
    if (type != WRITER_TIFF && type != WRITER_PDF && type != WRITER_PNG_EXT) { throw_sdk(env, "Invalid native writer type"); return 0; }
    if (path == NULL) { throw_npe(env, "path"); return 0; }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    /* Created now, so that a path that can't be written fails at open. */
    FILE *file = fopen(chars, "wb");
    if (file == NULL) {
        (*env)->ReleaseStringUTFChars(env, path, chars);
        throw_sdk(env, "Cannot open the file for writing");
        return 0;
    }
    fclose(file);
    Writer *writer = calloc(1, sizeof(Writer));
    writer->type = type;
    writer->path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return (jlong) (intptr_t) writer;
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_ImageWriterNative_configure(JNIEnv *env, jobject thiz, jobject options) {
    /* Page sizes and compression don't apply: every page is its image at one point a pixel. */
}

JNIEXPORT jobject JNICALL Java_com_alvizo_imagesdk_ImageWriterNative_write(JNIEnv *env, jobject thiz, jobject image) {
    Writer *writer = writer_of(env, thiz);
    Picture *picture = picture_of(env, image);
    if (picture == NULL) return NULL;
    if (picture->pixels == NULL) { throw_sdk(env, "The bitmap was recycled"); return NULL; }
    jint *pixels = malloc(sizeof(jint) * (long) picture->width * picture->height + 1);
    memcpy(pixels, picture->pixels, sizeof(jint) * (long) picture->width * picture->height);
    writer_add(writer, picture_new(picture->width, picture->height, pixels));
    return new_file(env, writer->path);
}

JNIEXPORT jobject JNICALL Java_com_alvizo_imagesdk_ImageWriterNative_writeFile(JNIEnv *env, jobject thiz, jobject file, jint position, jint volume) {
    Writer *writer = writer_of(env, thiz);
    if (file == NULL) { throw_npe(env, "file"); return NULL; }
    jclass streams = (*env)->FindClass(env, "java/io/FileInputStream");
    jobject in = (*env)->NewObject(env, streams, (*env)->GetMethodID(env, streams, "<init>", "(Ljava/io/File;)V"), file);
    if (in == NULL) return NULL;
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, factory,
        (*env)->GetStaticMethodID(env, factory, "decodeStream", "(Ljava/io/InputStream;)Landroid/graphics/Bitmap;"), in);
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, streams, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (bitmap == NULL) { throw_sdk(env, "Cannot read the image file"); return NULL; }
    int width, height;
    jint *pixels = bitmap_pixels(env, bitmap, &width, &height);
    if (pixels == NULL) return NULL;
    writer_add(writer, picture_new(width, height, pixels));
    return new_file(env, writer->path);
}

static void put16(FILE *f, int v) { fputc(v & 0xff, f); fputc((v >> 8) & 0xff, f); }
static void put32(FILE *f, long v) { put16(f, (int) (v & 0xffff)); put16(f, (int) ((v >> 16) & 0xffff)); }
static void tiff_entry(FILE *f, int tag, int type, long count, long value) {
    put16(f, tag); put16(f, type); put32(f, count);
    if (type == 3 && count == 1) { put16(f, (int) value); put16(f, 0); } else put32(f, value);
}

static void write_rgb(FILE *f, const Picture *page, int bottom_up) {
    for (int row = 0; row < page->height; row++) {
        const jint *line = page->pixels + (long) (bottom_up ? page->height - 1 - row : row) * page->width;
        for (int x = 0; x < page->width; x++) {
            fputc((line[x] >> 16) & 0xff, f); fputc((line[x] >> 8) & 0xff, f); fputc(line[x] & 0xff, f);
        }
    }
}

/* Little-endian baseline TIFF: uncompressed RGB, one directory a page. */
static int write_tiff(Writer *writer) {
    FILE *f = fopen(writer->path, "wb");
    if (f == NULL) return 0;
    fputs("II", f); put16(f, 42);
    long next = ftell(f);
    put32(f, 0);
    for (int p = 0; p < writer->count; p++) {
        const Picture *page = writer->pages[p];
        long bits = ftell(f);
        put16(f, 8); put16(f, 8); put16(f, 8);
        long strip = ftell(f), length = (long) page->width * page->height * 3;
        write_rgb(f, page, 0);
        if (ftell(f) & 1) fputc(0, f);
        long ifd = ftell(f);
        fseek(f, next, SEEK_SET); put32(f, ifd); fseek(f, ifd, SEEK_SET);
        put16(f, 10);
        tiff_entry(f, 256, 4, 1, page->width);
        tiff_entry(f, 257, 4, 1, page->height);
        tiff_entry(f, 258, 3, 3, bits);
        tiff_entry(f, 259, 3, 1, 1);
        tiff_entry(f, 262, 3, 1, 2);
        tiff_entry(f, 273, 4, 1, strip);
        tiff_entry(f, 277, 3, 1, 3);
        tiff_entry(f, 278, 4, 1, page->height);
        tiff_entry(f, 279, 4, 1, length);
        tiff_entry(f, 284, 3, 1, 1);
        next = ftell(f);
        put32(f, 0);
    }
    return fclose(f) == 0;
}

/* PDF 1.4: a page an image, each page as large in points as its image in pixels. */
static int write_pdf(Writer *writer) {
    FILE *f = fopen(writer->path, "wb");
    if (f == NULL) return 0;
    int objects = 2 + 3 * writer->count;
    long *offsets = calloc((size_t) objects + 1, sizeof(long));
    fputs("%PDF-1.4\n%\xe2\xe3\xcf\xd3\n", f);
    offsets[1] = ftell(f);
    fputs("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n", f);
    offsets[2] = ftell(f);
    fputs("2 0 obj\n<< /Type /Pages /Kids [", f);
    for (int p = 0; p < writer->count; p++) fprintf(f, " %d 0 R", 3 + 3 * p);
    fprintf(f, " ] /Count %d >>\nendobj\n", writer->count);
    for (int p = 0; p < writer->count; p++) {
        const Picture *page = writer->pages[p];
        int id = 3 + 3 * p;
        char content[96];
        int length = snprintf(content, sizeof content, "q %d 0 0 %d 0 0 cm /Im0 Do Q\n", page->width, page->height);
        offsets[id] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] "
                   "/Resources << /XObject << /Im0 %d 0 R >> >> /Contents %d 0 R >>\nendobj\n",
                id, page->width, page->height, id + 2, id + 1);
        offsets[id + 1] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Length %d >>\nstream\n%sendstream\nendobj\n", id + 1, length, content);
        offsets[id + 2] = ftell(f);
        fprintf(f, "%d 0 obj\n<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB "
                   "/BitsPerComponent 8 /Length %ld >>\nstream\n",
                id + 2, page->width, page->height, (long) page->width * page->height * 3);
        write_rgb(f, page, 0);
        fputs("\nendstream\nendobj\n", f);
    }
    long xref = ftell(f);
    fprintf(f, "xref\n0 %d\n0000000000 65535 f \n", objects + 1);
    for (int i = 1; i <= objects; i++) fprintf(f, "%010ld 00000 n \n", offsets[i]);
    fprintf(f, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%ld\n%%%%EOF\n", objects + 1, xref);
    free(offsets);
    return fclose(f) == 0;
}

/* PNG holds one picture: the last page, through Bitmap.compress. */
static int write_png(JNIEnv *env, Writer *writer) {
    if (writer->count == 0) return 1;
    const Picture *page = writer->pages[writer->count - 1];
    jobject bitmap = new_bitmap(env, page->pixels, page->width, page->height);
    jclass streams = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject out = (*env)->NewObject(env, streams, (*env)->GetMethodID(env, streams, "<init>", "(Ljava/lang/String;)V"),
                                    (*env)->NewStringUTF(env, writer->path));
    if (out == NULL) return 0;
    jclass formats = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject png = (*env)->GetStaticObjectField(env, formats,
        (*env)->GetStaticFieldID(env, formats, "PNG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jboolean done = (*env)->CallBooleanMethod(env, bitmap, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap),
        "compress", "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), png, 100, out);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, streams, "close", "()V"));
    return done && !(*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_ImageWriterNative_close(JNIEnv *env, jobject thiz) {
    Writer *writer = writer_of(env, thiz);
    int done = writer->type == WRITER_PDF ? write_pdf(writer)
             : writer->type == WRITER_TIFF ? write_tiff(writer) : write_png(env, writer);
    if (!done && !(*env)->ExceptionCheck(env)) throw_sdk(env, "Cannot write the file");
}

JNIEXPORT void JNICALL Java_com_alvizo_imagesdk_ImageWriterNative_destroy_12(JNIEnv *env, jobject thiz, jlong handle) {
    Writer *writer = (Writer *) (intptr_t) handle;
    if (writer == NULL) return;
    for (int p = 0; p < writer->count; p++) Java_com_alvizo_imagesdk_MetaImage_destroy(env, NULL, (jlong) (intptr_t) writer->pages[p]);
    free(writer->pages);
    free(writer->path);
    free(writer);
}
