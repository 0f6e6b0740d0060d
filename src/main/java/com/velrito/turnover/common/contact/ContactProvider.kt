/*
 * Reads the device address book through the platform contacts provider. Both methods return null
 * when READ_CONTACTS has not been granted.
 */
package com.velrito.turnover.common.contact

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone

import androidx.core.content.ContextCompat

import com.velrito.turnover.TurnoverApplication
import com.velrito.turnover.common.extension.isMobile

class ContactProvider {

    /**
     * Returns mobile contacts ordered by phonebook_label. The list is empty when the query yields
     * no cursor.
     */
    fun loadContacts(): List<ContactModel>? {
        if (ContextCompat.checkSelfPermission(TurnoverApplication.appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null

        val uri = Phone.CONTENT_URI
        val projection = arrayOf(Phone.PHOTO_URI, Phone.DISPLAY_NAME, Phone.NUMBER, "phonebook_label")
        val contacts = arrayListOf<ContactModel>()
        TurnoverApplication.appContext.contentResolver.query(uri, projection, null, null, "phonebook_label ASC")?.also {

            while (it.moveToNext()) {
                val avatar = it.getString(0)
                var displayName = it.getString(1)
                // Drops every non-digit character, so "+1 (555) 010-0199" becomes "15550100199".
                val phone = it.getString(2)?.replace("[^0-9]".toRegex(), "")
                // Keeps only the first character of phonebook_label, as the index letter.
                val label = it.getString(3)?.get(0)

                // Skips rows that have no label or number, and numbers that isMobile rejects after
                // stripping.
                if (label == null || phone == null || !phone.isMobile()) continue
                // A contact with no name shows its digits instead.
                if (displayName == null) displayName = phone

                contacts.add(ContactModel(displayName, phone, avatar, label))
            }
            it.close()
        }
        return contacts
    }

    /**
     * Looks up one contact by number and returns the display name of the first match. It returns
     * null when nothing matches.
     */
    fun loadContact(phone: String): ContactModel? {
        if (ContextCompat.checkSelfPermission(TurnoverApplication.appContext, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null

        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        TurnoverApplication.appContext.contentResolver.query(uri, projection, null, null, null).also {

            if (it?.moveToFirst() == true) {
                val displayName = it.getString(0)
                it.close()
                // Keeps the phone argument as given, not a number read from the provider.
                return ContactModel(displayName, phone)
            }
            it?.close()
        }
        return null
    }
}
