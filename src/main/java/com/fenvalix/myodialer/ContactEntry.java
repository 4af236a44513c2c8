/*
 * Pairs a contact's display name with its phone number for one slot.
 */
package com.fenvalix.myodialer;

public class ContactEntry {
    public final String name;
    public final String number;

    public ContactEntry(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
