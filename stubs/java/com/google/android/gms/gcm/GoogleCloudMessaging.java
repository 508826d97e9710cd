// Stand-in for Play services' GoogleCloudMessaging (play-services-gcm is not served): the scope
// constant the project asks a token for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
