/*
 * Builds the Parental Control settings list from scratch on every render, reading the enabled
 * state from ParentalPinStore to decide which rows and texts appear. Each row's click starts a
 * ParentalFlows action whose completion callback calls render again, so the list is rebuilt from
 * stored state once a flow finishes. Rows are appended in the order row() is called, which fixes
 * their on-screen order, and the status note always comes last. Focus survives the rebuild through
 * each row's tag, and onRendered fires at the end of every pass.
 */
package com.evnenix.tv.main

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.switchmaterial.SwitchMaterial
import com.evnenix.tv.R
import com.evnenix.tv.resolveThemeColor

/**
 * Parental Control settings panel: a list of focusable rows rendered into its
 * host list. The PIN, biometric and forgot-PIN rows are only shown while
 * Parental Control is enabled.
 */
class ParentalSettingsPanel(
    private val activity: Activity,
    private val list: LinearLayout
) {
    /** The main on/off row from the last render. */
    var firstRow: View? = null
        private set

    /** Invoked after every render. */
    var onRendered: (() -> Unit)? = null

    /**
     * Cached once, so dp() multiplies by density and truncates; with density 1.5, dp(12) is 18 px
     * and dp(38) is 57 px.
     */
    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    fun render() {
        // Preserve focus across the in-place redraw: remember the focused row's
        // tag and give focus back to the equivalently-tagged row in the rebuilt
        // list. The list itself holds focus while its children are replaced.
        val savedTag = list.findFocus()?.tag
        // Both the focused tag and hadFocus are read before removeAllViews, since the focused row
        // no longer exists after that call.
        val hadFocus = list.hasFocus()
        if (hadFocus) {
            list.isFocusable = true
            list.requestFocus()
        }

        list.removeAllViews()
        // This snapshot drives every row and text choice in this pass, but click handlers re-read
        // the store at click time because a flow may have changed it since.
        val enabled = ParentalPinStore.isEnabled(activity)

        // Main on/off row.
        firstRow = row(
            tag = "main",
            icon = R.drawable.ic_parental_lock,
            title = activity.getString(R.string.parental_title),
            sub = activity.getString(
                if (enabled) R.string.parental_main_on else R.string.parental_main_off
            ),
            checked = enabled,
            onClick = {
                if (ParentalPinStore.isEnabled(activity)) {
                    // Every flow callback re-renders, so the subtitle and switch reflect the state
                    // the flow left behind.
                    ParentalFlows.turnOff(activity) { render() }
                } else {
                    ParentalFlows.setUp(activity) { render() }
                }
            }
        )

        if (enabled) {
            // Rows shown only while Parental Control is enabled.
            row(
                tag = "change",
                icon = R.drawable.ic_parental_pin,
                title = activity.getString(R.string.parental_change_pin),
                sub = activity.getString(R.string.parental_change_pin_sub),
                onClick = { ParentalFlows.changePin(activity) { render() } }
            )
            // The row needs a sensor. The switch shows on only when the preference is on and
            // biometrics are available, so biometricOn true with available false shows the switch
            // off and the "not set" subtitle.
            if (ParentalBiometric.hasSensor(activity)) {
                val available = ParentalBiometric.available(activity)
                val switchOn = ParentalPinStore.biometricOn(activity) && available
                row(
                    tag = "bio",
                    icon = ParentalBiometric.iconRes(activity),
                    title = ParentalBiometric.switchLabel(activity),
                    sub = activity.getString(
                        if (available) R.string.parental_biometric_sub else R.string.parental_biometric_not_set
                    ),
                    checked = switchOn,
                    onClick = {
                        if (!ParentalBiometric.available(activity) &&
                            !ParentalPinStore.biometricOn(activity)
                        ) {
                            ParentalFlows.tell(
                                activity,
                                ParentalBiometric.switchLabel(activity),
                                activity.getString(R.string.parental_biometric_not_set)
                            )
                        } else {
                            ParentalFlows.setBiometric(
                                activity, !ParentalPinStore.biometricOn(activity)
                            ) { render() }
                        }
                    }
                )
            }
            row(
                tag = "forgot",
                icon = R.drawable.ic_parental_help,
                title = activity.getString(R.string.parental_forgot_pin),
                sub = activity.getString(R.string.parental_forgot_pin_sub),
                onClick = { ParentalFlows.forgot(activity) { render() } }
            )
        }

        // Status note below the rows.
        val note = TextView(activity).apply {
            setTextColor(resolveThemeColor(activity, R.attr.stbColorTextMuted))
            textSize = 12.5f
            setPadding(dp(4), 0, dp(4), 0)
            text = activity.getString(
                if (enabled) R.string.parental_note_on else R.string.parental_note_off
            )
        }
        // Added after all rows, so it always sits at the bottom of the list.
        list.addView(
            note,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(14) }
        )

        if (hadFocus) {
            // Falls back to the main row when the saved tag no longer exists, e.g. focus was on
            // "change" and Parental Control was just turned off.
            val target = savedTag?.let { list.findViewWithTag<View>(it) } ?: firstRow
            target?.requestFocus()
            // The list only held focus during the rebuild.
            list.isFocusable = false
        }
        // Called whether or not the list held focus.
        onRendered?.invoke()
    }

    /**
     * Builds one horizontal row (icon, title over subtitle, optional switch), appends it to the
     * list and returns it. A null checked means no switch is added.
     */
    private fun row(
        tag: String,
        icon: Int,
        title: String,
        sub: String,
        checked: Boolean? = null,
        onClick: () -> Unit
    ): View {
        val textColor = resolveThemeColor(activity, R.attr.stbColorText)
        val mutedColor = resolveThemeColor(activity, R.attr.stbColorTextMuted)
        val view = LinearLayout(activity).apply {
            id = View.generateViewId()
            // Focus-keying tag (findViewWithTag in render).
            this.tag = tag
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // The whole row takes focus and clicks, so D-pad selection lands on the row rather
            // than its children.
            isFocusable = true
            isClickable = true
            // Null removes any press or focus elevation animation on the row.
            stateListAnimator = null
            setOnClickListener { onClick() }
        }
        view.addView(
            ImageView(activity).apply {
                setImageResource(icon)
                setBackgroundResource(R.drawable.bg_licence_action_icon)
                setPadding(dp(8), dp(8), dp(8), dp(8))
                contentDescription = null
            },
            LinearLayout.LayoutParams(dp(38), dp(38))
        )
        val texts = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        texts.addView(TextView(activity).apply {
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(textColor)
            text = title
        })
        texts.addView(
            TextView(activity).apply {
                textSize = 12f
                setTextColor(mutedColor)
                text = sub
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(2) }
        )
        // Zero width with weight 1 makes the text column fill the space between the icon and the
        // switch.
        view.addView(
            texts,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(12)
            }
        )
        if (checked != null) {
            view.addView(
                SwitchMaterial(activity).apply {
                    isChecked = checked
                    // The switch only displays state; making it non-focusable and non-clickable
                    // keeps focus and clicks on the row, whose onClick drives the change.
                    isFocusable = false
                    isClickable = false
                    thumbTintList = ContextCompat.getColorStateList(
                        activity, R.color.settings2_switch_thumb_tint
                    )
                    trackTintList = ContextCompat.getColorStateList(
                        activity, R.color.settings2_switch_track_tint
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = dp(8) }
            )
        }
        list.addView(
            view,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { if (list.childCount > 0) topMargin = dp(8) }
        )
        return view
    }
}
