/*
 * libUtil-jni: stands in for the app's own native library, whose sources are not in the tree.
 * Written from what the Java callers (print/utility HBPL contexts) and the Java fallbacks in
 * print/utility/Util and utils/Util show; both classes get the same functions.
 * - colour conversion: GraphicsUtil.getCMYK's rule, one byte per plane, 0 = no ink;
 * - dlutDoubler: RGBA rows (Bitmap.copyPixelsToBuffer) to C, M, Y, K planes at twice the width
 *   and height, one byte per pixel;
 * - screening: each 8-bit byte to a 2-bit level (0..3), in place, by a 4x4 ordered dither;
 * - packing: four 2-bit values a byte, as the Java fallback;
 * - JBIG: the packed 2-bit rows as a two-plane JBIG1 image, by Debian's libjbig;
 * - ALLA5: no description of this compression exists here, so this is a plain stand-in: the
 *   8-bit ink (mono) or RGB (colour) pixels, PackBits-coded row by row.
 */
#include <jni.h>
#include <jbig.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EXPORT(name, impl) \
	JNIEXPORT extern __typeof__(impl) Java_com_selnenia_documenthub_print_utility_Util_##name \
		__attribute__((alias(#impl))); \
	JNIEXPORT extern __typeof__(impl) Java_com_selnenia_documenthub_utils_Util_##name \
		__attribute__((alias(#impl)));

/* Ink of a gray pixel: 255 - GraphicsUtil.getGray. */
static int ink(int r, int g, int b) {
	return 255 - (int) (0.299 * r + 0.587 * g + 0.114 * b);
}

/* GraphicsUtil.getCMYK: black is the smallest inverted channel, C, M, Y rescaled by the rest. */
static void cmyk(int r, int g, int b, unsigned char *c, unsigned char *m, unsigned char *y,
		unsigned char *k) {
	int ri = 255 - r, gi = 255 - g, bi = 255 - b;
	int black = ri < gi ? ri : gi;
	int v[3] = { ri, gi, bi }, i;
	unsigned char *out[3] = { c, m, y };
	if (black >= bi)
		black = bi;
	for (i = 0; i < 3; i++) {
		int x = black == 255 ? 0 : (int) ((v[i] - black) * (1.0f / (255 - black)) * 255.0f);
		*out[i] = x < 0 ? 0 : x > 255 ? 255 : x;
	}
	*k = black;
}

/* The object's method; the class reference is let go, as these run once per row. */
static jmethodID method(JNIEnv *env, jobject p, const char *name, const char *signature) {
	jclass c = (*env)->GetObjectClass(env, p);
	jmethodID id = (*env)->GetMethodID(env, c, name, signature);
	(*env)->DeleteLocalRef(env, c);
	return id;
}

static void progress(JNIEnv *env, jobject p, float value) {
	if (p != NULL)
		(*env)->CallVoidMethod(env, p, method(env, p, "setProgress", "(F)V"), value);
}

static int cancelled(JNIEnv *env, jobject p) {
	if (p == NULL)
		return 0;
	return (*env)->CallBooleanMethod(env, p, method(env, p, "isCancelled", "()Z")) || (*env)->ExceptionCheck(env);
}

static void rgbToCmyk(JNIEnv *env, jclass cls, jintArray src, jbyteArray d0, jbyteArray d1,
		jbyteArray d2, jbyteArray d3, jint pixels, jint scale, jboolean isPhoto) {
	jint *s = (*env)->GetIntArrayElements(env, src, NULL);
	jbyteArray d[4] = { d0, d1, d2, d3 };
	jbyte *p[4];
	int i, j, n;
	for (n = 0; n < 4; n++)
		p[n] = (*env)->GetByteArrayElements(env, d[n], NULL);
	for (i = 0, j = 0; i < pixels; i++) {
		unsigned char c[4] = { 0, 0, 0, 0 };
		unsigned int px = s[i];
		if (px >> 24)
			cmyk((px >> 16) & 0xff, (px >> 8) & 0xff, px & 0xff, &c[0], &c[1], &c[2], &c[3]);
		for (n = 0; n < scale; n++, j++) {
			p[0][j] = c[0]; p[1][j] = c[1]; p[2][j] = c[2]; p[3][j] = c[3];
		}
	}
	for (n = 0; n < 4; n++)
		(*env)->ReleaseByteArrayElements(env, d[n], p[n], 0);
	(*env)->ReleaseIntArrayElements(env, src, s, JNI_ABORT);
}
EXPORT(nativeRgbToCmyk, rgbToCmyk)

static void dlutDoubler(JNIEnv *env, jclass cls, jobject srcBuf, jobject c, jobject m, jobject y,
		jobject k, jint width, jint height, jboolean isPhoto) {
	unsigned char *src = (*env)->GetDirectBufferAddress(env, srcBuf);
	unsigned char *dst[4] = { (*env)->GetDirectBufferAddress(env, c),
		(*env)->GetDirectBufferAddress(env, m), (*env)->GetDirectBufferAddress(env, y),
		(*env)->GetDirectBufferAddress(env, k) };
	long w2 = 2L * width, row, x;
	int n;
	if (!src || !dst[0] || !dst[1] || !dst[2] || !dst[3])
		return;
	for (row = 0; row < height; row++) {
		for (x = 0; x < width; x++) {
			unsigned char *s = src + (row * width + x) * 4, v[4] = { 0, 0, 0, 0 };
			if (s[3])
				cmyk(s[0], s[1], s[2], &v[0], &v[1], &v[2], &v[3]);
			for (n = 0; n < 4; n++) {
				unsigned char *d = dst[n] + 2 * row * w2 + 2 * x;
				d[0] = d[1] = d[w2] = d[w2 + 1] = v[n];
			}
		}
	}
}
EXPORT(nativeDlutDoubler, dlutDoubler)

static void screening(JNIEnv *env, jclass cls, jobject dstBuf, jobject srcBuf, jint width,
		jint height, jint plane, jobject prog) {
	static const int bayer[4][4] = { { 0, 8, 2, 10 }, { 12, 4, 14, 6 }, { 3, 11, 1, 9 }, { 15, 7, 13, 5 } };
	unsigned char *src = (*env)->GetDirectBufferAddress(env, srcBuf);
	unsigned char *dst = (*env)->GetDirectBufferAddress(env, dstBuf);
	long x, y;
	if (!src || !dst)
		return;
	for (y = 0; y < height && !cancelled(env, prog); y++) {
		for (x = 0; x < width; x++) {
			/* each plane's screen is shifted, so the dots of the four inks do not coincide */
			int t = bayer[(y + 2 * plane) & 3][(x + plane) & 3] * 16 + 8;
			int q = (src[y * width + x] * 3 + t) >> 8;
			dst[y * width + x] = q > 3 ? 3 : q;
		}
		progress(env, prog, (float) (y + 1) / height);
	}
}
EXPORT(nativeScreening, screening)

static void packing(JNIEnv *env, jclass cls, jbyteArray line, jint width, jboolean even) {
	jbyte *p = (*env)->GetByteArrayElements(env, line, NULL);
	int i, pos = 0, shift = 6, b = 0;
	for (i = 0; i < width; i++) {
		b |= p[i] << shift;
		if (shift == 0) {
			p[pos++] = b;
			b = 0;
			shift = 6;
		} else {
			shift -= 2;
		}
	}
	if (even)
		p[pos] = b;
	(*env)->ReleaseByteArrayElements(env, line, p, 0);
}
EXPORT(nativePacking, packing)

struct sink { unsigned char *p; size_t len, cap; };

static void sink_out(unsigned char *data, size_t len, void *file) {
	struct sink *s = file;
	if (s->len + len <= s->cap)
		memcpy(s->p + s->len, data, len);
	s->len += len;
}

/* The rows hold 2-bit pixels, (2 * width + 7) / 8 bytes each; returns the encoded length, 0 if
 * it does not fit in the destination. */
static jint jbigEncode(JNIEnv *env, jclass cls, jobject dstBuf, jobject srcBuf, jint width,
		jint height, jobject prog) {
	struct sink s = { (*env)->GetDirectBufferAddress(env, dstBuf), 0,
		(size_t) (*env)->GetDirectBufferCapacity(env, dstBuf) };
	unsigned char *src = (*env)->GetDirectBufferAddress(env, srcBuf);
	size_t planeBytes = (size_t) ((width + 7) / 8) * height;
	unsigned char *planes[2];
	struct jbg_enc_state st;
	if (!s.p || !src || cancelled(env, prog))
		return 0;
	planes[0] = malloc(planeBytes);
	planes[1] = malloc(planeBytes);
	if (!planes[0] || !planes[1]) {
		free(planes[0]);
		free(planes[1]);
		return 0;
	}
	jbg_split_planes(width, height, 2, 2, src, planes, 0);
	jbg_enc_init(&st, width, height, 2, planes, sink_out, &s);
	jbg_enc_out(&st);
	jbg_enc_free(&st);
	free(planes[0]);
	free(planes[1]);
	progress(env, prog, 1.0f);
	return s.len <= s.cap ? (jint) s.len : 0;
}
EXPORT(nativeJBIGEncode, jbigEncode)

/* PackBits: runs of 2..128 equal bytes as (1 - n, byte), others as (n - 1, n bytes). */
static size_t packbits(const unsigned char *in, size_t n, unsigned char *out) {
	size_t i = 0, o = 0;
	while (i < n) {
		size_t run = 1;
		while (i + run < n && run < 128 && in[i + run] == in[i])
			run++;
		if (run > 1) {
			out[o++] = (unsigned char) (1 - (int) run);
			out[o++] = in[i];
			i += run;
		} else {
			size_t lit = 1;
			while (i + lit < n && lit < 128 && (i + lit + 1 >= n || in[i + lit] != in[i + lit + 1]))
				lit++;
			out[o++] = (unsigned char) (lit - 1);
			memcpy(out + o, in + i, lit);
			o += lit;
			i += lit;
		}
	}
	return o;
}

/* Plain stand-in for ALLA5 (see the top). The source file holds width * height A,R,G,B pixels;
 * result gets {width, height, length written}. */
static jboolean alla5Proc(JNIEnv *env, jclass cls, jstring srcPath, jstring dstPath,
		jstring tempPath, jint width, jint height, jboolean isColor, jintArray result,
		jobject prog) {
	const char *sp = (*env)->GetStringUTFChars(env, srcPath, NULL);
	const char *dp = (*env)->GetStringUTFChars(env, dstPath, NULL);
	FILE *in = fopen(sp, "rb"), *out = fopen(dp, "wb");
	int ch = isColor ? 3 : 1;
	unsigned char *argb = malloc(4L * width), *row = malloc((size_t) ch * width),
		*coded = malloc((size_t) ch * width * 2 + 2);
	long y, x, total = 0;
	jboolean ok = in && out && argb && row && coded;
	for (y = 0; ok && y < height; y++) {
		size_t n;
		if (cancelled(env, prog) || fread(argb, 4, width, in) != (size_t) width) {
			ok = JNI_FALSE;
			break;
		}
		for (x = 0; x < width; x++) {
			unsigned char *p = argb + 4 * x;
			if (isColor)
				memcpy(row + 3 * x, p + 1, 3);
			else
				row[x] = ink(p[1], p[2], p[3]);
		}
		n = packbits(row, (size_t) ch * width, coded);
		ok = fwrite(coded, 1, n, out) == n;
		total += n;
		progress(env, prog, (float) (y + 1) / height);
	}
	if (in)
		fclose(in);
	if (out && fclose(out) != 0)
		ok = JNI_FALSE;
	free(argb);
	free(row);
	free(coded);
	(*env)->ReleaseStringUTFChars(env, srcPath, sp);
	(*env)->ReleaseStringUTFChars(env, dstPath, dp);
	if (ok) {
		jint r[3] = { width, height, (jint) total };
		(*env)->SetIntArrayRegion(env, result, 0, 3, r);
	}
	return ok;
}
EXPORT(nativeAlla5Proc, alla5Proc)

/* In place: each ARGB pixel becomes C, M, Y, K bytes (C highest); gray keeps only K. */
static void argb2Cmyk(JNIEnv *env, jclass cls, jintArray buf, jint size, jboolean gray) {
	jint *p = (*env)->GetIntArrayElements(env, buf, NULL);
	int i;
	for (i = 0; i < size; i++) {
		unsigned int px = p[i];
		unsigned char c = 0, m = 0, y = 0, k = 0;
		int r = (px >> 16) & 0xff, g = (px >> 8) & 0xff, b = px & 0xff;
		if (gray)
			k = ink(r, g, b);
		else
			cmyk(r, g, b, &c, &m, &y, &k);
		p[i] = (jint) ((unsigned) c << 24 | m << 16 | y << 8 | k);
	}
	(*env)->ReleaseIntArrayElements(env, buf, p, 0);
}
EXPORT(nativeArgb2Cmyk, argb2Cmyk)

/* Copies dst.length bytes from the buffer's absolute index position; the position is left. */
static void byteBufferGet(JNIEnv *env, jclass cls, jobject bb, jint position, jbyteArray dst) {
	unsigned char *p = (*env)->GetDirectBufferAddress(env, bb);
	if (p != NULL)
		(*env)->SetByteArrayRegion(env, dst, 0, (*env)->GetArrayLength(env, dst),
				(jbyte *) (p + position));
}
EXPORT(nativeByteBufferGet, byteBufferGet)
