package com.fenlerel.connect.common.beans;

/**
 * The signed-in account's profile as the server keeps it: its id, shown name and e-mail.
 */
public class UserProfile {
    private String id;
    private String name;
    private String email;

    public UserProfile() {
    }

    public UserProfile(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
