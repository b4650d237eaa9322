/*
 * Returns null for any item; the Nothing? return type allows no other value.
 */
package com.symedex.app.ui.screens

internal object RecurringDoneNullKeyAdapter : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
