/*
 * Wraps a Mixpanel instance created from the "code" entry of a provider configuration map. Events
 * and screen views become Mixpanel track calls with category, label or screen JSON properties. A
 * changed referrer is registered as utm_source and utm_medium super properties, so later tracked
 * events carry it. clear flushes queued data and drops the instance, after which every method
 * stops sending because each checks mixpanel for null.
 */
package com.ixvazo.pandasuitesdk.core.misc.analytics.provider;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.utils.PSCUrlUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PSCAnalyticsProviderMixPanel implements IPSCAnalyticsProvider {
   /** private mixpanel api **/
   private MixpanelAPI mixpanel = null;

   /** private possible links referrer **/
   private String referrer = null;


   /** PSCAnalyticsProviderMixPanel basic constructor method **/
   private PSCAnalyticsProviderMixPanel(Context context, HashMap object){

      if (object != null) {
         String code = (String) object.get("code");

         if (code != null) {
            // The code value is handed to Mixpanel as the project token.
            this.mixpanel = MixpanelAPI.getInstance(context, code);
         }

      }

   }

   /** Create a PSCAnalyticsProviderMixPanel object **/
   public static IPSCAnalyticsProvider newInstance(Context context, HashMap object){
      IPSCAnalyticsProvider provider = null;

      /** Verify parameters */
      if (object != null && (String) object.get("code") != null){
         // Returns null when the map or its code is missing, and the manager then skips
         // registering this provider.
         provider = new PSCAnalyticsProviderMixPanel(context, object);
      }

      return provider;
   }


   /** clear IPSCAnalyticsProvider session **/
   @Override
   public void clear(){

      /** Flush local metrics */
      if (mixpanel != null){

         // Flushing first sends queued events before the reference is dropped.
         mixpanel.flush();
      }

      /** Reset referrer and objects */
      this.referrer = null;
      // Once null, logEvent, logView and setReferrer send nothing until a new provider is created.
      this.mixpanel = null;

   }

   /** log an event **/
   @Override
   public void logEvent(String action, String category, String label) {

      /** Send event to tracker */
      if (mixpanel != null){
         JSONObject object = null;

         /** Create analytic information */
         try {
            object = new JSONObject();
            object.put("category", category);

            if (label != null) {
               object.put("label", label);
            }
         } catch(Exception e) {
            // On a property failure the event is still tracked, with null properties.
            object = null;
         }

         /** Track event */
         mixpanel.track(action, object);
      }
   }

   /** log a screen view **/
   @Override
   public void logView(String screen) {

      /** Send event to tracker */
      if (mixpanel != null){
         JSONObject object = null;

         /** Create analytic information */
         try {
            object = new JSONObject();
            object.put("screen", screen);
            // Fixed to the text the manager uses for its DISPLAY category, so screen views group
            // with display events.
            object.put("category", "Display");
         } catch(Exception e) {
            object = null;
         }

         /** Track event */
         mixpanel.track("Screen view", object);
      }
   }

   /** Set referrer to analytics provider **/
   @Override
   public void setReferrer(String link){
      // A null link skips registration but still clears the stored referrer below, so the next
      // non-null link always counts as a change.
      if (link != null) {
         // Repeating the same link sends nothing.
         if (!link.equals(referrer) && mixpanel != null) {

            JSONObject object = null;

            /** Create utm referrer properties */
            try {
               String safeReferrer = null;
               try {
                  // Encoding turns the cleaned link into one query-safe value, e.g. "site.org/a b"
                  // becomes "site.org%2Fa+b".
                  safeReferrer = PSCUrlUtil.getCleanUrlStringWithoutScheme(link);
                  safeReferrer = URLEncoder.encode(safeReferrer, "UTF-8");
               }
               catch(UnsupportedEncodingException e) {
                  // The fallback uses a reduced form of the raw link instead of the encoded one.
                  safeReferrer = PSCUrlUtil.getReduceUrlString(link);
               }

               object = new JSONObject();
               object.put("utm_source", safeReferrer);
               object.put("utm_medium", "referral");
            } catch(JSONException e) {
               object = null;
            }

            /** Register referrer properties if exists */
            if (object != null) {
               // Super properties are attached to every later track call from this instance.
               mixpanel.registerSuperProperties(object);
            }
         }

      }

      /** Set provider referrer */
      this.referrer = link;

   }

}
