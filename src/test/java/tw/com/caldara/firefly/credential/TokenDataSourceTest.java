/*
 * Exercises TokenDataSource on the Robolectric application context, with a fresh store opened
 * before each test and closed after it. The test stores two accounts, then checks which one is
 * current as the store switches between them and signs one out.
 */
package tw.com.caldara.firefly.credential;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy multi-account token store. */
@RunWith(RobolectricTestRunner.class)
public class TokenDataSourceTest {
    /**
     * Opened in open() and closed in close(), so it is used only while open.
     */
    private TokenDataSource store;

    @Before
    public void open() {
        store = new TokenDataSource(RuntimeEnvironment.getApplication());
        store.open();
    }

    @After
    public void close() {
        store.close();
    }

    @Test
    public void keepsAccountsAndSwitchesBetweenThem() {
        store.put("Parent@Mail.example", "uuid-1", "{\"mail\":\"parent@mail.example\"}", "{\"access_token\":\"a\"}", "User.Mail");
        store.put("teacher@mail.example", "uuid-2", "{\"mail\":\"teacher@mail.example\"}", "{\"access_token\":\"b\"}", "User.Mail");
        // The account put last becomes the current one.
        assertEquals("teacher@mail.example", store.getCurrentToken().getLoginName());

        // switchUser finds the account even though the name asked for differs in case from the
        // name passed to put.
        assertEquals("parent@mail.example", store.switchUser("PARENT@mail.example").getLoginName());
        assertEquals("parent@mail.example", store.getCurrentToken().getLoginName());

        // signing the current one out makes the remaining account current
        assertEquals("teacher@mail.example", store.logoutCurrent().getLoginName());
        assertEquals("teacher@mail.example", store.getCurrentToken().getLoginName());
        // One account is left: logoutCurrent removed the parent account from the list as well as
        // from being current.
        assertEquals(1, store.listAllAccount().size());
    }
}
