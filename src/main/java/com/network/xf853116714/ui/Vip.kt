/*
 * Holds a name, description and action string, each starting empty and read or replaced through
 * its own getter and setter.
 */
package com.network.xf853116714.ui

class Vip {
    private var name: String = ""
    private var desc: String = ""
    private var action: String = ""
    fun getName(): String = name
    fun setName(v: String) { name = v }
    fun getDesc(): String = desc
    fun setDesc(v: String) { desc = v }
    fun getAction(): String = action
    fun setAction(v: String) { action = v }
}
