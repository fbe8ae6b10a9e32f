/*
 * One row of the line list drawn by LineAdapter; groups and nodes share this type, and node rows
 * keep childs empty.
 */
package com.network.xf853116714.ui

/**
 * A group row has region 0 and its nodes in childs; a node row carries its group's cid in region.
 * state is 1 while a group is expanded.
 */
class LineItem {
    var id: Int = 0
    var cid: Int = 0
    var region: Int = 0
    var open: Int = 0
    var name = ""
    var enable: Int = 0
    var enable_desc = ""
    var state: Int = 0
    var childs: ArrayList<LineItem> = ArrayList(0)
}
