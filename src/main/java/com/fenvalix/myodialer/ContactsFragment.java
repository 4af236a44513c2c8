/*
 * Lets the user assign a phone contact to each of the four adapter slots and stores them in the
 * "MyoDialer" private preferences under keys "name0" to "name3" and "number0" to "number3". A tap
 * records the tapped position, both in the adapter and in preferences, then opens the phone
 * contact picker. onActivityResult reads the picked number and name, fills that pending slot,
 * clears the recorded position and rewrites all four slots. A long press on a filled slot sets the
 * pending index and asks for confirmation; yes removes the entry and saves, no clears the index.
 * onCreateView restores a recorded position, so a result still lands in the right slot after the
 * fragment is rebuilt.
 */
package com.fenvalix.myodialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class ContactsFragment extends Fragment {
    private static final String PREFS_NAME = "MyoDialer";
    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    private static final int PICK_CONTACT_REQUEST = 1;

    private ListView contactsView;

    private SharedPreferences storage;

    private ContactsAdapter cAdapter;

    private AdapterView.OnItemClickListener contactSelect;
    private DialogInterface.OnClickListener dialogClickListener;
    private DialogInterface.OnClickListener nullDialogListener;
    /**
     * One builder serves every dialog, so each use sets its message and both buttons again.
     */
    private AlertDialog.Builder builder;

    private AdapterView.OnItemLongClickListener contactSelectDelete;

    public ContactsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cAdapter = new ContactsAdapter(getActivity());

        storage = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A slot counts as filled only when its name key exists; setIndex comes first because
        // addEntry ignores calls with no pending index.
        for (int i = 0; i < 4; i++) {
            String tmpName = storage.getString("name" + i, null);
            if (tmpName != null) {
                String tmpNum = storage.getString("number" + i, null);

                cAdapter.setIndex(i);
                cAdapter.addEntry(tmpName, tmpNum);
            }
        }

        // Does nothing; it closes the single-button error dialogs.
        nullDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        contactSelect = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent pickContact = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                // If no app can handle the pick intent, an error dialog is shown and no slot is
                // marked pending.
                if (pickContact.resolveActivity(getActivity().getPackageManager()) != null) {
                    // The position is saved before launching so it survives the fragment being
                    // recreated while the picker is open.
                    saveAdapterIndex(position);
                    startActivityForResult(pickContact, PICK_CONTACT_REQUEST);
                }
                else {
                    // Passing null to the negative button removes the No button left over from the
                    // delete dialog on the shared builder.
                    builder.setMessage(getString(R.string.contact_intent_error))
                            .setPositiveButton(getString(R.string.got_it), nullDialogListener)
                            .setNegativeButton(null, null).show();
                }
            }
        };

        builder = new AlertDialog.Builder(getActivity());
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // removeEntry empties the slot set during the long press, and
                        // commitChanges then writes all four slots.
                        cAdapter.removeEntry();
                        commitChanges();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clearing the index keeps a later addEntry from landing in the slot
                        // offered for deletion.
                        cAdapter.setIndex(null);
                        break;
                }
            }
        };
        contactSelectDelete = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ContactEntry deleteEntry = (ContactEntry) cAdapter.getItem(position);
                // Empty slots get no dialog, but returning true still consumes the long press.
                if (deleteEntry != null) {
                    cAdapter.setIndex(position);
                    builder.setMessage(getString(R.string.remove_contact, deleteEntry.name))
                            .setPositiveButton(getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getString(R.string.no), dialogClickListener).show();
                }
                return true;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_fragment, container, false);

        contactsView = (ListView) view.findViewById(R.id.listView);
        contactsView.setAdapter(cAdapter);
        contactsView.setOnItemClickListener(contactSelect);
        contactsView.setOnItemLongClickListener(contactSelectDelete);

        // Restore the slot that was being assigned when the contact picker was opened
        storage = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The flag is true only while a pick is pending; adapterIndex then holds the slot.
        if (storage.getBoolean("saveAdapterIndex", false)) {
            cAdapter.setIndex(storage.getInt("adapterIndex", -1));
        }

        return view;
    }

    /**
     * Rewrites all four slots from the adapter: empty slots lose both keys, so onCreate later
     * treats them as unassigned; commit writes synchronously.
     */
    private void commitChanges() {
        storage = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        for (int i = 0; i < 4; i++) {
            ContactEntry tmpEntry = (ContactEntry) cAdapter.getItem(i);
            if (tmpEntry != null) {
                editor.putString("name" + i, tmpEntry.name);
                editor.putString("number" + i, tmpEntry.number);
            }
            else {
                editor.remove("name" + i);
                editor.remove("number" + i);
            }
        }
        editor.commit();
    }

    private void saveAdapterIndex(int position) {
        storage = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        // Position -1 clears the pending slot in both the adapter and preferences; any other value
        // records it.
        editor.putBoolean("saveAdapterIndex", (position != -1));
        if (position == -1) {
            cAdapter.setIndex(null);
            editor.putInt("adapterIndex", -1);
        }
        else {
            cAdapter.setIndex(position);
            editor.putInt("adapterIndex", position);
        }
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Uri tmpUri = data.getData();
                // The picker returns the URI of a single phone row, so its first row holds the
                // data.
                Cursor cursor = getActivity().getContentResolver().query(tmpUri, null, null, null, null);
                cursor.moveToFirst();

                int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String number;
                // If the number cannot be read, an error is shown and nothing is stored.
                try {
                    number = cursor.getString(numberColumn);
                }
                catch (Exception ex) {
                    builder.setMessage(getString(R.string.number_get_error))
                            .setPositiveButton(getString(R.string.got_it), nullDialogListener)
                            .setNegativeButton(null, null).show();
                    cursor.close();
                    return;
                }

                int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name;
                try {
                    name = cursor.getString(nameColumn);
                }
                catch (Exception ex) {
                    // Without a readable name the number doubles as the label.
                    name = number;
                }
                cursor.close();

                // Fills the pending slot, then clears the recorded position and saves all four
                // slots.
                cAdapter.addEntry(name, number);
                saveAdapterIndex(-1);
                commitChanges();

            }
        }
    }
}
