/*
 * Phone contact with number, display name, id and a flag for whether it was added to a list.
 */
package app.model;

public class Contact {

    public String phoneNumber, displayName, contactId;
    public Boolean isAddedToList = false;

}
