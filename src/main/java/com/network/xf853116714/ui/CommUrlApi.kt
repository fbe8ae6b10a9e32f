package com.network.xf853116714.ui

var lastCheckToken = 0
var lastGetUpdate = 0

/**
 * These are mutable top-level arrays, so any code can replace them.
 */
var default_random_domain = arrayOf(
    "https://www.primary-a.example:20000",
    "https://www.primary-b.example:20000",
    "https://www.primary-c.example:20000"
)

var default_backup_domain = arrayOf(
    "https://www.backup-a.example:20000",
    "https://www.backup-b.example:20000",
    "https://www.backup-c.example:20000"
)
