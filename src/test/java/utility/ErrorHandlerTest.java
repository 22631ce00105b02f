/*
 * Checks that ErrorHandler.trimMessage, given a reply body and the key "error", returns the inner
 * message only for the nested error shape whose status is false. It returns null for status true,
 * for a flat object without the key, and for a body that is not JSON.
 */
package utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    @Test
    public void takesTheMessageOnlyFromAFailedReplyOfTheErrorShape() {
        assertEquals("Wrong passcode",
                ErrorHandler.trimMessage("{\"error\":{\"message\":{\"status\":false,\"message\":\"Wrong passcode\"}}}", "error"));
        assertNull(ErrorHandler.trimMessage("{\"error\":{\"message\":{\"status\":true,\"message\":\"Fine\"}}}", "error"));
        assertNull(ErrorHandler.trimMessage("{\"status\":false,\"message\":\"Flat\"}", "error"));
        assertNull(ErrorHandler.trimMessage("<html>Bad gateway</html>", "error"));
    }
}
