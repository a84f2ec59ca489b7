/*
 * Stands in for the native library sdoc_client_jni, document part: the JNI shim
 * (stubs/native/sdoc_client_jni.c) forwards every NativeDocuments function here, unchanged, to the
 * @JvmStatic method of the same name.
 */
package org.veltetia.stubs

object NativeDocumentCrypto
