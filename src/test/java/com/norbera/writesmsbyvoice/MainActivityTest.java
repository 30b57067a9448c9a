/*
 * Robolectric tests of the compose screen. The Contacts provider, registered under the contacts
 * authority, answers the activity's lookups; pick drives the contact picker through to its result;
 * chosen unwraps the intent inside a chooser. The tests cover dictation, filling and adding
 * recipients, the static selectedNumbers list and the recipient card, and text-to-speech setup and
 * shutdown. They also cover erasing, clearing, sending by SMS, sharing and the back button.
 */
package com.norbera.writesmsbyvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The phone's contacts: contact 7 has the mobile number 5550100, contact 8 none. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // Only contact 7 gets a number, and only when the selection filters on data2 = 2,
                // the phone type column and its mobile value. Contact 8, or any other filter, gets
                // an empty cursor.
                if ("7".equals(args[0]) && selection.contains("data2 = 2")) {
                    cursor.addRow(new Object[] {"5550100"});
                }
            } else {
                // The picked URI ends with the contact id, so this row holds that id, for example
                // 7 for the URI built in pick.
                cursor.addRow(new Object[] {uri.getLastPathSegment()});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private EditText message;
    private EditText contact;

    @Before
    public void setUp() {
        // selectedNumbers is static and outlives each activity, so it is emptied before every
        // test.
        MainActivity.selectedNumbers.clear();
        // Registering the provider before setup lets the activity's queries on ContactsContract
        // URIs reach Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        message = (EditText) activity.findViewById(R.id.edtMsg);
        contact = (EditText) activity.findViewById(R.id.edtContact);
    }

    private void grantContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Taps the button, then answers the contact picker that it opened with the given contact. */
    private void pick(int button, String contactId) {
        activity.findViewById(button).performClick();
        // The picker must use request code 1 and ACTION_PICK on the contacts URI. The reply's data
        // is that URI plus the id, which Contacts turns back into the id.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        assertEquals(1, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sends go through a chooser, and the real intent is its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void dictationReplacesMessage() {
        message.setText("old");
        activity.findViewById(R.id.ivMic).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        assertEquals(activity.getString(R.string.speech_prompt), speech.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // Speech uses request code 0, while the contact picker uses 1.
        assertEquals(0, speech.requestCode);

        // A cancelled result leaves the text alone. An OK result replaces it with the first
        // alternative and puts the cursor after it: "hello there" has 11 characters.
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("old", message.getText().toString());
        shadowOf(activity).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello there", "hello"))));
        assertEquals("hello there", message.getText().toString());
        assertEquals(11, message.getSelectionEnd());
    }

    @Test
    public void dictationWithoutRecognizerDoesNothing() {
        // With activity checking on, no recognizer resolves, so the tap must start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.ivMic).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pickedContactFillsRecipient() {
        grantContacts();
        pick(R.id.ivContact, "7");
        assertEquals("5550100", contact.getText().toString());
        // The contact button only fills the recipient field; it adds nothing to selectedNumbers.
        assertTrue(MainActivity.selectedNumbers.isEmpty());
    }

    @Test
    public void contactWithoutPermissionAsksAndOpensNoPicker() {
        activity.findViewById(R.id.ivContact).performClick();
        // Without the contacts permission, the tap requests it with code 1. Robolectric records
        // the request as a started ACTION_REQUEST_PERMISSIONS intent, and no intent follows it, so
        // no picker opened.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contactWithoutMobileNumberIsInvalid() {
        grantContacts();
        // Contact 8 has no mobile number, so the provider returns an empty cursor and both the
        // field and the list stay unchanged.
        pick(R.id.ivContact, "8");
        assertEquals("Invalid Contact", ShadowToast.getTextOfLatestToast());
        assertEquals("", contact.getText().toString());
        assertTrue(MainActivity.selectedNumbers.isEmpty());
    }

    @Test
    public void addedContactIsListedAndCardHides() {
        grantContacts();
        pick(R.id.ivContact, "7");
        // The add button appends the picked number to selectedNumbers. The recycler then shows one
        // row and the card hides.
        pick(R.id.ivAddContacts, "7");
        assertEquals(Arrays.asList("5550100"), MainActivity.selectedNumbers);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        View card = activity.findViewById(R.id.card_view_outer);
        assertEquals(View.GONE, card.getVisibility());

        // Typing in the recipient field hides the card again.
        card.setVisibility(View.VISIBLE);
        contact.setText("555");
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void speakReadsMessageOnceEngineIsReady() {
        // US is made available so onInit can set it. The speak button starts disabled, and a
        // successful onInit must enable it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        View speak = activity.findViewById(R.id.ivSpeak);
        speak.setEnabled(false);
        message.setText("read me");
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speak.isEnabled());
        assertEquals(Locale.US, tts.getCurrentLanguage());

        // Clears earlier spoken text so that only what the tap speaks is checked.
        tts.clearLastSpokenText();
        speak.performClick();
        assertEquals("read me", tts.getLastSpokenText());

        // Destroying the activity must shut the engine down.
        controller.destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void eraseDeletesCharacterBeforeCursor() {
        // Erase removes the character before the selection end. With the cursor at 0 nothing goes;
        // with the cursor at 2 in abcd, b goes; with the selection 0 to 3 in acd, only d goes, not
        // the whole selection.
        message.setText("abcd");
        message.setSelection(0);
        activity.findViewById(R.id.ivErase).performClick();
        assertEquals("abcd", message.getText().toString());
        message.setSelection(2);
        activity.findViewById(R.id.ivErase).performClick();
        assertEquals("acd", message.getText().toString());
        message.setSelection(0, 3);
        activity.findViewById(R.id.ivErase).performClick();
        assertEquals("ac", message.getText().toString());
    }

    @Test
    public void clearEmptiesMessage() {
        message.setText("abc");
        activity.findViewById(R.id.ivDelete).performClick();
        assertEquals("", message.getText().toString());
    }

    @Test
    public void sendOpensSmsChooserOrAsksForBoth() {
        contact.setText("5550100");
        // A message of only a space counts as empty, so the tap toasts and starts nothing.
        message.setText(" ");
        activity.findViewById(R.id.ivSend).performClick();
        assertEquals("Please enter contact and sms", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        message.setText("hi");
        activity.findViewById(R.id.ivSend).performClick();
        Intent sms = chosen();
        // The SMS intent carries the number in an sms: URI and the text in sms_body.
        assertEquals(Uri.parse("sms:5550100"), sms.getData());
        assertEquals("hi", sms.getStringExtra("sms_body"));
    }

    @Test
    public void shareSendsMessageText() {
        message.setText("hi");
        activity.findViewById(R.id.ivShare).performClick();
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hi", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backReturnsOk() {
        // Back sets RESULT_OK and finishes.
        activity.findViewById(R.id.ivBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
