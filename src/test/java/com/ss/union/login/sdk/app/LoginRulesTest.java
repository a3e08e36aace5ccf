/*
 * Checks two pieces of login logic that need no server: ID number validation across both lengths
 * and several malformed forms, and how UserInfo reads a sign-in reply in which some fields are
 * missing.
 */
package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ss.union.login.sdk.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Test
    public void idNumbersPassOnlyWithTheirCheckCodeAPlaceAndADate() {
        // The 18-character form ending in X passes in either letter case, as does the 15-digit
        // form with a two-digit year.
        assertTrue(IdCardValidator.isValidIdNumber("11010519491231002X"));
        assertTrue(IdCardValidator.isValidIdNumber("11010519491231002x"));
        assertTrue(IdCardValidator.isValidIdNumber("110105491231002"));
        // The rejected numbers differ from accepted ones in the final check character, the leading
        // two digits (99), the month (13) or the length (16 digits).
        assertFalse(IdCardValidator.isValidIdNumber("110105194912310021"));
        assertFalse(IdCardValidator.isValidIdNumber("990105194912310023"));
        assertFalse(IdCardValidator.isValidIdNumber("110105194913310021"));
        assertFalse(IdCardValidator.isValidIdNumber("1101051949123100"));
    }

    @Test
    public void userInfoReadsTheSignInReplyWithEmptyStringsForWhatIsMissing() throws Exception {
        long before = System.currentTimeMillis();
        // Only user_id, user_type and expires_in are present; expires_in counts seconds and
        // becomes an absolute time, so 60 gives at least before plus 60000 ms, while the missing
        // strings come back empty.
        UserInfo info = UserInfo.fromJson(new JSONObject("{\"user_id\":7,\"user_type\":14,\"expires_in\":60}"));
        assertEquals(7, info.userId);
        assertEquals(14, info.uidType);
        assertEquals("", info.accessToken);
        assertEquals("", info.openId);
        assertEquals("", info.loginId);
        assertTrue(info.expiredIn >= before + 60000);
    }
}
