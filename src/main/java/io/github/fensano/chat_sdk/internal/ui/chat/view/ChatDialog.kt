/*
 * Builds and shows a themed, non-cancelable AlertDialog from a custom layout. showDialog is the
 * public entry point and hands its arguments to createDialog. createDialog inflates the layout,
 * fills the title, message and buttons with theme colors, wires the click handlers and returns the
 * dialog unshown; showDialog then shows it. The negative button is configured only when its text
 * is given.
 */
package io.github.fensano.chat_sdk.internal.ui.chat.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import io.github.fensano.chat_sdk.R
import io.github.fensano.chat_sdk.internal.util.ColorUtil
import io.github.fensano.chat_sdk.shared.theme.ChatThemeProvider

/**
 * Helper class to show a reusable AlertDialog with title, message, and two buttons.
 */
internal class ChatDialog(private val chatThemeProvider: ChatThemeProvider) {
    /**
     * Each call inflates a fresh view and builds a new dialog, so no views or listeners are shared
     * between dialogs.
     */
    private fun createDialog(
        context: Context,
        title: String,
        message: String,
        positiveButtonText: String,
        negativeButtonText: String? = null,
        onPositiveClick: (() -> Unit)? = null
    ): AlertDialog {
        val inflater = LayoutInflater.from(context)
        // The layout is inflated with a null parent and no attachment, because the dialog takes
        // ownership of the view later through setView.
        val dialogView = inflater.inflate(R.layout.rtcs_default_dialog, null, false)
        // The color set is read once here and used for every styled view below.
        val chatColors = chatThemeProvider.color

        // Create the dialog
        val alertDialog = AlertDialog.Builder(context)
            .create()
            .apply dialog@{
                (dialogView.rootView as? CardView)?.setCardBackgroundColor(
                    ColorUtil.toColorStateList(chatColors.dialogBodyBackgroundColor)

                )
                // Set text values
                dialogView.findViewById<TextView?>(R.id.tvTitle)?.apply {
                    text = title
                    setTextColor(ColorUtil.toColor(chatColors.dialogTitleTextColor))
                    setBackgroundColor(ColorUtil.toColor(chatColors.dialogTitleBackground))
                }
                dialogView.findViewById<TextView?>(R.id.tvMessage)?.apply {
                    text = message
                    setTextColor(ColorUtil.toColor(chatColors.dialogMessageTextColor))
                }

                // Positive button
                dialogView.findViewById<Button?>(R.id.btnOk)?.apply {
                    text = positiveButtonText
                    setTextColor(ColorUtil.toColor(chatColors.dialogPositiveButtonTextColor))
                    backgroundTintList =
                        ColorUtil.toColorStateList(chatColors.dialogPositiveButtonBackgroundColor)

                    // The callback runs before dismiss, so it runs while the dialog is still
                    // showing. With no callback, the button only closes the dialog.
                    setOnClickListener {
                        onPositiveClick?.invoke()
                        this@dialog.dismiss()
                    }
                }

                // Optional negative button
                negativeButtonText?.let { negativeText ->
                    dialogView.findViewById<Button?>(R.id.btnCancel)?.apply {
                        visibility = View.VISIBLE
                        text = negativeText
                        setTextColor(ColorUtil.toColor(chatColors.dialogNegativeButtonTextColor))
                        backgroundTintList =
                            ColorUtil.toColorStateList(chatColors.dialogNegativeButtonBackgroundColor)
                        // The negative button only dismisses the dialog and runs no callback.
                        setOnClickListener { this@dialog.dismiss() }
                    }
                }

                // A transparent window background lets only the inflated view's own background
                // show, rather than the default dialog frame.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Because the dialog is not cancelable, back presses and outside taps do not close
                // it; it closes only through its buttons.
                setCancelable(false)
                setView(dialogView)
            }
        return alertDialog
    }

    fun showDialog(
        context: Context,
        title: String,
        message: String,
        positiveButtonText: String,
        negativeButtonText: String? = null,
        onPositiveClick: (() -> Unit)? = null
    ) {
        val dialog = createDialog(
            context,
            title,
            message,
            positiveButtonText,
            negativeButtonText,
            onPositiveClick
        )
        dialog.show()
    }
}
