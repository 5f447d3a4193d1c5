package com.dortezo.bolton.bolt

/**
 * Different types of file listing that can occur
 */
enum class FileListingType(val baseDirectory: String) {
    /**
     * Base directories end in the separator, so subdirectory names can be appended directly.
     */
    USB("/sdcard/"),
    INTERNAL_ROUTES("/data/user/0/com.wahoofitness.bolt/files/routes/"),
    INTERNAL_PLANS("/data/user/0/com.wahoofitness.bolt/files/plans/"),
}
