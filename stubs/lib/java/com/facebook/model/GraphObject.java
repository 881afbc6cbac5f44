// Stand-in for the Facebook Android SDK 3 interface com.facebook.model.GraphObject (a sign-in service).
// Plain stand-in: a Graph API answer as its JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}
