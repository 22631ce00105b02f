package models;

/**
 * A signed-in account, parent or driver. The fields are Parent's raw strings; the getters are what
 * the screens read.
 */
public class User extends Parent {

    public int getId() {return Integer.parseInt(id);}

    public String getFirstname() {return firstname;}

    public String getLastname() {return lastname;}

    public String getEmail() {return email;}

    public String getMobileNumber() {return mobileNumber;}

    public String getPasscode() {return passcode;}

    public String getProfileImagePath() {return profileImagePath;}
}
