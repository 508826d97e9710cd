/*
 * Forwards analytics events and screen views to the shared PSCAnalyticsManager instance, silently
 * ignoring calls that lack a name or an event category.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.misc.analytics.PSCAnalyticsManager;

public class PSCAnalyticsListenerView extends PSCPObjectView {
    /** CONSTRUCTOR */
    public PSCAnalyticsListenerView(Context context) {
        super(context);
    }

    /** METHODS */
    public void logEvent(String name, String categoryName, String value) {
        if (name != null && categoryName != null) {
            // The category name is turned into a category value by PSCAnalyticsManager; value is
            // passed on even when null.
            final PSCAnalyticsManager.PSCAnalyticsCategory category = PSCAnalyticsManager.getCategoryForName(categoryName);
            PSCAnalyticsManager.getInstance().logEvent(name, category, value);
        }
    }

    public void logView(String name) {
        if (name != null) {
            PSCAnalyticsManager.getInstance().logView(name);
        }
    }
}
