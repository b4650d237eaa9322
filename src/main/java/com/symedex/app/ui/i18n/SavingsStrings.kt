package com.symedex.app.ui.i18n

// English default copy for the savings screens.
data class SavingsStrings(
    val subtitle: String = "Track savings across your banks and accounts",
    val deleteAccountBody: String = "This removes the account and all its plans and " +
        "contribution history. This can't be undone.",
    val deletePlanTitle: String = "Delete this plan?",
    val deletePlanBody: String = "This removes the plan and its contribution history. " +
        "This can't be undone. Contributions already logged remain in your " +
        "transactions.",
    val emptyTitle: String = "No savings accounts",
    val emptyBody: String = "Add one to start tracking.",
    val noPlans: String = "No plans yet.",
    val addPlan: String = "＋ Add plan",
    val next: (String) -> String = { "Next: $it" },
    val log: String = "Log",
    val deletePlan: String = "Delete plan",
    val newAccount: String = "New savings account",
    val accountName: String = "Name (e.g. DBBL Savings)",
    val newPlanFor: (String) -> String = { "New plan for $it" },
    val monthlyTarget: String = "Monthly target amount",
    val plannedAmount: String = "Planned amount",
    val nextDueDate: String = "Next due date",
    val logContribution: String = "Log contribution",
    val depositAttach: String = "Attach deposit receipt (optional)",
    val title: String = "Savings",
)
