/*
 * Creates MainActivity's views in code, styled from the Palette, TypeScale, Space, Radius and Size
 * tokens and sized through dp. Larger pieces are built from smaller ones: label underlies buttons,
 * chips and rows, and rounded gives backgrounds their fill, corners and optional 1 dp outline.
 * card, button and field set LinearLayout.LayoutParams, so they are meant to be added to a
 * LinearLayout. chipRows and figureGrid first measure or estimate widths, let ChipRows or
 * FigureGrid decide how to split the items, then nest horizontal LinearLayouts inside a vertical
 * one; cardContentWidthDp supplies their default width.
 */
package com.elritro.nezvoni

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.elritro.nezvoni.ui.ChipRows
import com.elritro.nezvoni.ui.FigureGrid
import com.elritro.nezvoni.ui.IconSize
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.Radius
import com.elritro.nezvoni.ui.Size
import com.elritro.nezvoni.ui.Space
import com.elritro.nezvoni.ui.TextWrap
import com.elritro.nezvoni.ui.TypeScale

// Programmatic building blocks for MainActivity's sections, drawn from the ui design tokens.

internal fun MainActivity.rounded(fill: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable =
    GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radiusDp).toFloat()
        // The outline is a 1 dp stroke, drawn only when a stroke colour is given.
        if (stroke != null) setStroke(dp(1), stroke)
    }

internal fun MainActivity.label(
    value: CharSequence,
    size: Float = TypeScale.BODY,
    color: Int = Palette.TEXT,
    medium: Boolean = false,
): TextView = TextView(this).apply {
    // Only plain Strings go through TextWrap.keepTogether; other CharSequences, such as styled
    // text, are set unchanged so their spans are kept.
    text = if (value is String) TextWrap.keepTogether(value) else value
    textSize = size
    setTextColor(color)
    // Only the medium flag changes the typeface; otherwise the platform default stays.
    if (medium) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}

internal fun MainActivity.sectionTitle(value: String): TextView =
    label(value, TypeScale.TITLE, medium = true).apply { setPadding(0, dp(Space.M), 0, dp(Space.XS)) }

/** A vertical card on the surface colour; [accent] draws its outline in a tone colour. */
internal fun MainActivity.card(accent: Int? = null): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Without an accent, the outline uses the plain line colour.
    background = rounded(Palette.SURFACE, Radius.CARD, accent ?: Palette.LINE)
    setPadding(dp(Space.M), dp(Space.M), dp(Space.M), dp(Space.M))
    // Cards fill the width and stack with a small gap below each one.
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { bottomMargin = dp(Space.S) }
}

/** A filled button; [primary] uses the accent fill, otherwise the soft accent. */
internal fun MainActivity.button(value: String, primary: Boolean = true, onClick: () -> Unit): TextView =
    label(value, TypeScale.BODY, if (primary) Palette.ON_ACCENT else Palette.ACCENT_TEXT, medium = true).apply {
        gravity = Gravity.CENTER
        minHeight = dp(Size.CONTROL)
        setPadding(dp(Space.M), dp(Space.XS), dp(Space.M), dp(Space.XS))
        val fill = rounded(if (primary) Palette.ACCENT else Palette.ACCENT_SOFT, Radius.CONTROL)
        // The rounded fill is the ripple's content and no mask is given, so the press colour
        // spreads over the fill in its shape.
        background = RippleDrawable(
            ColorStateList.valueOf(if (primary) Palette.PRESS_ON_ACCENT else Palette.PRESS),
            fill,
            null,
        )
        isClickable = true
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(Space.XS) }
    }

/** A row with an optional glyph, a title, an optional subtitle and a trailing view. */
internal fun MainActivity.row(
    title: String,
    subtitle: String? = null,
    iconRes: Int? = null,
    trailing: View? = null,
    onClick: (() -> Unit)? = null,
): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    minimumHeight = dp(Size.TOUCH)
    setPadding(0, dp(Space.XS), 0, dp(Space.XS))
    if (iconRes != null) {
        addView(
            ImageView(this@row).apply { setImageResource(iconRes) },
            LinearLayout.LayoutParams(dp(IconSize.ROW), dp(IconSize.ROW)).apply { marginEnd = dp(Space.S) },
        )
    }
    val texts = LinearLayout(this@row).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(title))
        if (!subtitle.isNullOrBlank()) addView(label(subtitle, TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    }
    // Zero width with weight 1 lets the texts take all the remaining space, which pushes the
    // trailing view to the end.
    addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    if (trailing != null) addView(trailing)
    // Rows without a handler get no ripple and are not clickable.
    if (onClick != null) {
        isClickable = true
        // The ripple has no content drawable, only a rounded mask, so the row is transparent at
        // rest and the ripple is clipped to rounded corners.
        background = RippleDrawable(ColorStateList.valueOf(Palette.PRESS), null, rounded(Palette.SURFACE, Radius.CONTROL))
        setOnClickListener { onClick() }
    }
}

/** A row whose switch saves its state through [onChange]. */
internal fun MainActivity.switchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
): LinearLayout {
    val toggle = Switch(this).apply {
        isChecked = checked
        // A ColorStateList uses the first state set that matches, so the checked entry has to come
        // before the empty catch-all.
        thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Palette.ACCENT, Palette.SWITCH_THUMB_OFF),
        )
        trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Palette.SWITCH_TRACK_ON, Palette.SWITCH_TRACK_OFF),
        )
        // Fires on every change, including toggles caused by tapping the row.
        setOnCheckedChangeListener { _: CompoundButton, value: Boolean -> onChange(value) }
    }
    // Tapping anywhere on the row toggles the switch, which then calls onChange through its
    // listener.
    return row(title, subtitle, trailing = toggle, onClick = { toggle.toggle() })
}

/** A rounded chip; the selected one is filled with the accent. */
internal fun MainActivity.chip(value: String, selected: Boolean, onClick: () -> Unit): TextView =
    label(value, TypeScale.SECONDARY).apply {
        gravity = Gravity.CENTER
        minHeight = dp(Size.TOUCH - Space.XS)
        setPadding(dp(Space.S), dp(Space.XXS), dp(Space.S), dp(Space.XXS))
        // Styling is kept in styleChip so a chip can be restyled later without being rebuilt.
        styleChip(this, selected)
        isClickable = true
        setOnClickListener { onClick() }
    }

internal fun MainActivity.styleChip(chip: TextView, selected: Boolean) {
    chip.isSelected = selected
    chip.setTextColor(if (selected) Palette.ON_ACCENT else Palette.TEXT)
    // A selected chip gets the accent fill and no outline; an unselected one gets the raised fill
    // with a line outline.
    chip.background = rounded(if (selected) Palette.ACCENT else Palette.RAISED, Radius.CONTROL, if (selected) null else Palette.LINE)
}

/** Lays [chips] out in rows that fit [maxWidthDp], as ChipRows packs them. */
internal fun MainActivity.chipRows(chips: List<View>, maxWidthDp: Int = cardContentWidthDp()): LinearLayout {
    val gap = dp(Space.XS)
    // Measured without constraints to get natural pixel widths; unlike numberChips, packing here
    // works in pixels, so maxWidthDp is converted with dp.
    chips.forEach { it.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED) }
    val rows = ChipRows.pack(chips.map { it.measuredWidth.toFloat() }, dp(maxWidthDp).toFloat(), gap.toFloat())
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        rows.forEach { indexes ->
            val line = LinearLayout(this@chipRows).apply { orientation = LinearLayout.HORIZONTAL }
            indexes.forEach { index ->
                line.addView(
                    chips[index],
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { if (index != indexes.first()) marginStart = gap },
                )
            }
            // Each line, including the first, gets the gap above it.
            addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = gap })
        }
    }
}

/** The width inside a card on the page: the screen less the page's and the card's padding. */
internal fun MainActivity.cardContentWidthDp(): Int =
    (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt() - 4 * Space.M

/** Figures (value over label) in the balanced grid FigureGrid lays out. */
internal fun MainActivity.figureGrid(figures: List<Pair<String, String>>, availableWidthDp: Int = cardContentWidthDp()): LinearLayout {
    val gap = Space.XS
    // Width is estimated from text length rather than measured: 14 dp per value character or 8 dp
    // per label character, whichever is wider. A 3-character value gives 42 dp and a 10-character
    // label gives 80 dp, so the result is 80. An empty list gives 0.
    val widest = figures.maxOfOrNull { (value, text) -> maxOf(value.length * 14, text.length * 8) } ?: 0
    // FigureGrid picks the column count from the item count, the available width, the widest
    // estimate and the gap.
    val columns = FigureGrid.columns(figures.size, availableWidthDp.toFloat(), widest.toFloat(), gap.toFloat())
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        FigureGrid.rows(figures.size, columns).forEach { indexes ->
            val line = LinearLayout(this@figureGrid).apply { orientation = LinearLayout.HORIZONTAL }
            indexes.forEach { index ->
                val (value, text) = figures[index]
                val cell = LinearLayout(this@figureGrid).apply {
                    orientation = LinearLayout.VERTICAL
                    // Cell corners come from Radius.nested with the card radius and the card's M
                    // padding, so they follow the card's own curve from inside.
                    background = rounded(Palette.RAISED, Radius.nested(Radius.CARD, Space.M))
                    setPadding(dp(Space.S), dp(Space.XS), dp(Space.S), dp(Space.XS))
                    addView(label(value, TypeScale.TITLE, medium = true))
                    addView(label(text, TypeScale.CAPTION, Palette.TEXT_SECONDARY))
                }
                // Equal weights give every cell in a line the same width; only the last cell drops
                // the trailing gap.
                line.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = if (index == indexes.last()) 0 else dp(gap) })
            }
            addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(gap) })
        }
    }
}

/** A text field on the field well. */
internal fun MainActivity.field(
    hint: String,
    value: String = "",
    type: Int = InputType.TYPE_CLASS_TEXT,
): EditText = EditText(this).apply {
    this.hint = hint
    setText(value)
    inputType = type
    textSize = TypeScale.BODY
    setTextColor(Palette.TEXT)
    setHintTextColor(Palette.TEXT_MUTED)
    minHeight = dp(Size.CONTROL)
    // The outline uses the field colour, drawn over the raised fill.
    background = rounded(Palette.RAISED, Radius.CONTROL, Palette.FIELD)
    setPadding(dp(Space.S), dp(Space.XS), dp(Space.S), dp(Space.XS))
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(Space.XS) }
}

/** Calls [block] with the field's text after every edit. */
internal fun EditText.afterChange(block: (String) -> Unit) {
    // Each call adds another watcher; watchers added earlier stay attached.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        // Only afterTextChanged is used; a null Editable is passed on as an empty string.
        override fun afterTextChanged(s: Editable?) = block(s?.toString().orEmpty())
    })
}

/** An error or hint line under a field, hidden until it has text. */
internal fun MainActivity.errorText(): TextView =
    label("", TypeScale.SECONDARY, Palette.BLOCK).apply { visibility = View.GONE }

internal fun TextView.showMessage(message: String?) {
    text = message.orEmpty()
    // Null or blank text hides the line and any other text shows it, so one call both sets the
    // message and toggles visibility.
    visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
}
