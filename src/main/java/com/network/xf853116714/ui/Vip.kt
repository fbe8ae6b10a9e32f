package com.network.xf853116714.ui

/**
 * Plain data holder. Fields default to empty strings, never null.
 */
class Vip {
    var name: String = ""
    var desc: String = ""
    var action: String = ""
}
