/*
 * Captures the rule editor's three inputs, mode group, result view and enabled checkbox as a
 * (LinearLayout) -> Unit callback. The page can then be rendered later into whatever layout the
 * caller supplies, through renderRuleEditorPageAction.
 */
package com.elritro.nezvoni

import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

internal class RuleEditorPageLambda(
    val activity: MainActivity,
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val modeGroup: RadioGroup,
    val resultView: TextView,
    val enabledBox: CheckBox
) : (LinearLayout) -> Unit {
    override fun invoke(layout: LinearLayout) {
        activity.renderRuleEditorPageAction(firstInput, secondInput, thirdInput, modeGroup, resultView, enabledBox, layout)
    }
}
