/*
 * Builds styled Android views in code, with no XML layouts: text views, buttons, inputs, filter
 * chips, spinner wrappers and cards. Label, hint and button text passes through
 * UiTranslator.translate before it is set. Colours come from BrandColors and sizes go through dp.
 * Backgrounds are GradientDrawables from roundedDrawable, and statefulRoundedDrawable wraps them
 * to swap in a different fill while pressed. The larger builders, actionCard and
 * choiceSpinnerField, are assembled from the smaller ones and return plain LinearLayouts that the
 * caller adds to its own hierarchy.
 */
package id.tellalio.app.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

/**
 * Multiplies by the screen density and truncates toward zero. For example, 48 dp at density 2.75
 * is 132 px, while 1 dp at density 0.75 becomes 0.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.titleText(text: String, sizeSp: Float = 22f): TextView = TextView(this).apply {
    this.text = UiTranslator.translate(this@titleText, text)
    textSize = sizeSp
    setTextColor(BrandColors.ink)
    setTypeface(typeface, Typeface.BOLD)
    // Without font padding, the text's top edge sits tight to the view, so spacing comes only from
    // explicit padding and margins.
    includeFontPadding = false
}

fun Context.bodyText(text: String = "", sizeSp: Float = 14f): TextView = TextView(this).apply {
    this.text = UiTranslator.translate(this@bodyText, text)
    textSize = sizeSp
    setTextColor(BrandColors.body)
    includeFontPadding = false
}

/**
 * Reuses bodyText and only overrides the colour, so the text is translated exactly once.
 */
fun Context.mutedText(text: String = "", sizeSp: Float = 12f): TextView = bodyText(text, sizeSp).apply {
    setTextColor(BrandColors.muted)
}

fun Context.primaryButton(text: String, onClick: () -> Unit): Button = Button(this).apply {
    this.text = UiTranslator.translate(this@primaryButton, text)
    isAllCaps = false
    textSize = 14f
    setTextColor(Color.WHITE)
    setTypeface(typeface, Typeface.BOLD)
    minHeight = dp(48)
    setPadding(dp(14), dp(8), dp(14), dp(8))
    // Pressed state shows the darker green fill; this button has no border stroke.
    background = statefulRoundedDrawable(BrandColors.green, Color.parseColor("#125B3B"), 12)
    setOnClickListener { onClick() }
}

fun Context.secondaryButton(text: String, onClick: () -> Unit): Button = Button(this).apply {
    this.text = UiTranslator.translate(this@secondaryButton, text)
    isAllCaps = false
    textSize = 14f
    setTextColor(BrandColors.greenDark)
    setTypeface(typeface, Typeface.BOLD)
    minHeight = dp(48)
    setPadding(dp(14), dp(8), dp(14), dp(8))
    background = statefulRoundedDrawable(
        BrandColors.greenSoft,
        Color.parseColor("#DDEFE5"),
        12,
        BrandColors.line
    )
    setOnClickListener { onClick() }
}

fun Context.dangerButton(text: String, onClick: () -> Unit): Button = Button(this).apply {
    this.text = UiTranslator.translate(this@dangerButton, text)
    isAllCaps = false
    textSize = 13f
    setTextColor(BrandColors.danger)
    minHeight = dp(44)
    setPadding(dp(12), dp(7), dp(12), dp(7))
    background = statefulRoundedDrawable(
        Color.parseColor("#FFF2F2"),
        Color.parseColor("#FBE3E3"),
        10,
        Color.parseColor("#EFCACA")
    )
    setOnClickListener { onClick() }
}

/**
 * The label is translated here so the arrow is prefixed to the translated text. The combined
 * string then goes through secondaryButton, which runs it through translate as well.
 */
fun Context.backButton(label: String = "Kembali", onClick: () -> Unit): Button =
    secondaryButton("← ${UiTranslator.translate(this, label)}", onClick).apply {
        minWidth = dp(96)
        minHeight = dp(46)
        setPadding(dp(13), dp(7), dp(13), dp(7))
    }

/**
 * Arrow-only variant with a narrower minimum width, for tight toolbars.
 */
fun Context.compactBackButton(onClick: () -> Unit): Button =
    secondaryButton("←", onClick).apply {
        minWidth = dp(58)
        minHeight = dp(46)
        setPadding(dp(12), dp(7), dp(12), dp(7))
    }

/**
 * A numeric input accepts digits and a decimal point; otherwise the EditText keeps its default
 * input type.
 */
fun Context.styledInput(hint: String = "", singleLine: Boolean = true, numeric: Boolean = false): EditText = EditText(this).apply {
    this.hint = UiTranslator.translate(this@styledInput, hint)
    setSingleLine(singleLine)
    setTextColor(BrandColors.ink)
    setHintTextColor(BrandColors.muted)
    textSize = 15f
    setPadding(dp(13), dp(11), dp(13), dp(11))
    background = roundedDrawable(BrandColors.surface, 11, BrandColors.line)
    if (numeric) inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
}

/** The named-argument form used by the stocktake dialogs; a multiline input is not single-line. */
@JvmName("styledInputFor")
fun styledInput(context: Context, hint: String, decimal: Boolean = false, multiline: Boolean = false): EditText =
    context.styledInput(hint, !multiline, decimal)

/**
 * Selected is read only at build time, so changing the highlight means building a new button.
 * Selected chips copy the primaryButton look and unselected ones the secondaryButton look, with an
 * 11 dp radius.
 */
fun Context.filterButton(text: String, selected: Boolean, onClick: () -> Unit): Button = Button(this).apply {
    this.text = UiTranslator.translate(this@filterButton, text)
    isAllCaps = false
    textSize = 13f
    setTypeface(typeface, Typeface.BOLD)
    minHeight = dp(44)
    setPadding(dp(10), dp(6), dp(10), dp(6))
    if (selected) {
        setTextColor(Color.WHITE)
        background = statefulRoundedDrawable(BrandColors.green, Color.parseColor("#125B3B"), 11)
    } else {
        setTextColor(BrandColors.greenDark)
        background = statefulRoundedDrawable(
            BrandColors.greenSoft,
            Color.parseColor("#DDEFE5"),
            11,
            BrandColors.line
        )
    }
    setOnClickListener { onClick() }
}

/**
 * Wraps an existing Spinner in a tappable rounded row that has a chevron at its right end.
 */
fun Context.choiceSpinnerField(spinner: Spinner): LinearLayout = horizontalRow().apply {
    minimumHeight = dp(56)
    setPadding(dp(6), dp(3), dp(6), dp(3))
    background = statefulRoundedDrawable(
        BrandColors.greenSoft,
        Color.parseColor("#DDEFE5"),
        13,
        BrandColors.green
    )
    elevation = dp(1).toFloat()
    isClickable = true
    isFocusable = true

    // Clearing the spinner's own background lets the row's rounded drawable show through.
    spinner.background = null
    spinner.minimumHeight = dp(50)
    spinner.setPadding(dp(10), dp(4), dp(4), dp(4))
    // Width 0 with weight 1 lets the spinner take all width left after the 42 dp chevron.
    addView(spinner, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

    val chevron = TextView(this@choiceSpinnerField).apply {
        text = "▾"
        textSize = 21f
        gravity = Gravity.CENTER
        setTextColor(BrandColors.greenDark)
        setTypeface(typeface, Typeface.BOLD)
        contentDescription = "Buka pilihan"
        setPadding(dp(8), 0, dp(8), 0)
        // Both the chevron and the whole row forward taps to spinner.performClick, so touching
        // anywhere opens the dropdown.
        setOnClickListener { spinner.performClick() }
    }
    addView(chevron, LinearLayout.LayoutParams(dp(42), ViewGroup.LayoutParams.MATCH_PARENT))
    setOnClickListener { spinner.performClick() }
}

fun Context.sectionCard(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(16), dp(15), dp(16), dp(15))
    background = roundedDrawable(BrandColors.surface, 16, BrandColors.line)
    elevation = dp(1).toFloat()
}

/**
 * Builds a clickable card with a title row, a subtitle and a footer link. It replaces the
 * sectionCard background with a stateful one that turns greenSoft while pressed.
 */
fun Context.actionCard(title: String, subtitle: String, iconRes: Int? = null, badge: String? = null, onClick: () -> Unit): LinearLayout = sectionCard().apply {
    isClickable = true
    isFocusable = true
    background = statefulRoundedDrawable(
        BrandColors.surface,
        BrandColors.greenSoft,
        16,
        BrandColors.line
    )
    setOnClickListener { onClick() }

    val titleRow = horizontalRow().apply {
        // The icon box is added only when iconRes is non-null. Otherwise the title starts at the
        // left edge.
        if (iconRes != null) {
            val iconWrap = LinearLayout(this@actionCard).apply {
                gravity = Gravity.CENTER
                background = roundedDrawable(BrandColors.greenSoft, 13)
                addView(ImageView(this@actionCard).apply {
                    setImageResource(iconRes)
                    setColorFilter(BrandColors.greenDark)
                    // The icon's content description is the title as passed in, not the translated
                    // text.
                    contentDescription = title
                    setPadding(dp(8), dp(8), dp(8), dp(8))
                }, LinearLayout.LayoutParams(dp(38), dp(38)))
            }
            addView(iconWrap, LinearLayout.LayoutParams(dp(42), dp(42)).apply {
                rightMargin = dp(11)
            })
        }
        // Weight 1 on the title pushes any badge to the far end of the row.
        addView(titleText(title, 18f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Null, empty or whitespace-only badges are skipped entirely.
        if (!badge.isNullOrBlank()) {
            addView(bodyText(badge, 11f).apply {
                setTextColor(BrandColors.greenDark)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(9), dp(4), dp(9), dp(4))
                background = roundedDrawable(BrandColors.greenSoft, 18)
            })
        }
    }
    addView(titleRow)
    addView(bodyText(subtitle, 13f), LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(7) })
    // The footer goes through bodyText, so the footer text is translated like other labels.
    addView(bodyText("Buka  ›", 13f).apply {
        setTextColor(BrandColors.green)
        setTypeface(typeface, Typeface.BOLD)
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(11)
    })
}

/**
 * The radius and the 1 dp stroke width are converted to pixels. A null stroke leaves the shape
 * without a border.
 */
fun Context.roundedDrawable(fill: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    setColor(fill)
    cornerRadius = dp(radiusDp).toFloat()
    if (stroke != null) setStroke(dp(1), stroke)
}

fun Context.statefulRoundedDrawable(
    fill: Int,
    pressedFill: Int,
    radiusDp: Int,
    stroke: Int? = null
): StateListDrawable = StateListDrawable().apply {
    // StateListDrawable uses the first matching entry, and the empty state set matches everything.
    // The pressed entry must therefore come first, or it would never be shown.
    addState(intArrayOf(android.R.attr.state_pressed), roundedDrawable(pressedFill, radiusDp, stroke))
    addState(intArrayOf(), roundedDrawable(fill, radiusDp, stroke))
}

fun Context.horizontalRow(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

/**
 * Margins are raw pixels, so callers pass dp(...) values.
 */
fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    // Does nothing unless the view already has LinearLayout.LayoutParams. This includes a view not
    // yet added to a parent, or one inside another layout type.
    val lp = layoutParams as? LinearLayout.LayoutParams ?: return
    lp.setMargins(left, top, right, bottom)
    // Reassigning layoutParams makes the view request a new layout so the margins take effect.
    layoutParams = lp
}
