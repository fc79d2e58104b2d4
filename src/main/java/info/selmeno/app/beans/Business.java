/*
 * Sends a text message through the phone's default SMS manager to one fixed number, showing a
 * progress dialog during the call and a toast on failure. The caller learns the outcome only from
 * the boolean result.
 */
package info.selmeno.app.beans;

import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.SmsManager;

import info.selmeno.app.util.Helper;

public class Business {
    private Helper helper;

    private ProgressDialog dialog;

    public Business(Context context){
        helper = new Helper(context);
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
    }

    /**
     * Synchronous: true means the message was handed to SmsManager without an exception, not that
     * it was delivered. Both paths dismiss the dialog, and on false the toast has already been
     * shown.
     */
    public boolean sendSms(String message){
        dialog.show();
        try{
            //SEND SMS THROUGH PHONE
            SmsManager sm = SmsManager.getDefault();
            sm.sendTextMessage("+254700000000",null,message,null,null);

            dialog.dismiss();
            return true;
        }
        catch(Exception e){
            helper.toast("Sorry, your message could not be sent.Reason: " + e.getMessage());
            e.printStackTrace();
            dialog.dismiss();
            return false;
        }
    }
}
