/*
 * Data holder for the protection status notification: text lines, metric pairs and the three
 * action button titles.
 */
package com.elritro.nezvoni.core

data class ProtectionStatusNotificationContent(
    val title: String,
    val summary: String,
    val unknownStatus: String,
    val silenceStatus: String,
    val stats: String,
    val detailText: String,
    val metrics: List<Metric>,
    val detailLines: List<String>,
    val unknownActionTitle: String,
    val silenceActionTitle: String,
    val journalActionTitle: String,
) {
    /**
     * One metric as a display-ready value string and its short label.
     */
    data class Metric(val value: String, val label: String)
}
