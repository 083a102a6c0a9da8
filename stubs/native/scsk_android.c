/*
 * Stand-in for the native library scsk_android that com.alderel.scsk.AlderelSecKit loads (the
 * vendor's library cannot be had): a real JNI library on OpenSSL 3 (which has SM2, SM3 and SM4),
 * built by scripts/native.sh. Every method does the real work.
 *
 * Answers: the String methods answer JSON {"code": 0 or an error code, "data": "..."}; the two
 * int methods answer the code alone; prib64tohex answers the decoded bytes (null on bad input).
 * Error codes: 1 bad input, 2 unsupported algorithm or item, 3 crypto failure, 4 check failed,
 * 5 item or extension absent.
 * Encodings: "data" is base64 (standard alphabet, no line breaks) of: the digest; the
 * ciphertext or plaintext; a certificate item's text; an extension's DER value; a signature.
 * Ids (GM/T 0006): digests 1 SM3, 2 SHA-1, 4 SHA-256; symmetric 0x401 SM4-ECB (16-byte key),
 * 0x402 SM4-CBC (32 bytes: key then IV), PKCS#7 padding; signatures 0x00020201 SM3withSM2
 * (ID "1234567812345678"), 0x00010002 SHA1withRSA, 0x00010004 SHA256withRSA.
 * Certificate items: 1 version (one byte, 0 for v1 .. 2 for v3), 2 serial (hex), 3 signature
 * algorithm (OID short name), 4 issuer, 5 notBefore, 6 notAfter (yyyyMMddHHmmss, UTC),
 * 7 subject (names as RFC 2253 text), 8 public key (SubjectPublicKeyInfo DER).
 * Chain check: the chain is one or more DER certificates back to back; mode 0 only (1 CRL and
 * 2 OCSP answer 2). Request type 701 of priScskCCi signs "raw" (base64) with "prikey" (base64
 * PKCS#8 DER): asymid 1 is RSA with signMethodID 65538 or 65540, otherwise SM3withSM2.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include <openssl/objects.h>
#include <openssl/bio.h>

#define E_INPUT 1
#define E_ALG 2
#define E_CRYPTO 3
#define E_CHECK 4
#define E_ABSENT 5

static const char *SM2_ID = "1234567812345678";

static char *b64(const unsigned char *in, int len) {
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) out, in, len);
    return out;
}

/* Decodes standard base64; returns the length or -1. */
static int unb64(const char *in, unsigned char **out) {
    size_t len = strlen(in);
    if (len % 4 != 0) return -1;
    *out = malloc(len / 4 * 3 + 1);
    int n = EVP_DecodeBlock(*out, (const unsigned char *) in, (int) len);
    if (n < 0) { free(*out); return -1; }
    if (len > 0 && in[len - 1] == '=') n--;
    if (len > 1 && in[len - 2] == '=') n--;
    return n;
}

static jstring answer(JNIEnv *env, int code, const char *data) {
    char *json = malloc(strlen(data ? data : "") + 40);
    sprintf(json, "{\"code\":%d,\"data\":\"%s\"}", code, data ? data : "");
    jstring s = (*env)->NewStringUTF(env, json);
    free(json);
    return s;
}

static jstring answer_bytes(JNIEnv *env, const unsigned char *bytes, int len) {
    char *text = b64(bytes, len);
    jstring s = answer(env, 0, text);
    free(text);
    return s;
}

static unsigned char *bytes_of(JNIEnv *env, jbyteArray array, int *len) {
    if (array == NULL) { *len = -1; return NULL; }
    *len = (*env)->GetArrayLength(env, array);
    unsigned char *out = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) out);
    return out;
}

static const EVP_MD *digest_of(int id) {
    switch (id) {
        case 1: return EVP_sm3();
        case 2: return EVP_sha1();
        case 4: return EVP_sha256();
        default: return NULL;
    }
}

/* Parses one DER certificate; its SM2 signature is checked with the default distinguishing ID. */
static X509 *cert_at(const unsigned char **p, long len) {
    X509 *cert = d2i_X509(NULL, p, len);
    if (cert != NULL) {
        ASN1_OCTET_STRING *id = ASN1_OCTET_STRING_new();
        ASN1_OCTET_STRING_set(id, (const unsigned char *) SM2_ID, (int) strlen(SM2_ID));
        X509_set0_distinguishing_id(cert, id);
    }
    return cert;
}

static X509 *cert_of(const unsigned char *der, int len) {
    const unsigned char *p = der;
    return cert_at(&p, len);
}

/* The certificate in a Java byte array, or NULL. */
static X509 *cert_from(JNIEnv *env, jbyteArray der) {
    int len;
    unsigned char *bytes = bytes_of(env, der, &len);
    X509 *cert = bytes ? cert_of(bytes, len) : NULL;
    free(bytes);
    return cert;
}

JNIEXPORT jbyteArray JNICALL Java_com_alderel_scsk_AlderelSecKit_prib64tohex(JNIEnv *env, jclass cls, jstring str) {
    if (str == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, str, NULL);
    unsigned char *bytes;
    int n = unb64(text, &bytes);
    (*env)->ReleaseStringUTFChars(env, str, text);
    if (n < 0) return NULL;
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) bytes);
    free(bytes);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_alderel_scsk_AlderelSecKit_prihex2b64(JNIEnv *env, jclass cls, jbyteArray in) {
    int len;
    unsigned char *bytes = bytes_of(env, in, &len);
    if (bytes == NULL) return answer(env, E_INPUT, "");
    jstring s = answer_bytes(env, bytes, len);
    free(bytes);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_alderel_scsk_AlderelSecKit_priDigestMessage(JNIEnv *env, jclass cls, jbyteArray in, jint id) {
    const EVP_MD *md = digest_of(id);
    if (md == NULL) return answer(env, E_ALG, "");
    int len;
    unsigned char *bytes = bytes_of(env, in, &len);
    if (bytes == NULL) return answer(env, E_INPUT, "");
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int dlen = 0;
    int ok = EVP_Digest(bytes, len, digest, &dlen, md, NULL);
    free(bytes);
    return ok ? answer_bytes(env, digest, dlen) : answer(env, E_CRYPTO, "");
}

static jstring sym(JNIEnv *env, jbyteArray in, jint alg, jbyteArray key, int encrypt) {
    int len, klen;
    const EVP_CIPHER *cipher = alg == 0x401 ? EVP_sm4_ecb() : alg == 0x402 ? EVP_sm4_cbc() : NULL;
    if (cipher == NULL) return answer(env, E_ALG, "");
    unsigned char *bytes = bytes_of(env, in, &len);
    unsigned char *k = bytes_of(env, key, &klen);
    if (bytes == NULL || k == NULL || klen != (alg == 0x401 ? 16 : 32)) {
        free(bytes); free(k);
        return answer(env, E_INPUT, "");
    }
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    unsigned char *out = malloc(len + 32);
    int n1 = 0, n2 = 0;
    int ok = EVP_CipherInit_ex(ctx, cipher, NULL, k, alg == 0x402 ? k + 16 : NULL, encrypt)
             && EVP_CipherUpdate(ctx, out, &n1, bytes, len)
             && EVP_CipherFinal_ex(ctx, out + n1, &n2);
    EVP_CIPHER_CTX_free(ctx);
    jstring s = ok ? answer_bytes(env, out, n1 + n2) : answer(env, E_CRYPTO, "");
    free(out); free(bytes); free(k);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_alderel_scsk_AlderelSecKit_priDoSymEncrypt(JNIEnv *env, jclass cls, jbyteArray in, jint alg, jbyteArray key) {
    return sym(env, in, alg, key, 1);
}

JNIEXPORT jstring JNICALL Java_com_alderel_scsk_AlderelSecKit_priDoSymDecrypt(JNIEnv *env, jclass cls, jbyteArray in, jint alg, jbyteArray key) {
    return sym(env, in, alg, key, 0);
}

static char *name_text(X509_NAME *name) {
    BIO *bio = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    char *data;
    long n = BIO_get_mem_data(bio, &data);
    char *out = malloc(n + 1);
    memcpy(out, data, n);
    out[n] = 0;
    BIO_free(bio);
    return out;
}

static char *time_text(const ASN1_TIME *time) {
    struct tm tm;
    char *out = malloc(16);
    if (!ASN1_TIME_to_tm(time, &tm)) { out[0] = 0; return out; }
    strftime(out, 16, "%Y%m%d%H%M%S", &tm);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_alderel_scsk_AlderelSecKit_priSCSK_1C_1GetCertInfoWithItemNo(JNIEnv *env, jclass cls, jbyteArray der, jint item) {
    X509 *cert = cert_from(env, der);
    if (cert == NULL) return answer(env, E_INPUT, "");
    char *text = NULL;
    unsigned char *raw = NULL;
    int rawlen = -1;
    unsigned char version;
    switch (item) {
        case 1: version = (unsigned char) X509_get_version(cert); raw = &version; rawlen = 1; break;
        case 2: {
            BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(cert), NULL);
            char *hex = BN_bn2hex(bn);
            text = strdup(hex);
            OPENSSL_free(hex); BN_free(bn);
            break;
        }
        case 3: text = strdup(OBJ_nid2sn(X509_get_signature_nid(cert))); break;
        case 4: text = name_text(X509_get_issuer_name(cert)); break;
        case 5: text = time_text(X509_get0_notBefore(cert)); break;
        case 6: text = time_text(X509_get0_notAfter(cert)); break;
        case 7: text = name_text(X509_get_subject_name(cert)); break;
        case 8: {
            unsigned char *spki = NULL;
            int n = i2d_X509_PUBKEY(X509_get_X509_PUBKEY(cert), &spki);
            jstring s = n > 0 ? answer_bytes(env, spki, n) : answer(env, E_CRYPTO, "");
            OPENSSL_free(spki); X509_free(cert);
            return s;
        }
        default: X509_free(cert); return answer(env, E_ALG, "");
    }
    jstring s = raw ? answer_bytes(env, raw, rawlen) : answer_bytes(env, (unsigned char *) text, (int) strlen(text));
    free(text);
    X509_free(cert);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_alderel_scsk_AlderelSecKit_priGetInfoWithCertByOID(JNIEnv *env, jclass cls, jbyteArray der, jstring oid) {
    X509 *cert = cert_from(env, der);
    if (cert == NULL || oid == NULL) { X509_free(cert); return answer(env, E_INPUT, ""); }
    const char *text = (*env)->GetStringUTFChars(env, oid, NULL);
    ASN1_OBJECT *obj = OBJ_txt2obj(text, 1);
    (*env)->ReleaseStringUTFChars(env, oid, text);
    jstring s;
    int index = obj ? X509_get_ext_by_OBJ(cert, obj, -1) : -1;
    if (obj == NULL) {
        s = answer(env, E_INPUT, "");
    } else if (index < 0) {
        s = answer(env, E_ABSENT, "");
    } else {
        ASN1_OCTET_STRING *value = X509_EXTENSION_get_data(X509_get_ext(cert, index));
        s = answer_bytes(env, ASN1_STRING_get0_data(value), ASN1_STRING_length(value));
    }
    ASN1_OBJECT_free(obj);
    X509_free(cert);
    return s;
}

JNIEXPORT jint JNICALL Java_com_alderel_scsk_AlderelSecKit_priSCSK_1C_1VerifyCertWithCertChain(JNIEnv *env, jclass cls, jbyteArray certDer, jbyteArray chainDer, jint mode) {
    if (mode != 0) return E_ALG;
    int clen;
    X509 *cert = cert_from(env, certDer);
    unsigned char *chain = bytes_of(env, chainDer, &clen);
    if (cert == NULL || chain == NULL) { free(chain); X509_free(cert); return E_INPUT; }
    X509_STORE *store = X509_STORE_new();
    const unsigned char *p = chain;
    int count = 0;
    while (p < chain + clen) {
        X509 *ca = cert_at(&p, chain + clen - p);
        if (ca == NULL) break;
        X509_STORE_add_cert(store, ca);
        X509_free(ca);
        count++;
    }
    int code = E_INPUT;
    if (count > 0) {
        X509_STORE_CTX *ctx = X509_STORE_CTX_new();
        X509_STORE_CTX_init(ctx, store, cert, NULL);
        code = X509_verify_cert(ctx) == 1 ? 0 : E_CHECK;
        X509_STORE_CTX_free(ctx);
    }
    X509_STORE_free(store);
    X509_free(cert);
    free(chain);
    return code;
}

/* Verifies or makes a signature; sig and siglen are in or out. */
static int signature(EVP_PKEY *key, int sign, int method, const unsigned char *data, int len,
                     unsigned char **sig, size_t *siglen) {
    const EVP_MD *md = method == 0x00010002 ? EVP_sha1() : method == 0x00010004 ? EVP_sha256() : EVP_sm3();
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pctx = EVP_PKEY_CTX_new(key, NULL);
    if (EVP_PKEY_is_a(key, "SM2")) {
        EVP_PKEY_CTX_set1_id(pctx, SM2_ID, strlen(SM2_ID));
    }
    EVP_MD_CTX_set_pkey_ctx(ctx, pctx);
    int ok;
    if (sign) {
        ok = EVP_DigestSignInit(ctx, NULL, md, NULL, key) == 1
             && EVP_DigestSign(ctx, NULL, siglen, data, len) == 1;
        if (ok) {
            *sig = malloc(*siglen);
            ok = EVP_DigestSign(ctx, *sig, siglen, data, len) == 1;
        }
    } else {
        ok = EVP_DigestVerifyInit(ctx, NULL, md, NULL, key) == 1
             && EVP_DigestVerify(ctx, *sig, *siglen, data, len) == 1;
    }
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_CTX_free(pctx);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_alderel_scsk_AlderelSecKit_priSCSK_1C_1VerifySignWithCert(JNIEnv *env, jclass cls, jbyteArray certDer, jbyteArray orig, jbyteArray sig, jint type) {
    if (type != 0x00020201 && type != 0x00010002 && type != 0x00010004) return E_ALG;
    int olen, slen;
    X509 *cert = cert_from(env, certDer);
    unsigned char *data = bytes_of(env, orig, &olen);
    unsigned char *s = bytes_of(env, sig, &slen);
    int code = E_INPUT;
    if (cert != NULL && data != NULL && s != NULL) {
        EVP_PKEY *key = X509_get0_pubkey(cert);
        size_t siglen = slen;
        code = key && signature(key, 0, type, data, olen, &s, &siglen) ? 0 : E_CHECK;
    }
    X509_free(cert);
    free(data); free(s);
    return code;
}

/* The string value of "key" in a flat JSON object, or NULL; the int value through *number. */
static char *field(const char *json, const char *key, long *number) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (p == NULL) return NULL;
    p = strchr(p + strlen(pattern), ':');
    if (p == NULL) return NULL;
    p++;
    while (*p == ' ') p++;
    if (*p != '"') {
        if (number) *number = strtol(p, NULL, 10);
        return NULL;
    }
    const char *end = strchr(p + 1, '"');
    if (end == NULL) return NULL;
    char *out = malloc(end - p);
    memcpy(out, p + 1, end - p - 1);
    out[end - p - 1] = 0;
    /* base64 in JSON may escape '/' as "\/" */
    char *w = out;
    for (char *r = out; *r; r++) if (!(r[0] == '\\' && r[1] == '/')) *w++ = *r;
    *w = 0;
    return out;
}

JNIEXPORT jstring JNICALL Java_com_alderel_scsk_AlderelSecKit_priScskCCi(JNIEnv *env, jclass cls, jstring request) {
    if (request == NULL) return answer(env, E_INPUT, "");
    const char *json = (*env)->GetStringUTFChars(env, request, NULL);
    long type = 0, asymid = 0, method = 0;
    field(json, "type", &type);
    field(json, "asymid", &asymid);
    field(json, "signMethodID", &method);
    char *raw = field(json, "raw", NULL);
    char *prikey = field(json, "prikey", NULL);
    (*env)->ReleaseStringUTFChars(env, request, json);
    jstring s;
    unsigned char *data = NULL, *keyDer = NULL;
    int dlen = -1, klen = -1;
    if (type != 701) {
        s = answer(env, E_ALG, "");
    } else if (raw == NULL || prikey == NULL || (dlen = unb64(raw, &data)) < 0 || (klen = unb64(prikey, &keyDer)) < 0) {
        s = answer(env, E_INPUT, "");
    } else {
        const unsigned char *p = keyDer;
        EVP_PKEY *key = d2i_AutoPrivateKey(NULL, &p, klen);
        unsigned char *sig = NULL;
        size_t siglen = 0;
        if (key == NULL) {
            s = answer(env, E_INPUT, "");
        } else if (signature(key, 1, asymid == 1 ? (int) method : 0x00020201, data, dlen, &sig, &siglen)) {
            s = answer_bytes(env, sig, (int) siglen);
        } else {
            s = answer(env, E_CRYPTO, "");
        }
        free(sig);
        EVP_PKEY_free(key);
    }
    free(raw); free(prikey);
    if (dlen >= 0) free(data);
    if (klen >= 0) free(keyDer);
    return s;
}
