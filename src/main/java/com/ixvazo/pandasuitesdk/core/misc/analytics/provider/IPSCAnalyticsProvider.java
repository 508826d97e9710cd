/*
 * Contract for analytics backends: log events and screen views, set a referrer, and clear the
 * session.
 */
package com.ixvazo.pandasuitesdk.core.misc.analytics.provider;

public interface IPSCAnalyticsProvider {
   public void clear();
   public void logEvent(String action, String category, String label);
   public void logView(String screen);
   public void setReferrer(String referrer);
}
