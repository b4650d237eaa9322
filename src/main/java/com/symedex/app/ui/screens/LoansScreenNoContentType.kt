package com.symedex.app.ui.screens

/**
 * Maps every input to null, so all items share one content type.
 */
private object LoansScreenNoContentType : (Any?) -> Any? {
    override fun invoke(contentType: Any?): Any? = null
}
