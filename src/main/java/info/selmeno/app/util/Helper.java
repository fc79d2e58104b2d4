/*
 * Wraps a Context to show long toasts and builds yes/no AlertDialogs whose buttons forward to a
 * ConfirmDialog callback.
 */
package info.selmeno.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import info.selmeno.app.dialog.ConfirmDialog;

/**
 * Toasts and yes/no confirmations shown by the activity and its fragments.
 */
public class Helper {
    private Context context;

    /**
     * The stored context is used only by toast; confirm builds its dialog from its own parameter.
     */
    public Helper(Context context) {
        this.context = context;
    }

    public void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a yes/no dialog whose buttons call PositiveMethod and NegativeMethod.
     */
    public void confirm(Context context, String title, String message, String yes, String no, final ConfirmDialog confirmDialog) {
        // The dialog is built from the context argument, not the field, and is shown immediately.
        // Each button forwards the DialogInterface and the clicked button's id to the matching
        // ConfirmDialog method.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDialog.PositiveMethod(dialog, id);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        confirmDialog.NegativeMethod(dialog, id);
                    }
                })
                .show();
    }
}
