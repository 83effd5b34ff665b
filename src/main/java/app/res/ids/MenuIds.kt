package app.res.ids

import com.lantavia.security.R

/** Strings of the authentication row: [MENU_ITEM_TWO_ID] formatted with [MENU_ITEM_ONE_ID]. */
object MenuIds {
    val MENU_ITEM_ONE_ID: Int
        get() = R.string.app_name

    val MENU_ITEM_TWO_ID: Int
        get() = R.string.autofill_unlock_with
}
