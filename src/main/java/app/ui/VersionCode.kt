package app.ui

/**
 * Same as ByteUtils.parseVersionCode: "v1.16" or "1.16" gives 116.
 */
fun String.parseVersionCode(): Int = ByteUtils.parseVersionCode(this)
