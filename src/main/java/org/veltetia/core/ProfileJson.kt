/*
 * Provides one shared Json instance so every profile object is encoded and decoded under the same
 * strict settings.
 */
package org.veltetia.core

import kotlinx.serialization.json.Json

/**
 * Strict JSON configuration for profile objects.
 *
 * Unknown keys are rejected, null values are left out when encoding, and default values are
 * always written.
 */
public object ProfileJson {
    public val json: Json = Json {
        ignoreUnknownKeys = false
        explicitNulls = false
        encodeDefaults = true
    }
}
