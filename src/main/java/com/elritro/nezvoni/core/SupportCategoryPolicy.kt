package com.elritro.nezvoni.core

/**
 * Support topics offered to the user; without protected feature access only a fixed subset of
 * [FeedbackCategory] is shown.
 */
object SupportCategoryPolicy {
    private val lockedCategories =
        listOf(
            FeedbackCategory.PAYWALL_OR_ACCESS,
            FeedbackCategory.EMAIL_SIGN_IN,
            FeedbackCategory.FEATURE_REQUEST,
            FeedbackCategory.OTHER,
        )

    /**
     * With access, every category is shown in declaration order. Otherwise only the fixed four
     * appear.
     */
    fun visibleCategories(hasProtectedFeatureAccess: Boolean): List<FeedbackCategory> =
        if (hasProtectedFeatureAccess) FeedbackCategory.entries else lockedCategories

    fun coerceCategory(
        category: FeedbackCategory,
        hasProtectedFeatureAccess: Boolean,
    ): FeedbackCategory =
        if (visibleCategories(hasProtectedFeatureAccess).contains(category)) {
            category
        } else {
            // OTHER appears in both lists, so the result is always a visible category.
            FeedbackCategory.OTHER
        }
}
