/*
 * Public viewer type that takes all its behavior from the internal viewer class.
 */
package com.ixvazo.pandasuitesdk.external;

import com.ixvazo.pandasuitesdk.core.PSCViewerInternal;

public class PSCViewer extends PSCViewerInternal implements IPSCViewer {

}
