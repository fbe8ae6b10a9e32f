/*
 * Mutable holder for a settings row's title, description and action key.
 */
package com.network.xf853116714.ui

class SettingItem {
    var title: String = ""
    var content: String = ""
    var action: String = ""
}
