// Stand-in for the abdeveloper MultiSelectDialog (served by no registry): only the members the app
// calls. A dialog fragment with a checkable list that holds the min / max limits and reports the
// checked ids and names, in list order, when Done is tapped.
package com.abdeveloper.library

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

class MultiSelectDialog : AppCompatDialogFragment() {

    interface SubmitCallbackListener {
        fun onSelected(selectedIds: ArrayList<Int>?, selectedNames: ArrayList<String?>?, dataString: String?)
        fun onCancel()
    }

    private var title = ""
    private var positive = "Done"
    private var negative = "Cancel"
    private var min = 1
    private var max = Int.MAX_VALUE
    private var models: List<MultiSelectModel> = listOf()
    private var listener: SubmitCallbackListener? = null
    private var checked = BooleanArray(0)

    fun title(text: String) = apply { title = text }
    fun positiveText(text: String) = apply { positive = text }
    fun negativeText(text: String) = apply { negative = text }
    fun setMinSelectionLimit(limit: Int) = apply { min = limit }
    fun setMaxSelectionLimit(limit: Int) = apply { max = limit }
    fun multiSelectList(list: ArrayList<MultiSelectModel>) = apply { models = list }
    fun onSubmit(callback: SubmitCallbackListener) = apply { listener = callback }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        checked = BooleanArray(models.size)
        return AlertDialog.Builder(requireContext()).setTitle(title)
            .setMultiChoiceItems(models.map { it.name }.toTypedArray(), checked) { dialog, which, isChecked ->
                checked[which] = isChecked
                if (isChecked && checked.count { it } > max) {
                    checked[which] = false
                    (dialog as AlertDialog).listView.setItemChecked(which, false)
                    Toast.makeText(context, "You can select up to $max", Toast.LENGTH_SHORT).show()
                }
            }
            .setPositiveButton(positive, null)
            .setNegativeButton(negative) { _, _ -> listener?.onCancel() }
            .create()
    }

    override fun onStart() {
        super.onStart()
        // Set here rather than in the builder so that too few ticks keep the dialog open.
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val picked = models.filterIndexed { i, _ -> checked[i] }
            if (picked.size < min) {
                Toast.makeText(context, "Please select at least $min", Toast.LENGTH_SHORT).show()
            } else {
                listener?.onSelected(ArrayList(picked.map { it.id }), ArrayList<String?>(picked.map { it.name }),
                    picked.joinToString(", ") { it.name })
                dismiss()
            }
        }
    }
}
