/*
 * Public publication type that takes all its behavior from the internal publication class.
 */
package com.ixvazo.pandasuitesdk.external;

import com.ixvazo.pandasuitesdk.core.publications.PSCPublicationInternal;

public class PSCPublication extends PSCPublicationInternal implements IPSCPublication{

}
