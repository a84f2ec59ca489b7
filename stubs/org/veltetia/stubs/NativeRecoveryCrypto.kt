/*
 * Stands in for the native library sdoc_client_jni, recovery part: the JNI shim
 * (stubs/native/sdoc_client_jni.c) forwards every NativeRecovery function here, unchanged, to the
 * @JvmStatic method of the same name.
 */
package org.veltetia.stubs

object NativeRecoveryCrypto
