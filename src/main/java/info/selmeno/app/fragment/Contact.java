/*
 * Contact form that sends the user's message either as an SMS or as an HTTP form post, chosen with
 * a radio group. SMS mode hides and clears the name, email and phone fields and sends only the
 * message text, synchronously, through Business.sendSms. Email mode checks the email and message,
 * then posts all four fields asynchronously. The server's JSON reply is turned into code 0 or 1
 * for the handler, which closes the progress dialog, shows a toast and clears the form on success.
 * The fields, helper and dialog are only set in onCreateView, so every listener and callback
 * depends on it having run first.
 */
package info.selmeno.app.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import info.selmeno.app.R;
import info.selmeno.app.beans.Business;
import info.selmeno.app.util.Helper;
import info.selmeno.app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends Fragment {

    /**
     * Shown when the email request starts and dismissed only by the handler.
     */
    ProgressDialog dialog;
    EditText name, email, phone, message;
    Helper helper;
    RadioGroup radioGroup;
    //default is sms is unchecked
    boolean sms = false;

    //LOGGER OBJECT
    private Logger logger = new Logger();
    //LINK TO SEND EMAIL
    private String EMAIL_LINK = System.getProperty("email.link", "http://www.mailer.example/contact.php");
    //HANDLER TO UPDATE THE UI
    Handler handler = new Handler(new Handler.Callback() {
        // The handler is bound to the looper of the thread that built the fragment. Code 0 means
        // sent and 1 means not sent; any other code only closes the dialog.
        @Override
        public boolean handleMessage(Message message) {
            // This comes first so that both outcomes close the dialog.
            dialog.dismiss();

            switch (message.what){
                //WHEN EMAIL WAS SUCCESSFULLY SENT
                case 0:
                    helper.toast("Your message was successfully sent");
                    // The form is cleared only on success, so after a failure the typed text stays
                    // in place for another try.
                    clear();
                    break;
                //WHEN EMAIL WAS NOT SENT
                case 1:
                    helper.toast("Your message could not be sent");
                    break;
            }
            return true;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact, container, false);

        //INITIALIZE ALL REQUIRED COMPONENTS
        radioGroup = view.findViewById(R.id.radioGroup);
        // The check is cleared before the listener is attached, so this reset triggers no
        // callback. Checking the Email button later does trigger it and sets email mode.
        radioGroup.clearCheck();
        name = view.findViewById(R.id.et_name);
        email = view.findViewById(R.id.et_email);
        phone = view.findViewById(R.id.et_phone);
        message = view.findViewById(R.id.et_message);

        //ADD ON CHECKED CHANGE LISTENER
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Get the selected Radio Button
                RadioButton radioButton = group.findViewById(checkedId);
                // After a cleared check, checkedId is View.NO_ID (-1), and this guard skips it.
                // The mode depends on the button's label: only the exact text "SMS" selects SMS,
                // and any other label means email.
                if (radioButton != null && checkedId > View.NO_ID) {
                    if(radioButton.getText().toString().equals("SMS")){
                        // The hidden fields are emptied, so switching back to email shows them
                        // blank while the message text is kept.
                        sms = true;
                        //NORMALIZE FIELDS
                        normalize();
                        name.setVisibility(View.GONE);
                        phone.setVisibility(View.GONE);
                        email.setVisibility(View.GONE);
                    }
                    else{
                        sms = false;
                        name.setVisibility(View.VISIBLE);
                        phone.setVisibility(View.VISIBLE);
                        email.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        Button ok = view.findViewById(R.id.btnSendEmail);

        //EMAIL IS CHECKED BY DEFAULT
        ((RadioButton)view.findViewById(R.id.radEmail)).setChecked(true);

        helper = new Helper(getActivity());
        dialog = new ProgressDialog(getActivity());
        // The user cannot cancel the dialog, so it stays up until the handler receives the
        // request's outcome.
        dialog.setCancelable(false);
        dialog.setMessage("Please wait...");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //INITIALIZE BUSINESS LAYER
                Business business = new Business(getActivity());
                // A fresh Business, with its own progress dialog, is built on every click. If
                // sendSms returns false, it has already shown its own error toast, so nothing more
                // is done here.
                if(sms){
                    if(validSMS()){
                        if(business.sendSms(message.getText().toString())) {
                            helper.toast("Your Message was successfully sent");
                            clear();
                        }
                    }
                }
                else{
                    if(validEmail()){
                        sendEmail();
                    }
                }

            }
        });

        return view;
    }

    /**
     * The message field is left alone so the user's text survives a switch to SMS.
     */
    private void normalize(){
        name.setText("");
        email.setText("");
        phone.setText("");
    }

    /**
     * SMS needs only a non-empty message.
     */
    private boolean validSMS(){
        if(TextUtils.isEmpty(message.getText())){
            helper.toast("Please enter a message to send");
            return false;
        }

        return true;
    }

    /**
     * The email field is checked before the message, so only the first missing field is reported.
     * Name and phone are optional.
     */
    private boolean validEmail(){
        if(TextUtils.isEmpty(email.getText())){
            helper.toast("Please enter your email address");
            return false;
        }
        else if(TextUtils.isEmpty(message.getText())){
            helper.toast("Please enter a message to send");
            return false;
        }
        return true;
    }

    /**
     * Posts the four fields as form parameters to EMAIL_LINK. Empty name or phone values are sent
     * as empty strings.
     */
    private void sendEmail(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("name", name.getText().toString());
        params.add("phone", phone.getText().toString());
        params.add("email", email.getText().toString());
        params.add("message", message.getText().toString());

        client.post(EMAIL_LINK, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                logger.d("Response is: " + new String(response));

                try {
                    // The reply must be a JSON object with a boolean "status". For example,
                    // {"status":true} becomes code 0, while {"status":false} becomes code 1.
                    // Non-JSON or a missing key throws JSONException, which also gives code 1.
                    boolean status = new JSONObject(new String(response)).getBoolean("status");
                    handler.sendEmptyMessage(status ? 0 : 1);
                } catch (JSONException e) {
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // An HTTP error status or a network failure both report "could not be sent".
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Runs only after a successful send and resets all four fields, including the message.
     */
    private void clear(){
        name.setText("");
        phone.setText("");
        email.setText("");
        message.setText("");
    }
}
