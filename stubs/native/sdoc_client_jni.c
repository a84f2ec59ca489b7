/*
 * Stands in for the native library sdoc_client_jni. It holds no cryptography: every exported
 * function forwards its arguments unchanged to a static method of the same name and JNI signature
 * on a Kotlin object in stubs/ (NativeIdentity for NativeBridge, NativeDocumentCrypto for
 * NativeDocuments, NativeRecoveryCrypto for NativeRecovery), and returns its result. An exception thrown there stays pending and reaches the Kotlin caller unchanged.
 * The target classes are found once in JNI_OnLoad and kept as global references.
 *
 * Adding a function is one BRIDGE, DOCUMENTS or RECOVERY line: the return type, the JNI call kind,
 * the name, the JNI signature, then the parameters and the arguments, each in parentheses.
 */
#include <jni.h>

static jclass identity_target, document_target, recovery_target;

#define UNPAREN(...) __VA_ARGS__

/* A missing method leaves NoSuchMethodError pending and returns 0 to the JVM. */
#define FORWARD(CLASS, TARGET, RET, KIND, NAME, SIG, PARAMS, ARGS)                              \
    JNIEXPORT RET JNICALL Java_org_veltetia_core_##CLASS##_##NAME(                              \
        JNIEnv *env, jobject self, UNPAREN PARAMS) {                                            \
        (void) self;                                                                            \
        jmethodID method = (*env)->GetStaticMethodID(env, TARGET, #NAME, SIG);                  \
        if (method == NULL) return (RET) 0;                                                     \
        return (*env)->CallStatic##KIND##Method(env, TARGET, method, UNPAREN ARGS);             \
    }

#define FORWARD_VOID(CLASS, TARGET, NAME, SIG, PARAMS, ARGS)                                    \
    JNIEXPORT void JNICALL Java_org_veltetia_core_##CLASS##_##NAME(                             \
        JNIEnv *env, jobject self, UNPAREN PARAMS) {                                            \
        (void) self;                                                                            \
        jmethodID method = (*env)->GetStaticMethodID(env, TARGET, #NAME, SIG);                  \
        if (method != NULL) (*env)->CallStaticVoidMethod(env, TARGET, method, UNPAREN ARGS);    \
    }

#define BRIDGE(RET, KIND, NAME, SIG, PARAMS, ARGS) \
    FORWARD(NativeBridge, identity_target, RET, KIND, NAME, SIG, PARAMS, ARGS)
#define DOCUMENTS(RET, KIND, NAME, SIG, PARAMS, ARGS) \
    FORWARD(NativeDocuments, document_target, RET, KIND, NAME, SIG, PARAMS, ARGS)
#define DOCUMENTS_VOID(NAME, SIG, PARAMS, ARGS) \
    FORWARD_VOID(NativeDocuments, document_target, NAME, SIG, PARAMS, ARGS)
#define RECOVERY(RET, KIND, NAME, SIG, PARAMS, ARGS) \
    FORWARD(NativeRecovery, recovery_target, RET, KIND, NAME, SIG, PARAMS, ARGS)
#define RECOVERY_VOID(NAME, SIG, PARAMS, ARGS) \
    FORWARD_VOID(NativeRecovery, recovery_target, NAME, SIG, PARAMS, ARGS)

/* The library's classes that cross the boundary as objects. */
#define TRUST "Lorg/veltetia/core/NativeDocumentTrust;"
#define VERSION "Lorg/veltetia/core/NativeDocumentVersion;"
#define SHARE "Lorg/veltetia/core/NativeAcceptedShare;"
#define INPUT "Lorg/veltetia/core/NativeDeliveryInput;"

/* A global reference to the named class, or NULL with NoClassDefFoundError pending. */
static jclass target(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    if (local == NULL) return NULL;
    jclass global = (jclass) (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    identity_target = target(env, "org/veltetia/stubs/NativeIdentity");
    document_target = target(env, "org/veltetia/stubs/NativeDocumentCrypto");
    recovery_target = target(env, "org/veltetia/stubs/NativeRecoveryCrypto");
    if (identity_target == NULL || document_target == NULL || recovery_target == NULL) return JNI_ERR;
    return JNI_VERSION_1_8;
}

/* NativeBridge: vaults, identities, login, enrollment, certificates and local protection. */
BRIDGE(jbyteArray, Object, vaultCreateProfile, "([B[B[BI)[B",
       (jbyteArray person, jbyteArray device, jbyteArray password, jint profile),
       (person, device, password, profile))
BRIDGE(jlong, Long, vaultOpen, "([B[B[B)J",
       (jbyteArray wire, jbyteArray expected, jbyteArray password), (wire, expected, password))
BRIDGE(jobjectArray, Object, identityPublic, "(J)[[B", (jlong handle), (handle))
BRIDGE(jint, Int, identityProfile, "(J)I", (jlong handle), (handle))
BRIDGE(jobjectArray, Object, identityExportPem, "(J[B)[[B",
       (jlong handle, jbyteArray password), (handle, password))
FORWARD_VOID(NativeBridge, identity_target, close, "(J)V", (jlong handle), (handle))
BRIDGE(jbyteArray, Object, signLogin, "(J[B[BJ)[B",
       (jlong handle, jbyteArray service, jbyteArray challenge, jlong now),
       (handle, service, challenge, now))
BRIDGE(jobjectArray, Object, enrollmentProof, "(J[B[B[B[B[BJ)[[B",
       (jlong handle, jbyteArray service, jbyteArray enrollment, jbyteArray transcript,
        jbyteArray encapsulatedKey, jbyteArray ciphertext, jlong now),
       (handle, service, enrollment, transcript, encapsulatedKey, ciphertext, now))
BRIDGE(jbyteArray, Object, validateCertificates, "(J[B[B[B[B[BJ[B)[B",
       (jlong handle, jbyteArray root, jbyteArray issuer, jbyteArray crl, jbyteArray signing,
        jbyteArray receiving, jlong now, jbyteArray minimumCrl),
       (handle, root, issuer, crl, signing, receiving, now, minimumCrl))
BRIDGE(jbyteArray, Object, protectLocal, "(J[B[BI[B)[B",
       (jlong handle, jbyteArray service, jbyteArray resource, jint purpose, jbyteArray plaintext),
       (handle, service, resource, purpose, plaintext))
BRIDGE(jbyteArray, Object, unprotectLocal, "(J[B[BI[B)[B",
       (jlong handle, jbyteArray service, jbyteArray resource, jint purpose, jbyteArray wire),
       (handle, service, resource, purpose, wire))
BRIDGE(jbyteArray, Object, sha3, "([[B)[B", (jobjectArray parts), (parts))

/* NativeDocuments: files, sealing, requests, opening and endorsements. */
DOCUMENTS(jbyteArray, Object, fileEncode, "([B[B[B)[B",
    (jbyteArray name, jbyteArray mime, jbyteArray content),
    (name, mime, content))
DOCUMENTS(jobjectArray, Object, fileDecode, "([B)[[B",
    (jbyteArray encoded),
    (encoded))
DOCUMENTS(jobjectArray, Object, seal, "(J[B[BJ[B[B[B" TRUST ")[[B",
       (jlong identity, jbyteArray service, jbyteArray caseId, jlong caseRevision, jbyteArray
        uploadId, jbyteArray manifest, jbyteArray contentSDCF, jobject trust),
    (identity, service, caseId, caseRevision, uploadId, manifest, contentSDCF, trust))
DOCUMENTS(jobjectArray, Object, request, "(J[B[BJ[BI" VERSION TRUST "J)[[B",
       (jlong identity, jbyteArray service, jbyteArray caseId, jlong permissionRevision, jbyteArray
        actionId, jint intent, jobject version, jobject trust, jlong duration),
    (identity, service, caseId, permissionRevision, actionId, intent, version, trust, duration))
DOCUMENTS(jbyteArray, Object, contribute, "(J[B[BJ[BI[B[B" VERSION TRUST "Z" SHARE ")[B",
       (jlong identity, jbyteArray service, jbyteArray caseId, jlong permissionRevision, jbyteArray
        intentActionId, jint intent, jbyteArray intentSignature, jbyteArray signedRequest, jobject
        version, jobject trust, jboolean approval, jobject acceptedShare),
       (identity, service, caseId, permissionRevision, intentActionId, intent, intentSignature,
        signedRequest, version, trust, approval, acceptedShare))
DOCUMENTS_VOID(receive, "(J" TRUST "[B)V",
    (jlong opening, jobject trust, jbyteArray contribution),
    (opening, trust, contribution))
DOCUMENTS(jintArray, Object, progress, "(J" TRUST ")[I",
    (jlong opening, jobject trust),
    (opening, trust))
DOCUMENTS(jbyteArray, Object, open, "(J" TRUST ")[B",
    (jlong opening, jobject trust),
    (opening, trust))
DOCUMENTS_VOID(closeOpening, "(J)V",
    (jlong opening),
    (opening))
DOCUMENTS(jobjectArray, Object, openDirect, "(J" VERSION TRUST SHARE ")[[B",
    (jlong identity, jobject version, jobject trust, jobject acceptedShare),
    (identity, version, trust, acceptedShare))
DOCUMENTS(jbyteArray, Object, endorse, "(J[BJI)[B",
    (jlong identity, jbyteArray documentId, jlong version, jint role),
    (identity, documentId, version, role))
DOCUMENTS(jobjectArray, Object, verifyEndorsement, "(J" VERSION TRUST "[B[B[B)[[B",
       (jlong identity, jobject version, jobject trust, jbyteArray personId, jbyteArray
        signingCertificate, jbyteArray sden),
    (identity, version, trust, personId, signingCertificate, sden))
DOCUMENTS_VOID(releaseEndorsement, "(J[BJ)V",
    (jlong identity, jbyteArray documentId, jlong version),
    (identity, documentId, version))
DOCUMENTS(jbyteArray, Object, evidenceSalt, "(J[BJ)[B",
    (jlong identity, jbyteArray documentId, jlong version),
    (identity, documentId, version))
DOCUMENTS_VOID(verifyVersion, "(J" VERSION TRUST ")V",
    (jlong identity, jobject version, jobject trust),
    (identity, version, trust))

/* NativeRecovery: hashes, signed operations, backups and deliveries. */
RECOVERY(jbyteArray, Object, hash, "([B)[B",
    (jbyteArray bytes),
    (bytes))
RECOVERY(jobjectArray, Object, backup, "(J[B)[[B",
    (jlong identity, jbyteArray service),
    (identity, service))
RECOVERY_VOID(verifyBackup, "(J[B[B[B)V",
    (jlong identity, jbyteArray service, jbyteArray backup, jbyteArray secret),
    (identity, service, backup, secret))
RECOVERY(jlong, Long, restoreReceiving, "(J[B[B[B[B[B)J",
       (jlong identity, jbyteArray service, jbyteArray backup, jbyteArray secret, jbyteArray
        sourceDevice, jbyteArray expectedReceivingPublic),
    (identity, service, backup, secret, sourceDevice, expectedReceivingPublic))
RECOVERY_VOID(closeRecovery, "(J)V",
    (jlong recovery),
    (recovery))
RECOVERY(jobjectArray, Object, deliver, "(J[B[B" INPUT TRUST "J)[[B",
       (jlong identity, jbyteArray service, jbyteArray action, jobject item, jobject trust, jlong
        recovery),
    (identity, service, action, item, trust, recovery))
RECOVERY(jbyteArray, Object, verifyDelivery, "(J[B[B" INPUT "[B[B" TRUST ")[B",
       (jlong identity, jbyteArray service, jbyteArray action, jobject item, jbyteArray packet,
        jbyteArray signature, jobject trust),
    (identity, service, action, item, packet, signature, trust))
RECOVERY(jbyteArray, Object, sign, "(J[B[BI[B" TRUST ")[B",
       (jlong identity, jbyteArray service, jbyteArray action, jint operation, jbyteArray payload,
        jobject trust),
    (identity, service, action, operation, payload, trust))
