package com.symedex.app.ui.i18n

import com.symedex.app.ui.prefs.UserPrefs

/**
 * Translates the validation errors that come back from the server, such as
 * "Invalid amount: must be greater than zero", into something a person can act on, in their own
 * language. Screens wrap caught errors with [friendlyError]; anything it doesn't recognise gets
 * the caller's fallback text.
 */

private const val EXISTS_BN = "এটি আগে থেকেই আছে।"
private const val EXISTS_EN = "This already exists."
private const val IN_USE_BN = "এটি এখনো অন্য কোথাও ব্যবহৃত হচ্ছে। আগে সেগুলো সরান বা অন্যটিতে নিন।"
private const val IN_USE_EN = "This is still used elsewhere. Remove or reassign what uses it first."

/**
 * Known server messages (also the English text shown) mapped to their Bengali translation.
 * Matching is a plain `contains` check against the error message.
 */
private val KNOWN = mapOf(
    "A budget for that category already exists in that month" to "ওই মাসে এই ক্যাটাগরির বাজেট আগে থেকেই আছে।",
    "Budget not found" to "বাজেটটি পাওয়া যায়নি।",
    "Category not found" to "ক্যাটাগরিটি পাওয়া যায়নি।",
    "Invalid amount: must be greater than zero" to "পরিমাণ ০-এর বেশি হতে হবে।",
    "Loan not found" to "ধারটি পাওয়া যায়নি।",
    "Only a loan you took can fund a purchase" to "শুধু নেওয়া ধার দিয়েই কেনাকাটা লেখা যায়।",
    "Person name is required" to "ব্যক্তির নাম দিতে হবে।",
    "Pick an expense category for the purchase" to "কেনাকাটার জন্য একটি ব্যয়ের ক্যাটাগরি বাছুন।",
    "Recurring expense not found" to "নিয়মিত খরচটি পাওয়া যায়নি।",
    "Savings plan not found" to "সঞ্চয় পরিকল্পনাটি পাওয়া যায়নি।",
    "Unauthorized: user must be authenticated" to "অনুমোদিত নয় — আবার সাইন ইন করুন।",
    "Loan entries can't be adjusted — they're kept in sync with the loan" to "ধারের এন্ট্রি সংশোধন করা যায় না — এগুলো ধারের সাথে মিলিয়ে রাখা হয়।",
)

/**
 * Converts a caught error into a friendly, localised message. Anything that isn't one of the
 * known server messages or generic database errors returns [fallback].
 *
 * A value of extension function type, so callers may write either `friendlyError(e, fallback)`
 * or `e.friendlyError(fallback)`.
 */
val friendlyError: Throwable.(fallback: String) -> String = fun Throwable.(fallback: String): String {
    // A null message becomes empty, which matches no key or database text, so it ends at the
    // fallback.
    val raw = message ?: ""
    // Any language other than "bn" gets English.
    val bn = UserPrefs.lang == "bn"
    // Known messages are checked first, in the map's listed order, so a specific message wins over
    // the generic database texts below. Substring matching still works when the server wraps the
    // text. Outside Bengali, the key itself is shown.
    KNOWN.entries.firstOrNull { raw.contains(it.key) }?.let { return if (bn) it.value else it.key }

    // Generic database errors that don't carry a single human message of their own — still better
    // than leaking "violates foreign key constraint ..." at a non-technical user.
    if (raw.contains("violates foreign key constraint")) {
        return if (bn) IN_USE_BN else IN_USE_EN
    }
    // If a message has both database texts, the foreign-key text is checked first and wins.
    if (raw.contains("duplicate key value")) {
        return if (bn) EXISTS_BN else EXISTS_EN
    }
    // Returned exactly as the caller passed it, untranslated.
    return fallback
}
