/*
 * Carries one Friend profile together with a list of GamertagGame entries, so both can be passed
 * around as one object. Both start null until they are set.
 */
package com.fentavik.xboxlivefriends.database;

import java.util.ArrayList;

public class ProfileBundle {

    private Friend profile;
    private ArrayList<GamertagGame> entries;

    public Friend getProfile() {
        return profile;
    }

    public void setProfile(Friend profile) {
        this.profile = profile;
    }

    public ArrayList<GamertagGame> getEntries() {
        return entries;
    }

    public void setEntries(ArrayList<GamertagGame> entries) {
        this.entries = entries;
    }

}
