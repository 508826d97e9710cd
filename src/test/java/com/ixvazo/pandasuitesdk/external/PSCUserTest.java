/*
 * Tests sign-in, refreshing and sign-out of a user against the test server. It holds Result, a
 * callback that records the outcome, and signIn, which other test classes reuse to get a signed-in
 * user.
 */
package com.ixvazo.pandasuitesdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixvazo.pandasuitesdk.core.users.PSCUserInternal;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;
import com.ixvazo.pandasuitesdk.test.PSCTestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PSCUserTest {

    /** What a user callback received. */
    static class Result extends IPSCUser.PSCUserCallback {
        /**
         * Set only on success.
         */
        IPSCUser user;
        /**
         * Set only on failure.
         */
        PSCException error;
        /**
         * Set by both onComplete and onError; await polls it.
         */
        boolean done;

        @Override
        public void onComplete(IPSCUser user) {
            this.user = user;
            done = true;
        }

        @Override
        public void onError(PSCException exception) {
            error = exception;
            done = true;
        }

        /**
         * Uses waitFor's 60-second default and throws AssertionError if neither callback runs.
         */
        Result await() {
            PSCTestHost.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }
    }

    /**
     * Returns null if sign-in fails, since onError leaves user unset while await still returns.
     */
    static IPSCUser signIn(String email, String password) {
        Result result = new Result();
        PSCUserInternal.signIn(email, password, result);
        return result.await().user;
    }

    @Before
    public void setUp() {
        PSCTestServer.get();
        PSCTestHost.start();
    }

    @Test
    public void signInRefreshAndSignOut() {
        Result wrong = new Result();
        PSCUserInternal.signIn("free@example.com", "nope", wrong);
        assertEquals(PSCException.PSCExceptionType.InvalidUserOrBadPassword, wrong.await().error.getType());
        // A failed sign-in leaves no current user.
        assertNull(PSCUserInternal.getCurrentUser());

        Result empty = new Result();
        PSCUserInternal.signIn("", "free-pass", empty);
        // An empty email is reported as Unknown, not as InvalidUserOrBadPassword.
        assertEquals(PSCException.PSCExceptionType.Unknown, empty.await().error.getType());

        IPSCUser user = signIn("free@example.com", "free-pass");
        assertEquals("user-free", user.getId());
        assertEquals("free@example.com", PSCUserInternal.getCurrentUser().getEmail());
        assertEquals(IPSCUser.PSCUserPlanType.Free, user.getPlanType());

        Result refreshed = new Result();
        user.refreshUserData(refreshed);
        assertEquals("user-free", refreshed.await().user.getId());

        Result signedOut = new Result();
        user.signOut(signedOut);
        assertNull(signedOut.await().error);
        // Signing out clears the current user.
        assertNull(PSCUserInternal.getCurrentUser());
    }
}
