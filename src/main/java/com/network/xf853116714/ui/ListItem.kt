/*
 * One menu entry for ListAdapter, which reads its name, icon, ad and sensitive fields.
 */
package com.network.xf853116714.ui

/**
 * icon names a drawable resource; ad and sensitive mark rows that the "ng_ad" and
 * "ng_sensitive" settings hide.
 */
class ListItem {
    var name = ""
    var action = ""
    var inapp: Int = 0
    var icon = ""
    var ad: Int = 0
    var sensitive: Int = 0
}
