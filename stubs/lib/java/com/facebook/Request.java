// Stand-in for the Facebook Android SDK 3 class com.facebook.Request (a sign-in service).
// Plain stand-in: no network. A request answers from the items the run put by graph path
// (putGraphItem / putGraphError); a path with no item, or a session that isn't open, answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response aResponse);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser aUser, Response aResponse);
    }

    /** Stand-in hook: the Graph API's answers by graph path ("me", "v2.2/me/inbox", ...). */
    private static final Map<String, Object> sGraphItems = new ConcurrentHashMap<String, Object>();

    private final Session mSession;
    private final String mGraphPath;
    private Bundle mParameters;
    private final Callback mCallback;

    public Request(Session aSession, String aGraphPath, Bundle aParameters, HttpMethod aHttpMethod,
            Callback aCallback) {
        // aHttpMethod is ignored; no request is sent.
        mSession = aSession;
        mGraphPath = aGraphPath;
        mParameters = aParameters == null ? new Bundle() : new Bundle(aParameters);
        mCallback = aCallback;
    }

    /** Stand-in hook: a request on aGraphPath answers aBody. */
    public static void putGraphItem(String aGraphPath, JSONObject aBody) {
        sGraphItems.put(aGraphPath, aBody);
    }

    /** Stand-in hook: a request on aGraphPath answers aError. */
    public static void putGraphError(String aGraphPath, FacebookRequestError aError) {
        sGraphItems.put(aGraphPath, aError);
    }

    /** Stand-in hook: forgets every item. */
    public static void clearGraphItems() {
        sGraphItems.clear();
    }

    public static Request newMeRequest(Session aSession, final GraphUserCallback aCallback) {
        return new Request(aSession, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response aResponse) {
                if (aCallback != null) {
                    aCallback.onCompleted((GraphUser) aResponse.getGraphObject(), aResponse);
                }
            }
        });
    }

    public void setParameters(Bundle aParameters) {
        mParameters = aParameters == null ? new Bundle() : new Bundle(aParameters);
    }

    public static Response executeAndWait(Request aRequest) {
        Response response = aRequest.answer();
        if (aRequest.mCallback != null) {
            aRequest.mCallback.onCompleted(response);
        }
        return response;
    }

    /** Runs the requests in order on the main looper, as the callbacks would run there. */
    public static void executeBatchAsync(final Request... aRequests) {
        // Runs on the main thread, unlike the SDK's background task, and returns no
        // RequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : aRequests) {
                    executeAndWait(request);
                }
            }
        });
    }

    private Response answer() {
        // A null session gives an error here; the SDK sends such a request without a token.
        if (mSession == null || !mSession.isOpened()) {
            return new Response(null, new FacebookRequestError(-1, "FacebookException",
                    "Session provided to a Request in un-opened state."));
        }
        Object item = sGraphItems.get(mGraphPath);
        if (item instanceof FacebookRequestError) {
            return new Response(null, (FacebookRequestError) item);
        }
        if (item instanceof JSONObject) {
            return new Response((JSONObject) item, null);
        }
        return new Response(null, new FacebookRequestError(-1, "FacebookException",
                "no Graph API item for " + mGraphPath));
    }
}
