/*
 * Serializable account record with id, username, email, phone, area of interest and an inactive
 * flag that starts false; the constructors set either username and email, or only email.
 */
package app.model;

import java.io.Serializable;

public class UserAccount implements Serializable {

    public String userId, username, email, phone, areaOfInterest;
    public Boolean inactive = false;

    public UserAccount() {
    }

    public UserAccount(String username, String email) {
        this.username = username;
        this.email = email;
    }

    public UserAccount(String email) {
        this.email = email;
    }
}
