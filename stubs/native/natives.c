/* Stand-in for the native libraries libCC_certificate, libCC_encrypt and libCC_decrypt: each native hands
 * its call on to the static method of the same name in natives.CC_certificate, CC_encrypt or CC_decrypt. */
#include <jni.h>
#include <stdarg.h>

static jint forward(JNIEnv *env, const char *lib, const char *name, const char *sig, ...)
{
	jclass c = (*env)->FindClass(env, lib);
	jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
	jint r = -1;
	va_list args;

	if (m) {
		va_start(args, sig);
		r = (*env)->CallStaticIntMethodV(env, c, m, args);
		va_end(args);
	}
	return r;
}

#define UNPAREN(...) __VA_ARGS__
#define NATIVE(cls, lib, name, sig, params, args) \
	JNIEXPORT jint JNICALL Java_fendetra_##cls##_##name(JNIEnv *env, jobject self, UNPAREN params) \
	{ return forward(env, "natives/" #lib, #name, "(Lfendetra/" #cls ";" sig ")I", self, UNPAREN args); }
#define CERT(name, sig, params, args) NATIVE(Certificate, CC_certificate, name, sig, params, args)

CERT(ExtractCertInfo, "[BI", (jbyteArray a, jint b), (a, b))
CERT(ValidateCertCaPubsCRL, "[BILjava/lang/String;I[B[B[B", (jbyteArray a, jint b, jstring p, jint f, jbyteArray l, jbyteArray k, jbyteArray r), (a, b, p, f, l, k, r))
CERT(ValidateCertCaPubs, "[BILjava/lang/String;I[B[B", (jbyteArray a, jint b, jstring p, jint f, jbyteArray r, jbyteArray k), (a, b, p, f, r, k))
CERT(ValidateCertEx, "[BILjava/lang/String;I[BI", (jbyteArray a, jint b, jstring p, jint f, jbyteArray k, jint n), (a, b, p, f, k, n))
CERT(ValidateCertOCSP, "[BILjava/lang/String;I[B[B", (jbyteArray a, jint b, jstring p, jint f, jbyteArray o, jbyteArray k), (a, b, p, f, o, k))
CERT(ValidateCertExOCSP, "[BILjava/lang/String;I[BI[B[B", (jbyteArray a, jint b, jstring p, jint f, jbyteArray o, jint n, jbyteArray k, jbyteArray r), (a, b, p, f, o, n, k, r))
CERT(VerifyVID, "[BI[BILjava/lang/String;", (jbyteArray n, jint nl, jbyteArray r, jint rl, jstring i), (n, nl, r, rl, i))
CERT(GetCertFromLdap, "Ljava/lang/String;I", (jstring d, jint p), (d, p))
CERT(CCMakePfx, "[BI[BI[BI[BI", (jbyteArray a, jint an, jbyteArray k, jint kn, jbyteArray p, jint pn, jbyteArray b, jint bn), (a, an, k, kn, p, pn, b, bn))
CERT(CCParsePfx, "[BI[BI", (jbyteArray a, jint an, jbyteArray b, jint bn), (a, an, b, bn))

#define ENC(name, sig, params, args) NATIVE(Encrypt, CC_encrypt, name, sig, params, args)
#define DEC(name, sig, params, args) NATIVE(Decrypt, CC_decrypt, name, sig, params, args)
/* EncryptX and DecryptX take the same arguments */
#define BOTH(x, sig, params, args) ENC(Encrypt##x, sig, params, args) DEC(Decrypt##x, sig, params, args)

ENC(EncEnvelopedData, "[BI[BI", (jbyteArray a, jint an, jbyteArray c, jint cn), (a, an, c, cn))
ENC(MakeRandomNumber, "I", (jint n), (n))
DEC(DecEnvelopedData, "[BI[BI[BI", (jbyteArray a, jint an, jbyteArray k, jint kn, jbyteArray p, jint pn), (a, an, k, kn, p, pn))
DEC(GetRFromEnvelnEncData, "Ljava/lang/String;Ljava/lang/String;[B[BI", (jstring e, jstring k, jbyteArray p, jbyteArray r, jint rn), (e, k, p, r, rn))
BOTH(Data, "[BILjava/lang/String;", (jbyteArray a, jint an, jstring s), (a, an, s))
BOTH(Data2, "[BILjava/lang/String;I", (jbyteArray a, jint an, jstring s, jint g), (a, an, s, g))
BOTH(DataSessionKeyIV, "[BI[B[BII", (jbyteArray a, jint an, jbyteArray k, jbyteArray v, jint kn, jint vn), (a, an, k, v, kn, vn))
BOTH(DataWithKey, "[B[B", (jbyteArray a, jbyteArray k), (a, k))
BOTH(DataRandom, "[BI", (jbyteArray a, jint an), (a, an))
