/*
 * Shows the device's contact display names in a list once both the contacts-read and call
 * permissions are granted. onCreate either loads the contacts at once or requests both permissions
 * together. onRequestPermissionsResult loads them only when both come back granted. The call
 * button gets its ActionClickListener whatever the permission outcome.
 */
package com.belvirio.dumbphonelauncher.other

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.launcher.ActionClickListener
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.R

class CustomPhoneUIActivity : BaseThemedActivity() {

    private lateinit var contactsListView: ListView
    private lateinit var callButton: Button
    lateinit var searchField: EditText

    companion object{
        const val DEFAULT_VALUE: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)

        contactsListView = findViewById(R.id.contactsListView)
        callButton = findViewById(R.id.callButton)
        searchField = findViewById(R.id.searchContacts)

        // Check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // Request code 1 links this request to the check in onRequestPermissionsResult; if one
            // is changed, the other must be changed too.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE),
                1
            )

        } else {
            loadContacts()
        }

        callButton.setOnClickListener(ActionClickListener(7, this))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults follows the order of the requested array, so index 0 is READ_CONTACTS and
        // index 1 is CALL_PHONE. The size check covers an interrupted request, which returns empty
        // results. On denial, the list stays empty and the failure is only logged.
        if (requestCode == 1 && grantResults.size >= 2 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            grantResults[1] == PackageManager.PERMISSION_GRANTED) {

            Log.d("CustomPhoneUIActivity", "Permissions granted.")
            loadContacts()
        } else {
            Log.e("CustomPhoneUIActivity", "Permissions denied.")
        }
    }

    private fun loadContacts() {
        Log.d("CustomPhoneUIActivity", "Loading contacts...")

        val contactsList = ArrayList<String>()

        val uri: Uri = ContactsContract.Contacts.CONTENT_URI
        val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME)
        // The query runs synchronously on the calling thread with no selection or sort order, so
        // every contact row comes back in the provider's default order.
        val cursorData = contentResolver.query(uri, projection, null, null, null)

        if (cursorData == null) {
            Log.e("CustomPhoneUIActivity", "Cursor is null.")
            return
        }

        // use closes the cursor even if reading throws.
        cursorData.use { cursor ->
            while (cursor.moveToNext()) {
                val columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                if (columnIndex != -1) {
                    // Rows with a null display name are skipped, so the list can have fewer
                    // entries than the cursor has rows.
                    cursor.getString(columnIndex)?.let { contactsList.add(it) }
                } else {
                    Log.w("ContactLoader", "Column not found: ${ContactsContract.Contacts.DISPLAY_NAME}")
                }
            }
        }

        // Replaces any earlier adapter, so a second load shows only the fresh list.
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, contactsList)
        contactsListView.adapter = adapter
        Log.d("CustomPhoneUIActivity", "Contacts loaded successfully.")
    }
}
