/*
 * Composes an SMS using voice input and contacts. The mic button starts speech recognition with
 * request code 0, and onActivityResult puts the top result in the message field. Both contact
 * buttons must first pass checkContactPermission, then open the contacts picker with request code
 * 1; fillContactField, set just before, decides whether loadContactNumber writes the picked mobile
 * number into the contact field or appends it to the static selectedNumbers. TextToSpeech is
 * created in onCreate, speaks the message once onInit succeeds and on each speak tap, and is shut
 * down in onDestroy. Send and share pass the text to other apps through choosers.
 */
package com.norbera.writesmsbyvoice;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import adapters.ContactListAdapter;

public class MainActivity
        extends AppCompatActivity
        implements TextToSpeech.OnInitListener
{
    /**
     * The add-contacts path appends to this list, duplicates included; it is static, so it
     * outlives this activity, and nothing here clears it.
     */
    public static ArrayList<String> selectedNumbers;
    /**
     * Card holding the contact list; it is hidden after a successful pick and on any edit of the
     * contact field.
     */
    CardView contactSuggestions;
    RecyclerView contactRecycler;
    ContactListAdapter contactAdapter;
    ImageView backButton;
    ImageView contactButton;
    ImageView micButton;
    ImageView eraseButton;
    ImageView speakButton;
    ImageView shareButton;
    ImageView sendButton;
    ImageView deleteAllButton;
    ImageView addContactsButton;
    EditText messageInput;
    EditText contactInput;
    /**
     * True sends the next picked number to contactInput and false sends it to selectedNumbers;
     * each contact button sets it right before opening the picker.
     */
    Boolean fillContactField;
    String messageText;
    /**
     * Created in onCreate; the engine is ready only after onInit reports success.
     */
    private TextToSpeech tts;
    private ArrayList<String> speechResults;
    private Uri contactUri;
    /**
     * Id of the last picked contact, kept between picks.
     */
    private String contactId;

    static {
        MainActivity.selectedNumbers = new ArrayList<String>();
    }

    public MainActivity() {
        this.fillContactField = false;
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken. onInit also calls this, so the current
     * text is spoken once the engine is ready.
     */
    private void speakMessage() {
        this.tts.speak(this.messageInput.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
    }

    private void loadContactNumber() {
        // The first query maps the picked contact URI to its _id.
        final Cursor query = this.getContentResolver().query(this.contactUri, new String[] { "_id" }, null, null, null);
        // If the cursor is empty, contactId keeps whatever it held from an earlier pick, or null
        // on the first pick.
        if (query.moveToFirst()) {
            this.contactId = query.getString(query.getColumnIndex("_id"));
        }
        query.close();
        Log.e("TAG", "Contact ID: " + this.contactId);
        // data2 = 2 selects the mobile number of the contact
        final Cursor phoneCursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { "data1" }, "contact_id = ? AND data2 = 2", new String[] { this.contactId }, null);
        String number;
        // Only the first matching row is used when a contact has several mobile numbers.
        if (phoneCursor.moveToFirst()) {
            number = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
        }
        else {
            number = null;
        }
        phoneCursor.close();
        Log.e("TAG", "Contact Phone Number: " + number);
        if (number != null) {
            // The flag is reset once used, so a later pick defaults to the list path.
            if (this.fillContactField) {
                this.contactInput.setText(number);
                this.fillContactField = false;
            }
            else {
                MainActivity.selectedNumbers.add(number);
                this.contactAdapter.notifyDataSetChanged();
            }
            // The card is hidden only when a number was found.
            this.contactSuggestions.setVisibility(View.GONE);
            return;
        }
        // A contact without a mobile number changes nothing and only shows this toast.
        Toast.makeText(this, "Invalid Contact", Toast.LENGTH_SHORT).show();
    }

    /**
     * True when READ_CONTACTS is held, or below API 23 where it is granted at install. Otherwise
     * it asks for it with request code 1 and returns false, so the picker is not opened on that tap.
     */
    public final boolean checkContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted1");
                return true;
            }
            Log.v("TAG", "Permission is revoked1");
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.READ_CONTACTS" }, 1);
            return false;
        }
        else {
            Log.v("TAG", "Permission is granted1");
            return true;
        }
    }

    /**
     * Request 0 is speech recognition and 1 the contact picker.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 0: {
                if (resultCode != RESULT_OK || intent == null) {
                    return;
                }
                // Only the first, highest-ranked result is used, and it replaces any typed text
                // instead of being appended.
                this.speechResults = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                this.messageInput.setText(this.speechResults.get(0));
                this.messageText = this.messageInput.getText().toString();
                // The cursor moves to the end so the erase button removes the last spoken
                // character first.
                this.messageInput.setSelection(this.messageInput.getText().length());
                return;
            }
            case 1: {
                if (intent == null) {
                    return;
                }
                if (resultCode != RESULT_OK) {
                    return;
                }
                // The URI returned by the picker identifies the contact that loadContactNumber
                // reads.
                this.contactUri = intent.getData();
                this.loadContactNumber();
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK goes back to any caller that started this screen for a result; finish replaces
        // the default back behavior.
        this.setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_main);
        // The keyboard stays closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The engine starts asynchronously and reports to onInit, which this activity implements.
        this.tts = new TextToSpeech(this, this);
        this.contactButton = (ImageView)this.findViewById(R.id.ivContact);
        this.micButton = (ImageView)this.findViewById(R.id.ivMic);
        this.contactInput = (EditText)this.findViewById(R.id.edtContact);
        this.messageInput = (EditText)this.findViewById(R.id.edtMsg);
        this.deleteAllButton = (ImageView)this.findViewById(R.id.ivDelete);
        this.speakButton = (ImageView)this.findViewById(R.id.ivSpeak);
        this.eraseButton = (ImageView)this.findViewById(R.id.ivErase);
        this.sendButton = (ImageView)this.findViewById(R.id.ivSend);
        this.shareButton = (ImageView)this.findViewById(R.id.ivShare);
        this.backButton = (ImageView)this.findViewById(R.id.ivBack);
        this.addContactsButton = (ImageView)this.findViewById(R.id.ivAddContacts);
        this.contactSuggestions = (CardView)this.findViewById(R.id.card_view_outer);
        this.contactRecycler = (RecyclerView)this.findViewById(R.id.my_recycler_view);
        // The adapter is built from the activity alone; loadContactNumber calls
        // notifyDataSetChanged after appending to selectedNumbers.
        this.contactAdapter = new ContactListAdapter(this);
        this.contactRecycler.setLayoutManager(new LinearLayoutManager(this));
        this.contactRecycler.setAdapter(this.contactAdapter);
        this.contactInput.addTextChangedListener(new ContactTextWatcher());
        this.backButton.setOnClickListener(new BackClickListener());
        this.contactButton.setOnClickListener(new PickContactClickListener());
        this.addContactsButton.setOnClickListener(new AddContactClickListener());
        this.micButton.setOnClickListener(new MicClickListener());
        this.speakButton.setOnClickListener(new SpeakClickListener());
        this.deleteAllButton.setOnClickListener(new DeleteAllClickListener());
        this.eraseButton.setOnClickListener(new EraseClickListener());
        this.sendButton.setOnClickListener(new SendSmsClickListener());
        this.shareButton.setOnClickListener(new ShareClickListener());
    }

    @Override
    public void onDestroy() {
        // stop ends any current speech before shutdown releases the engine; the null check covers
        // a destroy that happens before tts is assigned.
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(final int status) {
        // Missing data or an unsupported language leaves speakButton as it was.
        if (status == TextToSpeech.SUCCESS) {
            // US English is requested whatever the device locale is, while speech recognition uses
            // the default locale.
            final int language = this.tts.setLanguage(Locale.US);
            if (language != TextToSpeech.LANG_MISSING_DATA && language != TextToSpeech.LANG_NOT_SUPPORTED) {
                this.speakButton.setEnabled(true);
                this.speakMessage();
                return;
            }
            Log.e("TTS", "This Language is not supported");
        }
        else {
            Log.e("TTS", "Initialization Failed!");
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 1 matches checkContactPermission; the result is only logged, so after granting
            // the user must tap a contact button again.
            case 1: {
                Log.d("TAG", "External storage2");
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("TAG", "Permission: " + permissions[0] + "was " + grantResults[0]);
                    break;
                }
                break;
            }
            case 2: {
                Log.d("TAG", "External storage2");
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v("TAG", "Permission: " + permissions[0] + "was " + grantResults[0]);
                    break;
                }
                break;
            }
        }
    }

    final class AddContactClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            if (MainActivity.this.checkContactPermission()) {
                // False sends the picked number to selectedNumbers.
                MainActivity.this.fillContactField = false;
                MainActivity.this.startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 1);
            }
        }
    }

    final class BackClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            MainActivity.this.onBackPressed();
        }
    }

    final class ContactTextWatcher implements TextWatcher
    {
        @Override
        public final void afterTextChanged(final Editable editable) {
        }

        @Override
        public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
        }

        @Override
        public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
            // Any edit to the contact field, whether typed or set by a pick, hides the suggestions
            // card.
            MainActivity.this.contactSuggestions.setVisibility(View.GONE);
        }
    }

    final class DeleteAllClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            MainActivity.this.messageInput.setText("");
            // The cursor goes back to 0 on the now empty text.
            MainActivity.this.messageInput.setSelection(MainActivity.this.messageInput.getText().length());
        }
    }

    final class EraseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            // Removes the one character before the cursor: with text abc and the cursor at 3,
            // delete(2, 3) leaves ab. With a range selected, only the character before its end is
            // removed; 0 or -1 does nothing.
            final int selectionEnd = MainActivity.this.messageInput.getSelectionEnd();
            if (selectionEnd > 0) {
                MainActivity.this.messageInput.getText().delete(selectionEnd - 1, selectionEnd);
            }
        }
    }

    final class MicClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
            // Recognition uses the device default locale and a free-form language model.
            intent.putExtra("android.speech.extra.LANGUAGE", Locale.getDefault().toString());
            intent.putExtra("android.speech.extra.PROMPT", MainActivity.this.getString(R.string.speech_prompt));
            try {
                // With no recognizer installed, the exception is swallowed and the tap does
                // nothing.
                MainActivity.this.startActivityForResult(intent, 0);
            }
            catch (ActivityNotFoundException ex) {}
        }
    }

    final class PickContactClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            if (MainActivity.this.checkContactPermission()) {
                // True sends the picked number into the contact field instead of the list.
                MainActivity.this.fillContactField = true;
                MainActivity.this.startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 1);
            }
        }
    }

    final class SendSmsClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            // Both fields must be non-blank after trimming; otherwise the toast below is shown.
            if (!"".equals(MainActivity.this.contactInput.getText().toString().trim()) && !"".equals(MainActivity.this.messageInput.getText().toString().trim())) {
                try {
                    // The number is used as typed, untrimmed, in the sms: URI.
                    final String number = MainActivity.this.contactInput.getText().toString();
                    final Intent intent = new Intent("android.intent.action.SENDTO");
                    intent.setType("text/plain");
                    intent.putExtra("sms_body", MainActivity.this.messageInput.getText().toString());
                    intent.setData(Uri.parse("sms:" + number));
                    // The chooser lets the user pick the messaging app; any exception is
                    // swallowed.
                    MainActivity.this.startActivity(Intent.createChooser(intent, "Complete action using"));
                }
                catch (Exception ex) {}
                return;
            }
            Toast.makeText(MainActivity.this, "Please enter contact and sms", Toast.LENGTH_SHORT).show();
        }
    }

    final class ShareClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            final Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            // Shares the raw message text, which may be empty, as plain text.
            intent.putExtra("android.intent.extra.TEXT", MainActivity.this.messageInput.getText().toString());
            intent.setType("text/plain");
            MainActivity.this.startActivity(Intent.createChooser(intent, "Share Messages to.."));
        }
    }

    final class SpeakClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(final View view) {
            // Same call as in onInit: speaks the current text and drops any speech still playing.
            MainActivity.this.speakMessage();
        }
    }
}
