// Stand-in for the Facebook Android SDK 3 class com.facebook.Response (a sign-in service).
// Plain stand-in: either the Graph API item a run gave for the path, or an error.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(JSONObject aBody, FacebookRequestError aError) {
        mGraphObject = aBody == null ? null : new Item(aBody);
        mError = aError;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + (mGraphObject == null ? null : mGraphObject.getInnerJSONObject())
                + ", error: " + mError + "}";
    }

    /** A Graph API answer; read as a user, it gives the body's "id" and "name". */
    static final class Item implements GraphUser {
        private final JSONObject mJson;

        Item(JSONObject aJson) {
            mJson = aJson;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return mJson;
        }

        @Override
        public String getId() {
            return mJson.optString("id", null);
        }

        @Override
        public String getName() {
            return mJson.optString("name", null);
        }
    }
}
