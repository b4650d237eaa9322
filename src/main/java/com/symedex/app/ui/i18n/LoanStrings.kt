package com.symedex.app.ui.i18n

/** Loans tab/sheet strings. Plain values, functions for interpolation. */
data class LoanStrings(
    val subtitle: String = "Money you've lent and borrowed",
    val deleteTitle: (String) -> String = { n -> "Delete loan with \"$n\"?" },
    val deleteBody: String = "This removes the loan record. This can't be undone. Loan and repayment entries already recorded stay in your transactions.",
    val givenTab: (String) -> String = { c -> "Given ($c)" },
    val takenTab: (String) -> String = { c -> "Taken ($c)" },
    val emptyTitle: String = "No loans here",
    val emptyBody: String = "Add a loan to track repayments.",
    val due: (String) -> String = { d -> "Due $d" },
    val owedBeforeTracking: String = " · owed before tracking",
    val boughtOnCredit: String = " · bought on credit",
    val settled: String = "Settled",
    val active: String = "Active",
    val sendReminderTo: (String) -> String = { b -> "Send reminder email to $b" },
    val deleteFor: (String) -> String = { n -> "Delete loan for $n" },
    val remaining: (String) -> String = { r -> "$r remaining" },
    val ofTotal: (String) -> String = { t -> "of $t" },
    val recordPayment: String = "Record payment",
    // ---- add loan sheet
    val addTitle: String = "Add loan",
    val given: String = "Given",
    val taken: String = "Taken",
    val person: String = "Person or lender",
    val howGiven: String = "How did you give it?",
    val howReceived: String = "How did you receive it?",
    val cashGiven: String = "Cash given",
    val cashInHand: String = "Cash in hand",
    val purchase: String = "Spent on a purchase",
    val opening: String = "Owed before tracking",
    val cashOutHint: String = "Records the lent money as cash out. It isn't counted as an expense.",
    val cashInHint: String = "Records the borrowed money as cash in. It isn't counted as income.",
    val purchaseHint: String = "Records the loan and the purchase as an expense together. Your balance doesn't change; you just owe it.",
    val openingHint: String = "Tracks what's owed without moving any cash in your ledger.",
    val whatBought: String = "What did you buy? (category)",
    val dateGiven: String = "Date given",
    val dateReceived: String = "Date received",
    val dueDate: String = "Repayment due date",
    val noteAttach: String = "Attach promissory note (optional)",
    val record: String = "Record",
    // ---- repayment sheet
    val remainingLabel: (String) -> String = { r -> "Remaining $r" },
    val paymentAmount: String = "Payment amount",
    val receiptAttach: String = "Attach payment receipt (optional)",
    // ---- loans screen list
    val title: String = "Loans",
) {
    // Other names the loans screen uses for the entries above. An empty amount gives the bare
    // label (the add sheet).
    val tabLent: (String) -> String get() = { b -> if (b.isEmpty()) given else givenTab(b) }
    val tabBorrowed: (String) -> String get() = { b -> if (b.isEmpty()) taken else takenTab(b) }
    val empty: String get() = emptyTitle
}
