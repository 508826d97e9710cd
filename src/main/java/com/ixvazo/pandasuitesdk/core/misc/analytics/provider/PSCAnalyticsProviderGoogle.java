package com.ixvazo.pandasuitesdk.core.misc.analytics.provider;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.utils.PSCUrlUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Google Analytics backend; a null tracker turns every logging call into a no-op.
 */
public class PSCAnalyticsProviderGoogle implements IPSCAnalyticsProvider {
   /** private google analytics **/
   private GoogleAnalytics analytics = null;

   /** private tracker for analytics memmory session **/
   private Tracker tracker = null;

   /** private possible links referrer **/
   private String referrer = null;
   /**
    * Set when the referrer changes, so that the next screen view carries campaign parameters once.
    */
   private Boolean referrerPending = false;


   /** PSCAnalyticsProviderGoogle basic constructor method **/
   private PSCAnalyticsProviderGoogle(Context context, HashMap object){

      if (object != null) {
         String code = (String) object.get("code");

         if (code != null) {
            // Without a code the tracker stays null; newInstance already refuses that case.
            this.analytics = GoogleAnalytics.getInstance(context);
            this.tracker = analytics.newTracker(code);
         }

      }
      
   }

   /** Create a PSCAnalyticsProviderGoogle object **/
   public static IPSCAnalyticsProvider newInstance(Context context, HashMap object){
      IPSCAnalyticsProvider provider = null;

      /** Verify parameters */
      if (object != null && (String) object.get("code") != null){
         provider = new PSCAnalyticsProviderGoogle(context, object);
      }

      return provider;
   }


   /** clear IPSCAnalyticsProvider session **/
   @Override
   public void clear(){

      /** Dispatch local metrics */
      if (analytics != null){

         // Hits queued locally are sent before the references are dropped.
         analytics.dispatchLocalHits();
      }

      /** Reset referrer and objects */
      this.referrer = null;
      this.analytics = null;
      // After clear, every logging call is ignored until a new provider is created.
      this.tracker = null;
   }

   /** log an event **/
   @Override
   public void logEvent(String action, String category, String label) {

      /** Send event to tracker */
      if (tracker != null){

         /** Send tracking event */
         if (label != null){
            // The label is set only when it is present.
            tracker.send(new HitBuilders.EventBuilder()
               .setCategory(category)
               .setAction(action)
               .setLabel(label)
               .build());
         } else {

            /** Send tracking event */
            tracker.send(new HitBuilders.EventBuilder()
               .setCategory(category)
               .setAction(action)
               .build());
         }

      }
   }

   /** log a screen view **/
   @Override
   public void logView(String screen) {

      /** Verify if has tracker and valid screen name */
      if (tracker != null && screen != null) {

         /** Register new view screen name */
         tracker.setScreenName(screen);

         /** Set tracking builder */
         HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

         /** Check for referrer content */
         if (referrerPending){
            String safeReferrer = null;
            if (referrer != null) {
               try {
                  safeReferrer = PSCUrlUtil.getCleanUrlStringWithoutScheme(referrer);
                  // The cleaned referrer is URL-encoded so it can sit inside the utm_source query
                  // parameter.
                  safeReferrer = URLEncoder.encode(safeReferrer, "UTF-8");
               }
               catch(UnsupportedEncodingException e) {
                  safeReferrer = PSCUrlUtil.getReduceUrlString(referrer);
               }

               /** Set url referral source and medium */
               String url = String.format("%s?utm_source=%s&utm_medium=referral", referrer, safeReferrer);
               builder.setCampaignParamsFromUrl(url);

               /** Update Pending referrer */
               referrerPending = false;
            }
         }

         /** Send tracking view */
         tracker.send(builder.build());
      }
   }

   /** Set referrer to analytics provider **/
   @Override
   public void setReferrer(String link){
      if (link != null) {
         if (!link.equals(referrer)) {

            /** Mark referrer as pending */
            referrerPending = true;

            /** invoke screen view with the current screen name, with the new referrer */
            this.referrer = link;
            logView(tracker != null ? tracker.get("&cd") : null);

         }
      }

      /** Set provider referrer */
      this.referrer = link;
   }

}
