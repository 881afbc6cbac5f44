// Stand-in for the Facebook Android SDK 3 interface com.facebook.model.GraphUser (a sign-in service).
// Plain stand-in: the "id" and "name" of a Graph API user.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
