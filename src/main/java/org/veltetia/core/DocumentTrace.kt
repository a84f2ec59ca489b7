/*
 * Holds versioned label strings, each ending in -v1, together with fixed byte counts for keys,
 * commitments, tags, prefixes and a length field. All are private constants, visible only inside
 * this file.
 */
package org.veltetia.core

private const val SHARE_HPKE_INFO = "SDOC-SHARE-HPKE-v1"

private const val SHARE_SIGN_LABEL = "SDOC-SHARE-SIGN-v1"

private const val UPLOAD_LABEL = "SDOC-UPLOAD-v1"

private const val INTENT_LABEL = "SDOC-ACCESS-INTENT-v1"

private const val REQUEST_SIGN_LABEL = "SDOC-ACCESS-REQUEST-SIGN-v1"

private const val CONTRIBUTION_HPKE_INFO = "SDOC-ACCESS-CONTRIBUTION-HPKE-v1"

private const val CONTRIBUTION_SIGN_LABEL = "SDOC-ACCESS-CONTRIBUTION-SIGN-v1"

private const val DOCUMENT_KEY_BYTES = 32

private const val X25519_PRIVATE_BYTES = 32

private const val COMMIT_BYTES = 32

private const val ENDORSEMENT_SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"

private const val SHOWN_PREFIX_BYTES = 512

private const val HPKE_TAG_BYTES = 16

private const val ENVELOPE_PREFIX_BYTES = 15

private const val MANIFEST_LENGTH_BYTES = 4
