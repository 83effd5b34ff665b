package com.bd.android.shared

import android.view.View
import androidx.databinding.DataBinderMapper
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding

/**
 * Data-binding mapper of the shared module. Its layouts use view binding only (see
 * databinding/SphotoActivityBinding), so no layout or binding id is known here and every lookup
 * misses.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View?, layoutId: Int): ViewDataBinding? =
        null

    override fun getDataBinder(
        bindingComponent: DataBindingComponent?,
        view: Array<View>?,
        layoutId: Int
    ): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(id: Int): String? = if (id == 0) "_all" else null
}
