package com.bd.android.shared.config

/** Told when a configuration it depends on has changed. */
interface IConfigListener {
    fun update()
}
