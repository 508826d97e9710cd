/*
 * Public user type that takes all its behavior from the internal user class.
 */
package com.ixvazo.pandasuitesdk.external;

import com.ixvazo.pandasuitesdk.core.users.PSCUserInternal;

public class PSCUser extends PSCUserInternal implements IPSCUser {

}
