package com.evnenix.tv

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Renders a licence code as four groups of four upper-case characters,
 * `XXXX-XXXX-XXXX-XXXX`. Users paste the code with the dashes, type it without
 * them, or a mixture; the field always displays the canonical grouped form.
 */
object LicenseCodeMask {

    private const val GROUPS = 4
    private const val GROUP = 4

    /** Attach an auto-formatting watcher to [field]. Idempotent. */
    fun attach(field: EditText) {
        // The tag marks the field as already wired, so a second attach adds no second watcher.
        if (field.getTag(R.id.licenseCodeMaskTag) != null) return
        field.setTag(R.id.licenseCodeMaskTag, true)
        field.addTextChangedListener(object : TextWatcher {
            private var editing = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (editing || s == null) return
                val formatted = format(s.toString())
                // Text that is already canonical is left alone, so the nested call ends here.
                if (formatted == s.toString()) return
                // Replacing the text fires afterTextChanged again; this flag stops that nested
                // call from formatting a second time.
                editing = true
                s.replace(0, s.length, formatted)
                editing = false
            }
        })
    }

    /** Strip everything but alphanumerics, upper-case, and re-group into `XXXX-` blocks. */
    fun format(raw: String): String {
        // Input is cut at 16 characters, e.g. "ab-cd ef12 3" becomes "ABCDEF123", then
        // "ABCD-EF12-3". Empty or symbol-only input gives "".
        val stripped = raw.uppercase().filter { it.isLetterOrDigit() }.take(GROUPS * GROUP)
        return stripped.chunked(GROUP).joinToString("-")
    }
}
