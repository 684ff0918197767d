package com.evlenor.obdscanner.ui

/** Returns the trimmed reply if it looks like a voltage reading, otherwise null. */
internal object VoltageParser : (String) -> String? {
    /**
     * Any "?" rejects the reply even when it also contains "V"; only accepted replies are trimmed.
     */
    override fun invoke(raw: String) =
        if (!raw.contains("?") && raw.contains("V")) raw.trim() else null
}
