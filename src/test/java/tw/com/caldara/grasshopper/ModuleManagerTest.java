/*
 * Checks ModuleManager's mapping from role names to module keys and the registration of web
 * modules by URL. keysFor copies a role's keys into a set. Because web modules registered by other
 * tests in the same JVM also appear in these lists, the role test keeps only the built-in keys
 * starting with "com.ixdadex." before counting.
 */
package tw.com.caldara.grasshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tw.com.caldara.firefly.util.JSONUtil;
import tw.com.caldara.grasshopper.modoles.ModuleInfo;
import tw.com.caldara.grasshopper.modoles.ModuleInfoWebDev;
import tw.com.caldara.grasshopper.modoles.ModuleType;

@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {
    /**
     * The Robolectric application context, used for every ModuleManager call.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private Set<String> keysFor(String role) {
        return new HashSet<>(ModuleManager.getModuleKeysByRole(ctx, role));
    }

    @Test
    public void eachRoleGetsItsOwnModulesAndTheGuestOnes() {
        Set<String> parent = keysFor("家長");
        Set<String> teacher = keysFor("老師");
        Set<String> dominator = keysFor("決策人員");
        Set<String> student = keysFor("學生");
        for (Set<String> keys : List.of(parent, teacher, dominator, student))
            keys.removeIf(k -> !k.startsWith("com.ixdadex.")); // web modules other tests of this JVM added
        // Each count is the role's own modules plus the two guest modules, here 10 + 2 for the
        // parent role.
        assertEquals(10 + 2, parent.size());
        assertEquals(15 + 2, teacher.size());
        assertEquals(4 + 2, dominator.size());
        assertEquals(12 + 2, student.size());

        assertTrue(parent.contains("com.ixdadex.parent.readproverbs"));
        assertTrue(student.contains("com.ixdadex.student.travel_learn_english"));
        assertTrue(teacher.contains("com.ixdadex.teacher.readproverbs_review"));
        // A dominator module is listed for the dominator role but not for the teacher.
        assertFalse(teacher.contains("com.ixdadex.dominator.query"));
        assertTrue(dominator.contains("com.ixdadex.dominator.query"));
        assertTrue(student.contains("com.ixdadex.guest.website"));
        assertEquals(ModuleType.JAVA_NATIVE, ModuleManager.getModuleByKey(ctx, "com.ixdadex.teacher.device_control").getModuleType());
        // An unknown key gives null rather than an exception.
        assertNull(ModuleManager.getModuleByKey(ctx, "com.ixdadex.unknown"));
    }

    @Test
    public void developerWebModuleIsFoundByItsUrl() throws Exception {
        // As LoadDevModuleTask reads the developer host's list, and LoadMyInfoTask registers it.
        JSONArray list = JSONUtil.parseToJSONArray("[{\"title\":\"測驗\",\"open_url\":\"https://dev.example/quiz\","
                + "\"icon_url\":\"https://dev.example/i.png\",\"role\":\"Teacher\",\"open_external\":true}]");
        List<ModuleInfoWebDev> devs = new ArrayList<>();
        // The module info is built straight from one JSON object of the developer list.
        devs.add(new ModuleInfoWebDev(list.getJSONObject(0)));
        for (ModuleInfoWebDev dev : devs)
            ModuleManager.addWebModule(ctx, "", dev);
        // A URL passed with no module info does not become a module, as the null lookup below
        // shows.
        ModuleManager.addWebModule(ctx, "https://school.example/bare", null);

        ModuleInfo m = ModuleManager.getModuleByKey(ctx, "https://dev.example/quiz");
        assertEquals(ModuleType.WEB, m.getModuleType());
        assertEquals("測驗", m.getWebInfo().getTitle());
        assertTrue(m.getWebInfo().getOpenExternal());
        // The JSON role "Teacher" places the module in the 老師 list and keeps it out of the 學生
        // list.
        assertTrue(keysFor("老師").contains("https://dev.example/quiz"));
        assertFalse(keysFor("學生").contains("https://dev.example/quiz"));
        assertNull(ModuleManager.getModuleByKey(ctx, "https://school.example/bare"));
    }
}
