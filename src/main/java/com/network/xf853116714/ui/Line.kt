/*
 * Mutable holder for a name, description and action, each starting empty.
 */
package com.network.xf853116714.ui

class Line {


    var name=""
    var desc = ""
    var action=""

}
