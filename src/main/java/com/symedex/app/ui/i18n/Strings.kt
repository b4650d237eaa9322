package com.symedex.app.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Every user-facing string in the app. To add a language, provide
 * another instance (see [BnStrings]) and map it in [stringsFor].
 */
data class Strings(
    val common: CommonStrings = CommonStrings(),
    val nav: NavStrings = NavStrings(),
    val prefs: PrefsStrings = PrefsStrings(),
    val msg: MessageStrings = MessageStrings(),
    val login: LoginStrings = LoginStrings(),
    val promo: PromoStrings = PromoStrings(),
    val overview: OverviewStrings = OverviewStrings(),
    val tx: TransactionStrings = TransactionStrings(),
    val categories: CategoryStrings = CategoryStrings(),
    val budgets: BudgetStrings = BudgetStrings(),
    val recurring: RecurringStrings = RecurringStrings(),
    val loans: LoanStrings = LoanStrings(),
    val savings: SavingsStrings = SavingsStrings(),
    val wishlist: WishlistStrings = WishlistStrings(),
    val reports: ReportStrings = ReportStrings(),
    val settings: SettingsStrings = SettingsStrings(),
    val tour: TourStrings = TourStrings(),
) {
    // Other names screens and the store use for the groups and entries above.
    val auth: LoginStrings get() = login
    val transactions: TransactionStrings get() = tx
    val app: CommonStrings get() = common
}

/** English dictionary, built from the defaults. */
val EnStrings = Strings()

/** Language → dictionary. Add new languages here. */
fun stringsFor(lang: String): Strings = when (lang) {
    "bn" -> BnStrings
    else -> EnStrings
}

/**
 * Outside any provider this falls back to English; a static local recomposes the whole subtree
 * when the language changes.
 */
val LocalStrings: ProvidableCompositionLocal<Strings> = staticCompositionLocalOf { EnStrings }

/** Use `tr.<domain>.<key>` in composables. */
val tr: Strings
    /**
     * Reading a CompositionLocal needs a composition, so tr works only inside composables.
     */
    @Composable
    get() = LocalStrings.current
