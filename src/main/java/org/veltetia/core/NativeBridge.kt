/*
 * Loads the native sdoc_client_jni library when the object is first used and exposes its
 * cryptographic functions. Identities are held natively and referred to by Long handles.
 * identityGenerate, identityImport and vaultOpen return such a handle. Export, signing,
 * certificate and local-protection calls take one, as does close. vaultCreate and identityGenerate
 * only supply a default profile of 1 to their external counterparts. Byte arrays cross the
 * boundary as is, with no checks in Kotlin.
 */
package org.veltetia.core

import java.io.File

object NativeBridge {
    init {
        // A failed check aborts object initialization, so the first use throws
        // ExceptionInInitializerError and every later use in this JVM throws NoClassDefFoundError.
        check(!java.lang.Boolean.getBoolean("sdoc.native.disabled")) {
            "Native cryptography is disabled in this JVM."
        }
        val base = System.getProperty("compose.application.resources.dir")
        // Without the Compose resources directory, the library is found through java.library.path.
        if (base == null) {
            System.loadLibrary("sdoc_client_jni")
        } else {
            // mapLibraryName adds the platform prefix and suffix, such as libsdoc_client_jni.so on
            // Linux. System.load requires the absolute path.
            val file = File(base, System.mapLibraryName("sdoc_client_jni"))
            System.load(file.absolutePath)
        }
    }

    fun vaultCreate(
        person: ByteArray,
        device: ByteArray,
        password: ByteArray,
        profile: Int = SignatureProfiles.ECDSA_SECP256K1,
    ): ByteArray = vaultCreateProfile(person, device, password, profile)
    external fun vaultCreateProfile(
        person: ByteArray,
        device: ByteArray,
        password: ByteArray,
        profile: Int,
    ): ByteArray
    external fun vaultIdentity(wire: ByteArray): ByteArray
    external fun vaultOpen(wire: ByteArray, expected: ByteArray, password: ByteArray): Long
    external fun vaultRewrap(
        wire: ByteArray,
        expected: ByteArray,
        oldPassword: ByteArray,
        newPassword: ByteArray,
    ): ByteArray
    fun identityGenerate(person: ByteArray, device: ByteArray, profile: Int = SignatureProfiles.ECDSA_SECP256K1): Long =
        identityGenerateProfile(person, device, profile)
    external fun identityGenerateProfile(person: ByteArray, device: ByteArray, profile: Int): Long
    external fun identityImport(expected: ByteArray, privateKeys: ByteArray): Long
    external fun identityExport(handle: Long): ByteArray
    external fun identityPublic(handle: Long): Array<ByteArray>
    external fun identityProfile(handle: Long): Int
    external fun identityExportPem(handle: Long, password: ByteArray): Array<ByteArray>
    /**
     * Takes a handle from identityGenerate, identityImport or vaultOpen. After that call, the
     * value should not be passed to the other handle methods.
     */
    external fun close(handle: Long)
    external fun signLogin(
        handle: Long,
        service: ByteArray,
        challenge: ByteArray,
        now: Long,
    ): ByteArray
    external fun enrollmentProof(
        handle: Long,
        service: ByteArray,
        enrollment: ByteArray,
        transcript: ByteArray,
        encapsulatedKey: ByteArray,
        ciphertext: ByteArray,
        now: Long,
    ): Array<ByteArray>
    external fun validateCertificates(
        handle: Long,
        root: ByteArray,
        issuer: ByteArray,
        crl: ByteArray,
        signing: ByteArray,
        receiving: ByteArray,
        now: Long,
        minimumCrl: ByteArray,
    ): ByteArray
    external fun protectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        plaintext: ByteArray,
    ): ByteArray
    external fun unprotectLocal(
        handle: Long,
        service: ByteArray,
        resource: ByteArray,
        purpose: Int,
        wire: ByteArray,
    ): ByteArray
    /**
     * The parts go to native code as a separate array, not joined in Kotlin.
     */
    external fun sha3(parts: Array<ByteArray>): ByteArray
}
