package com.ixvazo.pandasuitesdk.core.misc.analytics;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.channels.PSCChannelModel;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelsManager;
import com.ixvazo.pandasuitesdk.core.misc.analytics.provider.IPSCAnalyticsProvider;
import com.ixvazo.pandasuitesdk.core.misc.analytics.provider.PSCAnalyticsProviderGoogle;
import com.ixvazo.pandasuitesdk.core.misc.analytics.provider.PSCAnalyticsProviderMixPanel;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCUrlUtil;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Singleton that keeps one provider per configured tracking code and fans every event and view out
 * to all of them.
 */
public class PSCAnalyticsManager {
   /** private static PSCAnalyticsManager instance **/
   private static PSCAnalyticsManager instance = null;


   /** Analytic service provider type **/
   private enum ProviderType {
      GOOGLE,        // Google
      MIXPANEL,      // Mixpanel
      UNKNOWN        // unknown
   }

   /** PSCAnalyticsCategory **/
   public enum PSCAnalyticsCategory {
      APPLICATION,         // application
      DISPLAY,             // display
      USER_INTERACTION,    // user interaction
      ACTION,              // action
      UNKNOWN              // unknown
   }

   /** PSCAnalyticsProvider list **/
   private HashMap<String, IPSCAnalyticsProvider> providers = new HashMap<>();


   /** PSCAnalyticsManager basic constructor method **/
   private PSCAnalyticsManager(){
   }


   /** ProviderType to corresponding identifier **/
   public static String getNameForType(ProviderType type){
      // Returns null for UNKNOWN or a null type; these strings must match the keys that
      // providerTypeForName accepts.
      String name = null;

      /** Define identifier by corresponding */
      if (type != null) {
         if (type == ProviderType.GOOGLE) {
            name = "PSCAnalyticsGoogle";

         } else if (type == ProviderType.MIXPANEL) {
            name = "PSCAnalyticsMixPanel";

         }
      }

      return name;
   }

   /** PSCAnalyticsCategory to corresponding name text **/
   private static String nameForCategory(PSCAnalyticsCategory category){
      // A null or UNKNOWN category is sent to providers as "Unknown".
      String name = "Unknown";

      /** Define name by corresponding */
      if (category != null) {
         if (category == PSCAnalyticsCategory.DISPLAY) {
            name = "Display";

         } else if (category == PSCAnalyticsCategory.ACTION) {
            name = "Action";

         } else if (category == PSCAnalyticsCategory.USER_INTERACTION) {
            name = "User Interaction";

         } else if (category == PSCAnalyticsCategory.APPLICATION) {
            name = "Application";

         }
      }

      return name;
   }

   /** Name text to corresponding PSCAnalyticsCategory object **/
   public static PSCAnalyticsCategory getCategoryForName(String name){
      // Any unrecognized or null name maps to UNKNOWN; matching is exact and case sensitive.
      PSCAnalyticsCategory category = PSCAnalyticsCategory.UNKNOWN;

      /** Define category by corresponding */
      if (name != null) {
         switch(name) {
            case "Display":
               category = PSCAnalyticsCategory.DISPLAY;
               break;

            case "Action":
               category = PSCAnalyticsCategory.ACTION;
               break;

            case "User Interaction":
               category = PSCAnalyticsCategory.USER_INTERACTION;
               break;

            case "Application":
               category = PSCAnalyticsCategory.APPLICATION;
               break;

         }

      }

      return category;
   }

   /** Name text to corresponding ProviderType **/
   private static ProviderType providerTypeForName(String name){
      // Configuration keys other than the two exact provider names give UNKNOWN, and every loop
      // below skips them.
      ProviderType type = ProviderType.UNKNOWN;

      /** Define type by corresponding */
      if (name != null) {
         if (name.equals("PSCAnalyticsGoogle"))     {
            type = ProviderType.GOOGLE;

         } else if (name.equals("PSCAnalyticsMixPanel")) {
            type = ProviderType.MIXPANEL;

         }
      }

      return type;
   }

   /** Create new provider object **/
   private IPSCAnalyticsProvider createProvider(ProviderType type, LinkedHashMap object){
      // Returns null when there is no global context, no configuration object, or no matching
      // type, so callers must check the result.
      IPSCAnalyticsProvider provider = null;

      /** Verify parameters */
      Context context = PSCActivityUtil.getGlobalContext();

      if (object != null) {
         if (context != null) {

            /** Verify provider type and create provider by corresponding */
            if (type == ProviderType.GOOGLE) {
               provider = PSCAnalyticsProviderGoogle.newInstance(context, object);
            } else if (type == ProviderType.MIXPANEL) {
               provider = PSCAnalyticsProviderMixPanel.newInstance(context, object);
            }

         }
      }

      return provider;
   }

   /** count entries **/
   private int countEntries(IPSCChannel channel){
      // This counts the same entries that initForChannel registers: known provider key, non-null
      // object and non-null "code" string.
      int count = 0;

      /*** Count configured entries with a tracking code */
      if (channel != null){

         /** Get model corresponding */
         PSCChannelModel model = PSCChannelsManager.getInstance().getModel(channel);

         /** Verify model */
         if (model != null) {

            /** Get analytics configuration from model */
            LinkedHashMap objAnalytics = model.getAnalytics();

            /** Verify providers list */
            if (objAnalytics != null){
               Set keys = objAnalytics.keySet();

               /** List configured providers */
               for (Iterator i = keys.iterator(); i.hasNext();) {
                  String key = (String) i.next();

                  /** Get provider type  */
                  ProviderType providerType = providerTypeForName(key);
                  if (providerType != ProviderType.UNKNOWN) {

                     /** List configured providers */
                     ArrayList analyticsArray = (ArrayList) objAnalytics.get(key);
                     if (analyticsArray != null) {

                        /** List configured providers */
                        for (int j = 0; j < analyticsArray.size(); j++) {
                           // Each element is cast to LinkedHashMap, so a configuration entry of
                           // another type throws ClassCastException.
                           LinkedHashMap providerObject = (LinkedHashMap) analyticsArray.get(j);

                           /** Get possible tracking code */
                           if (providerObject != null) {
                              String code = (String) providerObject.get("code");
                              if (code != null) {
                                 count ++;
                              }

                           }

                        }

                     }

                  }

               }

            }
         }

      }

      return count;
   }


   /** Get singleton */
   public static synchronized PSCAnalyticsManager getInstance(){
      // Creation happens inside the synchronized getter, so concurrent first calls still yield a
      // single instance.
      if(instance == null) {
         instance = new PSCAnalyticsManager();
      }
      return instance;
   }


   /** Check if the channel analytics configuration differs from the registered providers */
   public Boolean hasChangedForChannel(IPSCChannel channel){
      // Returns false when the channel, its model or its analytics map is null, so a missing
      // configuration never counts as a change.
      boolean change = false;

      /*** Verify possibly occured changed analytics */
      if (channel != null){

         /** Get model corresponding */
         PSCChannelModel model = PSCChannelsManager.getInstance().getModel(channel);

         /** Verify model and possibly occured changes */
         if (model != null) {

            /** Get analytics configuration from model */
            LinkedHashMap objAnalytics = model.getAnalytics();
            if (objAnalytics != null) {
               Set keys = objAnalytics.keySet();

               /** Check and count possibly entries */
               int count = countEntries(channel);
               // A differing count is a change on its own; with equal counts, a change is reported
               // only when some configured id is not registered.
               if(count != providers.size()){
                  change = true;
               } else {

                  /** List possibly new providers */
                  for (Iterator i = keys.iterator(); i.hasNext();) {
                     String key = (String) i.next();

                     /** Get provider type  */
                     ProviderType providerType = providerTypeForName(key);
                     if (providerType != ProviderType.UNKNOWN) {

                        /** List possibly new providers */
                        ArrayList analyticsArray = (ArrayList) objAnalytics.get(key);
                        if (analyticsArray != null) {

                           /** List possibly new providers */
                           for (int j = 0; j < analyticsArray.size() && !change; j++) {
                              LinkedHashMap providerObject = (LinkedHashMap) analyticsArray.get(j);

                              /** Get possible tracking code */
                              if (providerObject != null) {
                                 String code = (String) providerObject.get("code");
                                 if (code != null) {

                                    /** Define provider id */
                                    String uniqueid = String.format(Locale.ENGLISH, "%s_%s_%s", model.getId(), key, code);

                                    /** Verify change occurance */
                                    if(!providers.containsKey(uniqueid)){
                                       change = true;
                                    }
                                 }
                              }

                           }

                        }

                     }

                  }

               }
            }
         }

      }

      // Provider ids registered for other channels also count toward providers.size(), which can
      // report a change even though this channel's set is unchanged.
      return change;                 // possibly occured changes
   }

   /** Initialize analytics providers configured for the channel */
   public void initForChannel(IPSCChannel channel) {

      /*** Process configured analytics identifiers */
      if (channel != null){

         /** Get model corresponding */
         PSCChannelModel model = PSCChannelsManager.getInstance().getModel(channel);

         /** Verify model */
         if (model != null) {

            /** Get analytics configuration from model */
            LinkedHashMap objAnalytics = model.getAnalytics();
            if (objAnalytics != null) {
               Set keys = objAnalytics.keySet();

               /** List possibly new providers */
               for (Iterator i = keys.iterator(); i.hasNext();) {
                  // The key is cast to String, so a non-string key in the analytics map throws
                  // ClassCastException.
                  String key = (String) i.next();

                  /** Get provider type  */
                  ProviderType providerType = providerTypeForName(key);
                  if (providerType != ProviderType.UNKNOWN) {

                     /** List possibly new providers */
                     ArrayList analyticsArray = (ArrayList) objAnalytics.get(key);
                     if (analyticsArray != null) {

                        /** List possibly new providers */
                        for (int j = 0; j < analyticsArray.size(); j++) {
                           LinkedHashMap providerObject = (LinkedHashMap) analyticsArray.get(j);

                           /** Get possible tracking code */
                           if (providerObject != null) {
                              String code = (String) providerObject.get("code");
                              if (code != null) {

                                 /** Define provider id */
                                 String uniqueid = String.format(Locale.ENGLISH, "%s_%s_%s", model.getId(), key, code);

                                 /** Add new tracking provider */
                                 if(!providers.containsKey(uniqueid)){
                                    IPSCAnalyticsProvider provider = createProvider(providerType, providerObject);
                                    if (provider != null) {
                                       // A provider that could not be created is not stored, so a
                                       // later call will try to create it again.
                                       providers.put(uniqueid, provider);
                                    }
                                 }
                              }
                           }

                        }

                     }

                  }

               }

            }

         }

      }

   }

   /** Set the last stored link as referrer on every provider */
   public void initReferrerForChannel(IPSCChannel channel){

      /*** Process referrer initialization */
      if (channel != null){

         /** Get model corresponding */
         PSCChannelModel model = PSCChannelsManager.getInstance().getModel(channel);

         /** Verify model */
         if (model != null) {

            /** Get stored links */
            ArrayList<String> links = model.getLinksStored();
            if (links != null){
               if (links.size() > 0){

                  /** Define referrer url */
                  String referrer = links.get(links.size()-1);
                  // When the cleaned URL comes back null, the providers keep their previous
                  // referrer.
                  referrer = PSCUrlUtil.getCleanUrlString(referrer);
                  if (referrer != null){
                     if (providers != null) {
                        if(providers.size() > 0) {
                           for(String key: providers.keySet()){
                              IPSCAnalyticsProvider provider = providers.get(key);
                              if (provider != null) {

                                 /** set analytics referrer */
                                 provider.setReferrer(referrer);
                              }
                           }
                        }
                     }

                  }
               }
            }
         }

      }

   }


   /** Clear singleton session */
   public void clearAll(){
      if (providers != null){
         if(providers.size() > 0) {
            // Removal goes through the iterator so the map can shrink during the loop without a
            // ConcurrentModificationException.
            for(Iterator<String> i = providers.keySet().iterator(); i.hasNext();){
               String key = i.next();
               IPSCAnalyticsProvider provider = providers.get(key);
               if (provider != null) {

                  /** Clear provider session */
                  provider.clear();
               }

               /** remove provider */
               i.remove();
            }
         }
      }
   }


   /** Log event action and category message **/
   public void logEvent(String action, PSCAnalyticsCategory category, String label){

      /** Log event to tracking providers */
      if (providers != null){
         if(providers.size() > 0) {
            for(String key: providers.keySet()){
               IPSCAnalyticsProvider provider = providers.get(key);
               if (provider != null) {
                  // The category becomes its display name, such as "User Interaction", before it
                  // reaches the providers.
                  String categoryName = nameForCategory(category);

                  /** Process provider log */
                  provider.logEvent(action, categoryName, label);

               }
            }
         }
      }

   }

   /** Log view for screen **/
   public void logView(String screen){

      /** Log view to tracking providers */
      if (providers != null){
         if(providers.size() > 0) {
            for(String key: providers.keySet()){
               IPSCAnalyticsProvider provider = providers.get(key);
               if (provider != null) {

                  /** Process provider log */
                  provider.logView(screen);

               }
            }
         }
      }

   }

}
