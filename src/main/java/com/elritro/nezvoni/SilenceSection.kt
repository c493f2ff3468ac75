package com.elritro.nezvoni

import android.widget.LinearLayout
import com.elritro.nezvoni.core.SilenceModeDisplay
import com.elritro.nezvoni.ui.Palette
import com.elritro.nezvoni.ui.TypeScale

// The silence mode (J10): its summary on the protection section.

internal fun MainActivity.renderSilenceSummary(container: LinearLayout) {
    container.addView(card().apply {
        addView(label("Тихий режим", medium = true))
        addView(label(SilenceModeDisplay.summary(snapshot.settings, System.currentTimeMillis()), TypeScale.SECONDARY, Palette.TEXT_SECONDARY))
    })
}
