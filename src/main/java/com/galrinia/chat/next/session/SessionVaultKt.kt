package com.galrinia.chat.next.session

import org.json.JSONObject

/**
 * Missing keys, JSON null and blank strings all return null.
 */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else getString(key).ifBlank { null }
