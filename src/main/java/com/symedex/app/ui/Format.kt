package com.symedex.app.ui

import androidx.compose.runtime.Composable
import com.symedex.app.ui.i18n.LocalStrings
import com.symedex.app.ui.prefs.UserPrefs
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale

/** Active locale for number/date formatting, driven by the language pref. */
internal fun appLocale(): Locale =
    if (UserPrefs.lang == "bn") Locale("bn", "BD") else Locale.US

/** Digit-aware number formatter: Latin `1,234` in EN, Bangla `১,২৩৪` in BN. */
internal fun num(value: Number, fractionDigits: Int = 0): String {
    // The locale decides both the grouping separators and the digit script.
    val fmt = NumberFormat.getNumberInstance(appLocale())
    fmt.maximumFractionDigits = fractionDigits
    // Trailing zeros are dropped, so num(12.50, 2) gives "12.5". With the default 0 digits, 1234.5
    // rounds half-even to "1,234".
    fmt.minimumFractionDigits = 0
    return fmt.format(value)
}

internal fun money(value: Double): String = "৳" + num(value)

/** `2026-07-15` -> `15 Jul 2026`, in the user's chosen language. */
internal fun fmtDate(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    // Only the first 10 characters are parsed, so a full timestamp still works. Unparseable input
    // is returned unchanged.
    val date = runCatching { LocalDate.parse(iso.take(10)) }.getOrNull() ?: return iso
    val loc = appLocale()
    return date.format(
        DateTimeFormatter.ofPattern("d MMM yyyy", loc).withDecimalStyle(DecimalStyle.of(loc)),
    )
}

/** `July 2026` month name, locale-aware + digit-aware. */
internal fun fmtMonth(date: LocalDate): String {
    val loc = appLocale()
    return date.format(
        DateTimeFormatter.ofPattern("MMMM yyyy", loc).withDecimalStyle(DecimalStyle.of(loc)),
    )
}

/** Translate a canonical category name for display. null/blank ⇒ the translated
 *  "Uncategorized". */
@Composable
internal fun categoryLabel(category: String?): String {
    val t = LocalStrings.current
    // The stored canonical name is treated like null or blank.
    if (category.isNullOrBlank() || category == "Uncategorized") return t.common.uncategorized
    if (UserPrefs.lang != "bn") {
        return when (category) {
            // Shown in sentence case.
            "Loan Payment" -> "Loan payment"
            "Loan Repayment" -> "Loan repayment"
            else -> category
        }
    }
    // Names not listed here are shown as stored.
    return when (category) {
        "Wishlist" -> "উইশলিস্ট"
        "Savings" -> "সঞ্চয়"
        "Loan" -> "ধার"
        "Loan Payment" -> "ধার পরিশোধ"
        "Loan Repayment" -> "ধার ফেরত"
        "Recurring Expense" -> "নিয়মিত খরচ"
        else -> category
    }
}
