/*
 * Contract for a view that opens, closes and reports attachment.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.protocol;

public interface IPSCFullScreenView {
    boolean isAttached() ;
    void open();
    void close();
}
