/*
 * Callbacks for the yes and no answers of a confirmation prompt.
 */
package info.selmeno.app.dialog;

import android.content.DialogInterface;

public interface ConfirmDialog {
    void PositiveMethod(DialogInterface dialog, int id);

    void NegativeMethod(DialogInterface dialog, int id);
}
