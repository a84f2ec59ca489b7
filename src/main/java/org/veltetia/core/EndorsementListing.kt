package org.veltetia.core

/** Sharing mode, required signers and admitted endorsements of a document. */
class EndorsementListing(
    val sharingMode: String,
    val required: List<RequiredSigner>,
    val endorsed: List<AdmittedEndorsement>,
)
