/*
 * Groups the identity, document and recovery crypto interfaces, with each defaulting to its JNI
 * implementation.
 */
package org.veltetia.core

data class ClientCryptography(
    val identity: IdentityCryptography = JniIdentityCryptography,
    val documents: DocumentCryptography = JniDocumentCryptography,
    val recovery: RecoveryCryptography = JniRecoveryCryptography,
)
