/*
 * Registers the device for push notifications through Google Cloud Messaging and Amazon SNS, and
 * keeps per-channel topic subscriptions, storing each step's result in preferences. loadForChannel
 * compares the sender ID and application ARN from the default channel's model with the stored
 * ones; a change clears the stored registration and unsubscribes every channel. When Google Play
 * services is available, a needed registration runs registerGcmToken, then createEndpointForToken
 * and createEndpoint, whose SNS callback stores the endpoint and subscribes all channels;
 * otherwise only the given channel is subscribed. Token and SNS calls complete asynchronously, so
 * several keys are written from background or callback threads.
 */
package com.ixvazo.pandasuitesdk.core.misc.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSAsyncClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelInternal;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelModel;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelsManager;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCPreferencesUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCThreadUtil;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class PSCGCMManager {

    // Private members

    private AmazonSNSAsyncClient snsClient = null;

    /**
     * One region serves both the Cognito credentials provider and the SNS client.
     */
    private static final Regions region = Regions.EU_WEST_1;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Cognito identity pool used by the credentials provider built in the constructor.
     */
    private static final String PSC_AWS_IDENTITY_POOL = "eu-west-1:00000000-0000-0000-0000-000000000000";

    /**
     * Preference keys. The sender ID, device token, application ARN and endpoint keys are removed
     * together by clearRegistration, while each channel's subscription is stored under the topic
     * key followed by a dash and the channel's unique ID.
     */
    private static final String PSC_GCM_SENDER_ID_KEY = "kPSCGCMSenderId";
    private static final String PSC_GCM_DEVICE_TOKEN_KEY = "kPSCGCMDeviceToken";
    private static final String PSC_AWS_APPLICATION_ARN_KEY = "kPSCApplicationArn";
    private static final String PSC_AWS_APPLICATION_ENDPOINT_KEY = "kPSCApplicationEndPoint";
    private static final String PSC_AWS_TOPIC_ARN_KEY = "kPSCAWSTopicArn";

    /**
     * Model keys read by buildPushSettings. Entries under the GCM type supply the token and sender
     * ID. Entries under the topic type supply the topic, which is also read from each entry's
     * token field.
     */
    private static final String PSC_FIREBASE_TYPE_NAME = "GCM";
    private static final String PSC_FIREBASE_TOKEN_KEY = "token";
    private static final String PSC_FIREBASE_SENDER_ID_KEY = "senderId";
    private static final String PSC_FIREBASE_TOPIC_KEY = "topic";

    // Singleton implementation

    private static PSCGCMManager instance = null;

    /**
     * Builds the SNS client from cached Cognito credentials when a global context exists. Without
     * one, snsClient stays null, and every later SNS request in this class is skipped by its null
     * check.
     */
    private PSCGCMManager() {

        Context context = PSCActivityUtil.getGlobalContext();

        if (context != null) {

            // Cognito credentials
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    PSC_AWS_IDENTITY_POOL,
                    region);

            // Initialize AmazonSNSAsyncClient
            this.snsClient = new AmazonSNSAsyncClient(credentialsProvider);

            // Set region
            this.snsClient.setRegion(Region.getRegion(region));
        }
    }

    /**
     * Synchronized so that concurrent first calls still create a single manager, which owns the
     * single SNS client.
     */
    public static synchronized PSCGCMManager getInstance() {
        // Lazy initialization
        if (instance == null) {
            instance = new PSCGCMManager();
        }
        return instance;
    }

    // Public methods

    public void loadForChannel(IPSCChannel channel) {

        // Push settings of the default channel
        HashMap<String, String> pushSettings = this.buildPushSettings(PSCChannelInternal.getDefaultChannel());

        // Current registration
        String currentApplicationArn = PSCPreferencesUtil.getString(PSC_AWS_APPLICATION_ARN_KEY);
        // The stored values reflect the last completed steps: registerGcmToken stores the sender
        // ID once a token is obtained, and createEndpoint stores the ARN once SNS creates the
        // endpoint.
        String currentSenderId = PSCPreferencesUtil.getString(PSC_GCM_SENDER_ID_KEY);

        // New registration
        String newApplicationArn = pushSettings.get(PSC_AWS_APPLICATION_ARN_KEY);
        // Both new values come from the default channel, whichever channel was passed, because
        // buildPushSettings fills them only for a default channel.
        final String newSenderId = pushSettings.get(PSC_GCM_SENDER_ID_KEY);

        // Validate new registration
        if (newApplicationArn == null || newSenderId == null) {
            // Missing settings, such as a model without a GCM entry holding both a token and a
            // sender ID, drop any stored registration along with all subscriptions.
            this.clearRegistration();
            return;
        }

        // Evaluate if its needed to register the device into GCM again
        Boolean gcmRegistrationNeeded = false;
        // Example: a stored ARN A with a new ARN B, or nothing stored yet, forces a fresh
        // registration. Identical values for both keys keep the existing endpoint.
        if (currentApplicationArn == null || !currentApplicationArn.equals(newApplicationArn) ||
                currentSenderId == null || !currentSenderId.equals(newSenderId))
        {
            gcmRegistrationNeeded = true;
            // Clearing here makes createEndpoint find no stored endpoint or ARN, so it requests a
            // new SNS endpoint rather than reusing the old one.
            this.clearRegistration();
        }

        // Check Google Play support
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(PSCActivityUtil.getGlobalContext());

        // No
        if (resultCode != ConnectionResult.SUCCESS) {

            // Optionally try to fix it
            if (apiAvailability.isUserResolvableError(resultCode)) {

                // The dialog is posted to the main looper so that it is built on the UI thread,
                // whichever thread called this method. It falls back to the main activity when no
                // project folder activity is open. Nothing is registered or subscribed on this
                // path.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppCompatActivity activity = PSCActivityUtil.getProjectFolderActivity();
                        if (activity == null) {
                            activity = PSCActivityUtil.getMainActivity();
                        }
                        apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            }
        }
        // Yes
        else {

            // GCM Registration needed
            if (gcmRegistrationNeeded) {

                // Every channel, including this one, is subscribed later, once the endpoint
                // exists.
                this.registerGcmToken();
            }
            // No GCM Registration needed
            else {

                // Registration is current, so only the given channel is subscribed.
                // subscribeChannel skips it when a subscription is already stored or no endpoint
                // has been stored yet.
                this.subscribeChannel(channel);
            }
        }
    }

    public void reloadRemoteNotifications() {

        // Clearing first removes the stored sender ID and ARN, so the following load takes the
        // full registration path whenever settings exist and Play services is available.
        this.clearRegistration();
        this.loadForChannel(PSCChannelInternal.getCurrentChannel());
    }

    public void unloadForChannel(IPSCChannel channel) {

        // Only this channel's topic subscription is dropped; the device token, endpoint and
        // registration keys stay in place.
        this.unsubscribeChannel(channel);
    }

    // Private methods

    private HashMap<String, String> buildPushSettings(IPSCChannel channel) {

        // A null channel yields an empty map, so callers read null for every key.
        HashMap<String, String> pushSettings = new HashMap<String, String>();

        if (channel == null) {
            return pushSettings;
        }

        String deviceToken = null;
        String senderId = null;
        String topic = null;

        // Find data into channel model

        PSCChannelModel channelModel = PSCChannelsManager.getInstance().getModel(channel);
        if (channelModel != null) {
            LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> remotePushNotifications = channelModel.getPushNotifications();

            // Try to get
            if (remotePushNotifications != null) {
                Iterator<String> keys = remotePushNotifications.keySet().iterator();
                while (keys.hasNext()) {
                    String type = keys.next();
                    // Only the GCM and topic types are scanned. Within each type, the first entry
                    // with a String token wins, and break leaves only that type's entry loop.
                    if (type != null && (type.equals(PSC_FIREBASE_TYPE_NAME) || type.equals(PSC_FIREBASE_TOPIC_KEY))) {
                        ArrayList<LinkedHashMap<String, Object>> pushNotifications = remotePushNotifications.get(type);
                        if (pushNotifications != null) {
                            Iterator<LinkedHashMap<String, Object>> pushNotificationsIterator = pushNotifications.iterator();
                            while (pushNotificationsIterator.hasNext()) {
                                LinkedHashMap<String, Object> pushNotification = pushNotificationsIterator.next();
                                if (pushNotification != null && pushNotification.containsKey(PSC_FIREBASE_TOKEN_KEY)) {
                                    Object value = pushNotification.get(PSC_FIREBASE_TOKEN_KEY);
                                    if (value != null && value instanceof String) {
                                        if (type.equals(PSC_FIREBASE_TYPE_NAME)) {
                                            deviceToken = (String)value;
                                            // The sender ID is optional here. Without it the token
                                            // is still read, but the default-channel assignment
                                            // below is skipped.
                                            value = pushNotification.get(PSC_FIREBASE_SENDER_ID_KEY);
                                            if (value != null && value instanceof String) {
                                                senderId = (String)value;
                                            }
                                            break;
                                        } else {
                                            topic = (String)value;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Assign only for the default channel
        if (channel.isDefault() && deviceToken != null && senderId != null) {
            // Example: a default channel whose GCM entry has token T and sender ID S yields sender
            // ID S and application ARN T. A non-default channel gets neither, whatever its model
            // holds.
            pushSettings.put(PSC_GCM_SENDER_ID_KEY, senderId);
            pushSettings.put(PSC_AWS_APPLICATION_ARN_KEY, deviceToken);
        }

        // Assign always
        if (topic != null) {
            // The topic is kept for any channel, and subscribeChannel later uses it as the SNS
            // topic ARN.
            pushSettings.put(PSC_AWS_TOPIC_ARN_KEY, topic);
        }

        return pushSettings;
    }

    private void clearRegistration() {
        // Removes the four registration keys, then unsubscribes each channel that has a stored
        // subscription.
        PSCPreferencesUtil.remove(PSC_GCM_SENDER_ID_KEY);
        PSCPreferencesUtil.remove(PSC_GCM_DEVICE_TOKEN_KEY);
        PSCPreferencesUtil.remove(PSC_AWS_APPLICATION_ARN_KEY);
        PSCPreferencesUtil.remove(PSC_AWS_APPLICATION_ENDPOINT_KEY);

        // Unsubscribe
        this.unsubscribeAllChannels();
    }

    private void subscribeChannel(IPSCChannel channel) {

        if (channel == null) {
            return;
        }

        // Endpoint
        final String endpointArn = PSCPreferencesUtil.getString(PSC_AWS_APPLICATION_ENDPOINT_KEY);
        // Without a stored endpoint nothing can be subscribed yet. createEndpoint subscribes all
        // channels once it stores one.
        if (endpointArn == null) {
            return;
        }

        // Topic
        final String topicArn = buildPushSettings(channel).get(PSC_AWS_TOPIC_ARN_KEY);
        // A channel whose model lists no topic is skipped.
        if (topicArn == null) {
            return;
        }

        // Subscribe channel
        final String topicKey = String.format("%s-%s", PSC_AWS_TOPIC_ARN_KEY, channel.getUniqueID());

        // The subscription ARN is stored per channel; for example, unique ID 42 uses
        // kPSCAWSTopicArn-42. An existing entry means the channel is already subscribed, so no
        // request is sent.
        String previousArn = PSCPreferencesUtil.getString(topicKey);
        if (previousArn == null) {

            // The application protocol delivers the topic's messages to the device's platform
            // endpoint.
            SubscribeRequest subscribeRequest = new SubscribeRequest().withEndpoint(endpointArn)
                    .withProtocol("application").withTopicArn(topicArn);

            if (this.snsClient != null) {
                this.snsClient.subscribeAsync(subscribeRequest, new AsyncHandler<SubscribeRequest, SubscribeResult>() {
                    @Override
                    public void onSuccess(SubscribeRequest request, SubscribeResult result) {
                        // Storing the subscription ARN in the callback marks the channel as
                        // subscribed. On error nothing is stored, so a later call sends the
                        // request again.
                        PSCPreferencesUtil.setString(topicKey, result.getSubscriptionArn());
                        PSCDebug.log().i("Subscribed to topic: %s", topicKey);
                    }

                    @Override
                    public void onError(Exception e) {
                        PSCDebug.log().e(e);
                    }
                });
            }
        }
    }

    private void unsubscribeChannel(IPSCChannel channel) {

        if (channel == null) {
            return;
        }

        // Unsubscribe channel
        final String topicKey = String.format("%s-%s", PSC_AWS_TOPIC_ARN_KEY, channel.getUniqueID());

        // Only channels with a stored subscription ARN are unsubscribed.
        String subscriptionArn = PSCPreferencesUtil.getString(topicKey);
        if (subscriptionArn != null) {

            UnsubscribeRequest unsubscribeRequest = new UnsubscribeRequest().withSubscriptionArn(subscriptionArn);

            // The stored key is removed before the request is sent, so it is gone whatever the
            // request's result, and a later subscribeChannel sends a new subscription.
            PSCPreferencesUtil.remove(topicKey);

            if (this.snsClient != null) {
                this.snsClient.unsubscribeAsync(unsubscribeRequest, new AsyncHandler<UnsubscribeRequest, Void>() {
                    @Override
                    public void onSuccess(UnsubscribeRequest request, Void nothing) {
                        PSCDebug.log().i("Unsubscribed to topic: %s", topicKey);
                    }

                    @Override
                    public void onError(Exception e) {
                        PSCDebug.log().e(e);
                    }
                });
            }
        }
    }

    /**
     * Unsubscribes each channel returned by PSCChannelInternal; called by clearRegistration.
     */
    private void unsubscribeAllChannels() {
        ArrayList<IPSCChannel> channels = PSCChannelInternal.getChannels();
        if (channels != null) {
            for (IPSCChannel channel : channels) {
                this.unsubscribeChannel(channel);
            }
        }
    }

    /**
     * Called after an endpoint is created or confirmed. Channels that already hold a stored
     * subscription are skipped inside subscribeChannel.
     */
    private void subscribeAllChannels() {
        ArrayList<IPSCChannel> channels = PSCChannelInternal.getChannels();
        if (channels != null) {
            for (IPSCChannel channel : channels) {
                this.subscribeChannel(channel);
            }
        }
    }

    /**
     * Reuses a stored device token when one exists. Otherwise it fetches one with InstanceID on a
     * background thread, because getToken blocks, using the default channel's sender ID. Either
     * way the token goes on to createEndpointForToken.
     */
    private void registerGcmToken() {

        final Context context = PSCActivityUtil.getGlobalContext();

        if (context != null) {

            // Find Device token
            String deviceToken = PSCPreferencesUtil.getString(PSC_GCM_DEVICE_TOKEN_KEY);

            // TextUtils.isEmpty treats both null and an empty string as no stored token.
            if (TextUtils.isEmpty(deviceToken)) {

                // Find Sender ID
                final String senderId = this.buildPushSettings(PSCChannelInternal.getDefaultChannel()).get(PSC_GCM_SENDER_ID_KEY);

                // Without a sender ID for the default channel, no token is requested and the
                // registration stops here.
                if (senderId != null) {

                    // Create device token
                    PSCThreadUtil.runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {

                            String deviceToken = null;
                            try {
                                InstanceID instanceID = InstanceID.getInstance(context);
                                deviceToken = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                            }
                            catch (Exception ex) {
                                // A failure leaves deviceToken null, so nothing is stored and no
                                // endpoint is created.
                                PSCDebug.log().e(ex, "GCM Registration Error");
                            }

                            if (deviceToken != null) {

                                // Store new values
                                PSCPreferencesUtil.setString(PSC_GCM_SENDER_ID_KEY, senderId);
                                // The sender ID is stored only together with a fresh token, so a
                                // later loadForChannel sees the registration as current for this
                                // sender.
                                PSCPreferencesUtil.setString(PSC_GCM_DEVICE_TOKEN_KEY, deviceToken);

                                // Runs on the background thread; the SNS request it may send is
                                // itself asynchronous.
                                PSCGCMManager.this.createEndpointForToken(deviceToken);
                            }
                        }
                    });
                }
            }
            else {
                this.createEndpointForToken(deviceToken);
            }
        }
    }

    /**
     * Creates an SNS platform endpoint only when neither an endpoint nor an application ARN is
     * stored, which is the state clearRegistration leaves. If either is stored, it skips creation
     * and subscribes all channels with the existing endpoint.
     */
    private void createEndpoint(final String appToken, final String applicationArn) {

        // Check endpoint
        String endpointArn = PSCPreferencesUtil.getString(PSC_AWS_APPLICATION_ENDPOINT_KEY);

        // Check arn
        String newArn = PSCPreferencesUtil.getString(PSC_AWS_APPLICATION_ARN_KEY);

        // First time
        if (endpointArn == null && newArn == null) {

            CreatePlatformEndpointRequest createPlatformEndpointRequest = new CreatePlatformEndpointRequest();
            createPlatformEndpointRequest.setToken(appToken);
            createPlatformEndpointRequest.setPlatformApplicationArn(applicationArn);

            if (this.snsClient != null) {
                // On success, the endpoint and ARN are stored before subscribing, because
                // subscribeChannel reads the endpoint from preferences.
                this.snsClient.createPlatformEndpointAsync(createPlatformEndpointRequest, new AsyncHandler<CreatePlatformEndpointRequest, CreatePlatformEndpointResult>() {
                    @Override
                    public void onSuccess(CreatePlatformEndpointRequest request, CreatePlatformEndpointResult result) {

                        PSCDebug.log().i("createPlatformEndPoint: %s", applicationArn);

                        // Modify keys
                        PSCPreferencesUtil.setString(PSC_AWS_APPLICATION_ENDPOINT_KEY, result.getEndpointArn());
                        PSCPreferencesUtil.setString(PSC_AWS_APPLICATION_ARN_KEY, applicationArn);

                        // Subscribe all channels
                        PSCGCMManager.this.subscribeAllChannels();
                    }

                    @Override
                    public void onError(Exception e) {
                        // On error nothing is stored, so the next loadForChannel finds no ARN and
                        // registers again.
                        PSCDebug.log().e(e);
                    }
                });
            }
        }
        // Next registrations
        else {

            // Subscribe all channels
            this.subscribeAllChannels();
        }
    }

    /**
     * The application ARN is read again from the default channel's current settings. Nothing
     * happens when it is absent.
     */
    private void createEndpointForToken(String deviceToken) {

        // Find Application ARN
        HashMap<String, String> pushSettings = this.buildPushSettings(PSCChannelInternal.getDefaultChannel());
        final String applicationArn = pushSettings.get(PSC_AWS_APPLICATION_ARN_KEY);

        if (applicationArn != null) {

            this.createEndpoint(deviceToken, applicationArn);
        }
    }
}
