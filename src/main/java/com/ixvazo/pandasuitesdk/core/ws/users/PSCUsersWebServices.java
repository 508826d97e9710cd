/*
 * Signs users in to the PandaSuite host, keeps the session cookie from the sign-in response in
 * preferences, and sends it with later requests that refresh the user's data or confirm a
 * publication share. When either of those requests gets a 401, it signs in again once with the
 * persisted password, which stores a fresh cookie, and then calls itself again with retry set to
 * true. A second 401 ends in NotAllowed. Each HTTP reply is handled on a newly started thread, so
 * user callbacks run there. A successful sign-in or refresh subscribes the socket to the user's id
 * channel and persists the user model.
 */
package com.ixvazo.pandasuitesdk.core.ws.users;

import com.ixvazo.pandasuitesdk.core.misc.PSCPersistence;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.socketio.PSCGlobalSocketIO;
import com.ixvazo.pandasuitesdk.core.users.PSCUserModel;
import com.ixvazo.pandasuitesdk.core.utils.PSCConnectionUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCPreferencesUtil;
import com.ixvazo.pandasuitesdk.core.ws.PSCWebServices;
import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.ixvazo.pandasuitesdk.external.PSCException;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PSCUsersWebServices extends PSCWebServices {

    /**
     * Prefix used to pick the session entry out of the Set-Cookie headers.
     */
    private static final String COOKIE_SESSION_NAME = "_pandasuite_session";
    /**
     * Preference key under which only the "name=value" part of the session cookie is kept.
     */
    private static final String COOKIE_KEY_STORE = "_com.pandasuite.pandasuite.cookie";

    /**
     * Returns null when the JSON cannot be read. The "boot" and "custom_attributes" entries are
     * removed before the map is turned into a model.
     */
    private static PSCUserModel parseUserModel(String json) {
        PSCUserModel userModel = null;

        LinkedHashMap map = PSCObjectMapperUtil.readValue(json, LinkedHashMap.class);
        if (map != null) {
            if (map.containsKey("boot")) map.remove("boot");
            if (map.containsKey("custom_attributes")) map.remove("custom_attributes");
            userModel = new PSCUserModel(map);
        }

        return userModel;
    }

    /**
     * After this, requests go out with no Cookie header until the next successful sign-in stores a
     * new one.
     */
    public static void clearCookie() {
        PSCPreferencesUtil.remove(COOKIE_KEY_STORE);
    }

    /**
     * Callers pass retry as false. The method passes true on its single re-sign-in attempt, so a
     * repeated 401 cannot loop.
     */
    public static void confirmSharing(
            final IPSCUser user,
            final Boolean accepted,
            final String publicationId,
            final String recipientId,
            final String sharingToken,
            final IPSCUser.PSCUserCallback userCallback,
            final Boolean retry) {
        // Logs every error and tolerates a null userCallback. The retry path passes the caller's
        // userCallback rather than this wrapper, and the nested call builds its own wrapper.
        final IPSCUser.PSCUserCallback wrappedCallback = new IPSCUser.PSCUserCallback() {
            @Override
            public void onComplete(IPSCUser user) {
                if (userCallback != null) userCallback.onComplete(user);
            }

            @Override
            public void onError(PSCException exception) {
                PSCDebug.log().e(exception);
                if (userCallback != null) userCallback.onError(exception);
            }
        };

        // The offline check runs first. Without a persisted user model, no request is sent and
        // NotAllowed is reported.
        PSCUserModel userModel = PSCPersistence.getInstance().getUserModel();
        if (!PSCConnectionUtil.isOnline()) {
            wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
        } else if (userModel != null) {
            // Example: publication "p1", accepted, recipient "r2" and token "t3" give
            // HOST/admin_new/publications/confirm_share/p1/accepted/r2/t3.
            String state = accepted ? "accepted" : "rejected";
            String url = String.format(
                    Locale.ENGLISH, "%s/admin_new/publications/confirm_share/%s/%s/%s/%s",
                    PSC_HOST(),
                    publicationId,
                    state,
                    recipientId,
                    sharingToken);
            AsyncHttpRequest request = new AsyncHttpGet(url);
            String cookie = getCookie();
            if (cookie != null) request.addHeader("Cookie", cookie);

            AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(final Exception e, final AsyncHttpResponse response, String result) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // When the client reports an exception, status stays 0 and the final
                            // branch reports Unknown with that exception as cause.
                            int status = 0;
                            if (e == null) {
                                status = response.code();
                            }
                            // Any 2xx or 3xx status counts as success, and the user passed in is
                            // returned unchanged.
                            if ((e == null) && (status >= 200) && (status < 400)) {
                                wrappedCallback.onComplete(user);
                            } else if ((e == null) && (status == 401)) {
                                if (!retry) {
                                    // The re-sign-in stores a new cookie before confirmSharing
                                    // runs again, so the retried request carries it.
                                    PSCUsersWebServices.signIn(user.getEmail(), PSCPersistence.getInstance().getUserPassword(), new IPSCUser.PSCUserCallback() {
                                        @Override
                                        public void onComplete(IPSCUser reSignedInUser) {
                                            PSCUsersWebServices.confirmSharing(
                                                    reSignedInUser,
                                                    accepted,
                                                    publicationId,
                                                    recipientId,
                                                    sharingToken,
                                                    userCallback,
                                                    true);
                                        }

                                        @Override
                                        public void onError(PSCException exception) {
                                            wrappedCallback.onError(exception);
                                        }
                                    });
                                } else {
                                    wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
                                }
                            } else {
                                // Statuses other than success and 401 also end up here, with a
                                // null cause because e is null.
                                wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                            }
                        }
                    }).start();
                }
            });
        } else {
            wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
        }
    }

    /**
     * Returns null when no session cookie has been stored, and callers then omit the header.
     */
    public static String getCookie() {
        return PSCPreferencesUtil.getString(COOKIE_KEY_STORE, null);
    }

    public static void refreshUserData(
            final IPSCUser currentUser,
            final IPSCUser.PSCUserCallback userCallback,
            final Boolean retry) {
        final Boolean isOnline = PSCConnectionUtil.isOnline();
        final IPSCUser.PSCUserCallback wrappedCallback = new IPSCUser.PSCUserCallback() {
            @Override
            public void onComplete(IPSCUser user) {
                if (userCallback != null) userCallback.onComplete(user);
            }

            @Override
            public void onError(PSCException exception) {
                PSCDebug.log().e(exception);
                if (userCallback != null) userCallback.onError(exception);
            }
        };
        if (!isOnline) {
            wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
        } else {
            // The server identifies the user only through the stored session cookie; no user id is
            // sent.
            AsyncHttpRequest request = new AsyncHttpGet(PSC_HOST() + "/users/get.json");
            String cookie = getCookie();
            if (cookie != null) request.addHeader("Cookie", cookie);
            AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(final Exception e, final AsyncHttpResponse response, final String result) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (e == null) {
                                int status = response.code();
                                if ((status >= 200) && (status < 400)) {
                                    // A body that cannot be parsed gives Unknown even though the
                                    // status was a success.
                                    PSCUserModel userModel = parseUserModel(result);
                                    if (userModel != null) {
                                        PSCGlobalSocketIO.getInstance().addChannel(userModel.getId());
                                        // Unlike signIn, this persists the model without a
                                        // password, so the stored password is kept.
                                        PSCPersistence.getInstance().persistUserModel(userModel);
                                        wrappedCallback.onComplete(userModel.getUser());
                                    } else {
                                        wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                                    }
                                } else if (status == 401) {
                                    if (!retry) {
                                        PSCPersistence persistence = PSCPersistence.getInstance();
                                        final String password = persistence.getUserPassword();
                                        // Relies on a password persisted by an earlier signIn. The
                                        // retried call receives the re-signed-in user and retry
                                        // set to true.
                                        PSCUsersWebServices.signIn(currentUser.getEmail(), password, new IPSCUser.PSCUserCallback() {
                                            @Override
                                            public void onComplete(IPSCUser reSignedInUser) {
                                                PSCUsersWebServices.refreshUserData(reSignedInUser, userCallback, true);
                                            }

                                            @Override
                                            public void onError(PSCException exception) {
                                                wrappedCallback.onError(exception);
                                            }
                                        });
                                    } else {
                                        wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
                                    }
                                } else {
                                    // Any other status here reports NotAllowed, whereas
                                    // confirmSharing reports Unknown for the same case.
                                    wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
                                }
                            } else {
                                wrappedCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                            }
                        }
                    }).start();
                }
            });
        }
    }

    public static void signIn(final String email, final String password, final IPSCUser.PSCUserCallback userCallback) {
        // The request is built before the online check. When offline, it is discarded and the
        // error callback runs at once.
        final AsyncHttpRequest request = new AsyncHttpPost(PSC_HOST() + "/users/sign_in.json");
        if (!PSCConnectionUtil.isOnline()) {
            PSCDebug.log().e("PSCException : NoInternetConnection");
            if (userCallback != null) userCallback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
        } else {
            try {
                // Sends {"user":{"email":...,"password":...}}. JSONObject.put can throw a checked
                // JSONException, which is reported as Unknown, and the method returns before
                // sending anything.
                request.setBody(new JSONObjectBody(new JSONObject().put("user", new JSONObject().put("email", email).put("password", password))));
            } catch (Exception e) {
                PSCDebug.log().e(e, "PSCException : Unknown");
                if (userCallback != null) userCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                return;
            }

            AsyncHttpClient.getDefaultInstance().executeString(request, new AsyncHttpClient.StringCallback() {
                @Override
                public void onCompleted(final Exception e, final AsyncHttpResponse response, final String result) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (e == null) {
                                final int status = response.code();
                                // Only 2xx counts as success here, which is narrower than the
                                // below-400 rule in the other requests.
                                if ((status >= 200) && (status < 300)) {
                                    PSCUserModel userModel = parseUserModel(result);

                                    // The cookie is stored before the body is checked, so an
                                    // unparsable body still leaves a fresh session cookie.
                                    PSCUsersWebServices.storeCookie(response.headers().getAll("Set-Cookie"));

                                    if (userModel != null) {
                                        PSCGlobalSocketIO.getInstance().addChannel(userModel.getId());
                                        // Persisting the password is what lets the 401 retries in
                                        // refreshUserData and confirmSharing sign in again.
                                        PSCPersistence.getInstance().persistUserModel(userModel, password);
                                        if (userCallback != null) userCallback.onComplete(userModel.getUser());
                                    } else {
                                        if (userCallback != null) userCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                                    }
                                } else if (userCallback != null) {
                                    PSCException pscException = new PSCException(PSCException.PSCExceptionType.Unknown, e);
                                    if (status == 401) {
                                        pscException = new PSCException(PSCException.PSCExceptionType.InvalidUserOrBadPassword, e);
                                    }

                                    PSCDebug.log().e(pscException);

                                    userCallback.onError(pscException);
                                }
                            } else {
                                PSCDebug.log().e(e, "PSCException : Unknown");
                                if (userCallback != null) userCallback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, e));
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Takes the first header that starts with the session name and keeps the text before its first
     * ';': "_pandasuite_session=abc; path=/; HttpOnly" gives "_pandasuite_session=abc". If no
     * header matches, the previously stored cookie stays in place.
     */
    private static void storeCookie(List<String> setCookies) {
        if (setCookies != null) {
            String sessionCookie = null;
            for (String setCookie : setCookies) {
                if (setCookie.startsWith(COOKIE_SESSION_NAME)) {
                    sessionCookie = setCookie.split(";")[0];
                    break;
                }
            }
            if (sessionCookie != null) {
                PSCPreferencesUtil.setString(COOKIE_KEY_STORE, sessionCookie);
            }
        }
    }

    /**
     * Signs in again as the given user with the password persisted by the last successful signIn.
     */
    public static void signIn(IPSCUser user, IPSCUser.PSCUserCallback userCallback) {
        PSCPersistence persistence = PSCPersistence.getInstance();
        String password = persistence.getUserPassword();
        signIn(user.getEmail(), password, userCallback);
    }

}
