package com.network.xf853116714.extension

import android.content.Context

import me.dozen.dpreferences.DPreference

/** The app's default DPreference store, where the current node's name lives. */
fun getDefaultDPreference(context: Context): DPreference = DPreference(context, context.packageName + "_preferences")
