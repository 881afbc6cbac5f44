// Stand-in for the Twitter API server (REST API 1.1 and OAuth 1.0a), which can't be had.
// A plain HTTP server (the JDK's com.sun.net.httpserver) on a free loopback port; start() points
// twitter4j at it by twitter4j's own system properties (twitter4j.restBaseURL, twitter4j.oauth.*URL).
// It checks each request's OAuth 1.0a HMAC-SHA1 signature against the consumer and token secrets it
// issued, hands out request and access tokens, and keeps the statuses the run posts
// (statuses/update.json): mentions_timeline gives the statuses naming @user, home_timeline the user's
// own (it keeps no follow graph).
// The sign-in page (oauth/authorize) is plain: the user the run has signed in authorizes at once and is
// sent to the callback with a verifier; with nobody signed in the user denies.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves a local HTTP imitation of the Twitter REST API and OAuth 1.0a endpoints on a loopback
 * port, and points twitter4j at it through system properties. start() keeps one server per JVM and
 * empties its apps, users, tokens and statuses on each call. Every request is routed under the
 * instance lock. The sign-in page needs no signature. Every other call must carry an HMAC-SHA1
 * signature that matches a registered consumer secret and, if a token is given, that token's
 * secret. REST calls also need an access token bound to a user.
 */
public final class TwitterStandIn {

    private static final String[] REST_URL_PROPERTIES = {
            "twitter4j.restBaseURL", "twitter4j.streamBaseURL", "twitter4j.userStreamBaseURL",
            "twitter4j.siteStreamBaseURL", "twitter4j.uploadBaseURL"};
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    private static final int DEFAULT_COUNT = 20;

    private static TwitterStandIn sInstance;

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    /** Consumer key → consumer secret. */
    private final Map<String, String> mApps = new HashMap<>();
    /** Screen name → user. */
    private final Map<String, User> mUsers = new HashMap<>();
    /** Token → token (request and access tokens). */
    private final Map<String, Token> mTokens = new HashMap<>();
    /** Newest last. */
    private final List<Status> mStatuses = new ArrayList<>();
    private String mSignedIn = null;
    private long mNextId = 1000;

    private TwitterStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        final String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        for (String property : REST_URL_PROPERTIES) {
            System.setProperty(property, base + "1.1/");
        }
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth2.tokenURL", base + "oauth2/token");
        System.setProperty("twitter4j.oauth2.invalidateTokenURL", base + "oauth2/invalidate_token");
    }

    /**
     * The server of this run, with no apps, users or statuses yet. It is started once and twitter4j
     * is pointed at it before twitter4j first reads its configuration (twitter4j keeps it after).
     */
    public static synchronized TwitterStandIn start() {
        try {
            if (sInstance == null) {
                sInstance = new TwitterStandIn();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        synchronized (sInstance) {
            sInstance.mApps.clear();
            sInstance.mUsers.clear();
            sInstance.mTokens.clear();
            sInstance.mStatuses.clear();
            sInstance.mSignedIn = null;
        }
        return sInstance;
    }

    /** Registers an application (its consumer key and secret), as the developer site does. */
    public synchronized void addApp(String aConsumerKey, String aConsumerSecret) {
        mApps.put(aConsumerKey, aConsumerSecret);
    }

    /** Opens an account. @return its user id */
    public synchronized long addUser(String aScreenName) {
        final User user = new User(mNextId++, aScreenName);
        mUsers.put(aScreenName, user);
        return user.mId;
    }

    /** The user signed in on the sign-in page from now on; null: nobody, the page denies. */
    public synchronized void signIn(String aScreenName) {
        mSignedIn = aScreenName;
    }

    /**
     * An access token of aScreenName for the app, as the developer site issues one to the app's owner.
     * @return the token and its secret
     */
    public synchronized String[] issueAccessToken(String aConsumerKey, String aScreenName) {
        final Token token = newToken(aConsumerKey, false);
        token.mUser = mUsers.get(aScreenName);
        return new String[] {token.mToken, token.mSecret};
    }

    /** The user revokes every access the apps have: their tokens no longer work. */
    public synchronized void revokeAccess(String aScreenName) {
        mTokens.values().removeIf(token -> token.mUser != null && aScreenName.equals(token.mUser.mScreenName));
    }

    private Token newToken(String aConsumerKey, boolean aIsRequest) {
        final Token token = new Token(randomString(), randomString(), aConsumerKey, aIsRequest);
        mTokens.put(token.mToken, token);
        return token;
    }

    private String randomString() {
        final byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void handle(HttpExchange aExchange) throws IOException {
        final Response response;
        try {
            synchronized (this) {
                response = route(aExchange);
            }
        } catch (RuntimeException | JSONException e) {
            send(aExchange, new Response(500, "text/plain", String.valueOf(e)));
            return;
        }
        send(aExchange, response);
    }

    private Response route(HttpExchange aExchange) throws IOException, JSONException {
        final String method = aExchange.getRequestMethod();
        final String path = aExchange.getRequestURI().getRawPath();
        final Map<String, String> params = new HashMap<>();
        final List<String[]> signed = new ArrayList<>();
        addForm(aExchange.getRequestURI().getRawQuery(), params, signed);
        final String type = aExchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(method) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addForm(new String(readAll(aExchange.getRequestBody()), StandardCharsets.UTF_8), params, signed);
        }

        if ("GET".equals(method) && "/oauth/authorize".equals(path)) {
            return authorize(params.get("oauth_token"));
        }

        // Every API call is signed by the app (and by the token it holds, if any).
        final Map<String, String> oauth = parseAuthorization(aExchange.getRequestHeaders().getFirst("Authorization"));
        if (oauth == null) {
            return error(400, 215, "Bad Authentication data.");
        }
        final String consumerSecret = mApps.get(oauth.get("oauth_consumer_key"));
        final Token token = oauth.containsKey("oauth_token") ? mTokens.get(oauth.get("oauth_token")) : null;
        if (consumerSecret == null || (oauth.containsKey("oauth_token")
                && (token == null || !token.mConsumerKey.equals(oauth.get("oauth_consumer_key"))))) {
            return error(401, 89, "Invalid or expired token.");
        }
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!"oauth_signature".equals(e.getKey()) && !"realm".equals(e.getKey())) {
                signed.add(new String[] {e.getKey(), e.getValue()});
            }
        }
        final String host = aExchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT);
        // Unlike Twitter, this server puts oauth_timestamp and oauth_nonce into the signature base
        // but never checks them, so stale or repeated signed requests are accepted.
        final String expected = sign(method + "&" + encode("http://" + host + path) + "&" + encode(normalize(signed)),
                consumerSecret, token == null ? "" : token.mSecret);
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                String.valueOf(oauth.get("oauth_signature")).getBytes(StandardCharsets.UTF_8))) {
            return error(401, 32, "Could not authenticate you.");
        }

        if ("POST".equals(method) && "/oauth/request_token".equals(path)) {
            final String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : params.get("oauth_callback");
            if (callback == null) {
                return error(401, 32, "Could not authenticate you.");
            }
            final Token request = newToken(oauth.get("oauth_consumer_key"), true);
            request.mCallback = callback;
            return new Response(200, "text/html", "oauth_token=" + encode(request.mToken)
                    + "&oauth_token_secret=" + encode(request.mSecret) + "&oauth_callback_confirmed=true");
        }
        if ("POST".equals(method) && "/oauth/access_token".equals(path)) {
            final String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
            if (token == null || !token.mIsRequest || token.mVerifier == null || !token.mVerifier.equals(verifier)) {
                return new Response(401, "text/plain", "Invalid request token.");
            }
            mTokens.remove(token.mToken);
            final Token access = newToken(token.mConsumerKey, false);
            access.mUser = token.mUser;
            return new Response(200, "text/html", "oauth_token=" + encode(access.mToken)
                    + "&oauth_token_secret=" + encode(access.mSecret) + "&user_id=" + access.mUser.mId
                    + "&screen_name=" + encode(access.mUser.mScreenName));
        }

        // The REST API needs a user's access token.
        if (token == null || token.mIsRequest || token.mUser == null) {
            return error(401, 89, "Invalid or expired token.");
        }
        final User user = token.mUser;
        if ("GET".equals(method) && "/1.1/statuses/mentions_timeline.json".equals(path)) {
            return timeline(params, status -> status.mMentions.contains(user.mScreenName.toLowerCase(Locale.ROOT)));
        }
        if ("GET".equals(method) && "/1.1/statuses/home_timeline.json".equals(path)) {
            // Unlike Twitter's home timeline, which also holds the statuses of followed accounts,
            // this matches only the user's own statuses.
            return timeline(params, status -> status.mUser == user);
        }
        if ("POST".equals(method) && "/1.1/statuses/update.json".equals(path)) {
            // Unlike Twitter, no duplicate of the user's last status and no text over the length
            // limit is rejected here; any non-empty text is posted.
            final String text = params.get("status");
            if (text == null || text.isEmpty()) {
                return error(400, 170, "Missing required parameter: status.");
            }
            final Status status = new Status(mNextId++, user, text, new Date());
            mStatuses.add(status);
            return new Response(200, "application/json", status.toJson().toString());
        }
        return error(404, 34, "Sorry, that page does not exist.");
    }

    /** The sign-in page: the signed-in user grants the request token, or denies when nobody is. */
    private Response authorize(String aRequestToken) {
        final Token request = aRequestToken == null ? null : mTokens.get(aRequestToken);
        if (request == null || !request.mIsRequest) {
            return new Response(403, "text/plain", "This page is no longer valid.");
        }
        final User user = mSignedIn == null ? null : mUsers.get(mSignedIn);
        final String separator = request.mCallback.contains("?") ? "&" : "?";
        final String location;
        if (user == null) {
            mTokens.remove(request.mToken);
            location = request.mCallback + separator + "denied=" + encode(request.mToken);
        } else {
            request.mUser = user;
            request.mVerifier = randomString();
            location = request.mCallback + separator + "oauth_token=" + encode(request.mToken)
                    + "&oauth_verifier=" + encode(request.mVerifier);
        }
        final Response response = new Response(302, "text/plain", "");
        response.mLocation = location;
        return response;
    }

    private interface Filter {
        boolean accept(Status aStatus);
    }

    /** Newest first, at most count (default 20). */
    private Response timeline(Map<String, String> aParams, Filter aFilter) throws JSONException {
        // Unlike Twitter, this does not cap count, and it ignores since_id and max_id. For
        // example, count=2 with five matching statuses gives the two newest, and count=500 gives
        // every match.
        final int count = aParams.containsKey("count") ? Integer.parseInt(aParams.get("count")) : DEFAULT_COUNT;
        final JSONArray array = new JSONArray();
        for (int i = mStatuses.size() - 1; i >= 0 && array.length() < count; i--) {
            if (aFilter.accept(mStatuses.get(i))) {
                array.put(mStatuses.get(i).toJson());
            }
        }
        return new Response(200, "application/json", array.toString());
    }

    private static Response error(int aHttpStatus, int aCode, String aMessage) throws JSONException {
        final JSONObject error = new JSONObject().put("code", aCode).put("message", aMessage);
        return new Response(aHttpStatus, "application/json",
                new JSONObject().put("errors", new JSONArray().put(error)).toString());
    }

    private static Map<String, String> parseAuthorization(String aHeader) {
        if (aHeader == null || !aHeader.startsWith("OAuth ")) {
            return null;
        }
        final Map<String, String> ret = new HashMap<>();
        for (String part : aHeader.substring(6).split(",")) {
            final int eq = part.indexOf('=');
            if (eq > 0) {
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                ret.put(part.substring(0, eq).trim(), decode(value));
            }
        }
        return ret;
    }

    private static void addForm(String aForm, Map<String, String> aParams, List<String[]> aSigned) {
        if (aForm == null || aForm.isEmpty()) {
            return;
        }
        for (String pair : aForm.split("&")) {
            final int eq = pair.indexOf('=');
            final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            aParams.put(name, value);
            aSigned.add(new String[] {name, value});
        }
    }

    /** OAuth 1.0a parameter normalization: encoded, sorted by name then value, joined. */
    private static String normalize(List<String[]> aParams) {
        final List<String[]> encoded = new ArrayList<>();
        for (String[] p : aParams) {
            encoded.add(new String[] {encode(p[0]), encode(p[1])});
        }
        encoded.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        final StringBuilder sb = new StringBuilder();
        for (String[] p : encoded) {
            sb.append(sb.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        return sb.toString();
    }

    private static String sign(String aBase, String aConsumerSecret, String aTokenSecret) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(aConsumerSecret) + "&" + encode(aTokenSecret))
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(aBase.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a asks. */
    private static String encode(String aValue) {
        try {
            return URLEncoder.encode(aValue, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String aValue) {
        try {
            return URLDecoder.decode(aValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream aIn) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        int n;
        while ((n = aIn.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange aExchange, Response aResponse) throws IOException {
        final byte[] body = aResponse.mBody.getBytes(StandardCharsets.UTF_8);
        aExchange.getResponseHeaders().set("Content-Type", aResponse.mType + ";charset=utf-8");
        if (aResponse.mLocation != null) {
            aExchange.getResponseHeaders().set("Location", aResponse.mLocation);
        }
        aExchange.sendResponseHeaders(aResponse.mStatus, body.length == 0 ? -1 : body.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Response {
        final int mStatus;
        final String mType;
        final String mBody;
        String mLocation = null;

        Response(int aStatus, String aType, String aBody) {
            mStatus = aStatus;
            mType = aType;
            mBody = aBody;
        }
    }

    private static final class Token {
        final String mToken;
        final String mSecret;
        final String mConsumerKey;
        final boolean mIsRequest;
        String mCallback = null;
        String mVerifier = null;
        User mUser = null;

        Token(String aToken, String aSecret, String aConsumerKey, boolean aIsRequest) {
            mToken = aToken;
            mSecret = aSecret;
            mConsumerKey = aConsumerKey;
            mIsRequest = aIsRequest;
        }
    }

    private static final class User {
        final long mId;
        final String mScreenName;

        User(long aId, String aScreenName) {
            mId = aId;
            mScreenName = aScreenName;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("id", mId).put("id_str", String.valueOf(mId))
                    .put("name", mScreenName).put("screen_name", mScreenName);
        }
    }

    private static final class Status {
        final long mId;
        final User mUser;
        final String mText;
        final Date mCreatedAt;
        /** Lower-case screen names named in the text. */
        final Set<String> mMentions = new HashSet<>();

        Status(long aId, User aUser, String aText, Date aCreatedAt) {
            mId = aId;
            mUser = aUser;
            mText = aText;
            mCreatedAt = aCreatedAt;
            final Matcher m = MENTION.matcher(aText);
            while (m.find()) {
                mMentions.add(m.group(1).toLowerCase(Locale.ROOT));
            }
        }

        JSONObject toJson() throws JSONException {
            final SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Twitter's status objects carry many more fields, such as entities and counts; only
            // id, id_str, created_at, text and user are given here.
            return new JSONObject().put("id", mId).put("id_str", String.valueOf(mId))
                    .put("created_at", format.format(mCreatedAt)).put("text", mText)
                    .put("user", mUser.toJson());
        }
    }
}
