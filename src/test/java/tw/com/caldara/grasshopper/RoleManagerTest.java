/*
 * Checks that RoleManager keeps its users and current choice in preferences. Four UserInfo
 * subclasses built from inline XML are saved through the shared instance, then read back by a new
 * RoleManager on the same context. The reads confirm that each entry returns as its own subclass,
 * with its role fields, school, modules and raw element, and that clearAll empties the list but
 * keeps the current user.
 */
package tw.com.caldara.grasshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;

import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.grasshopper.modoles.AppInfo;
import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.DominatorInfo;
import tw.com.caldara.grasshopper.modoles.StudentInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;

@RunWith(RobolectricTestRunner.class)
public class RoleManagerTest {

    /**
     * Wraps the role-specific children with the same School banner and a single Module, so every
     * user carries both.
     */
    private static Element user(String inner) {
        return XmlHelper.parseXml("<User>" + inner + "<School><BannerUrl>https://b.example/x.png</BannerUrl></School>"
                + "<Modules><Module>com.ixdadex.teacher.rollcall</Module></Modules></User>");
    }

    @Test
    public void rolesComeBackAsTheirSubclassesFromPrefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppInfo app = new AppInfo();
        // The AppInfo is built from a School element; its SchoolName is checked after the reload.
        app.setElement(XmlHelper.parseXml("<School><DSNS>s.example</DSNS><SchoolName>甲校</SchoolName></School>"));
        TeacherInfo teacher = new TeacherInfo(app, user("<Name>陳老師</Name><IsDominator>true</IsDominator>"));
        List<UserInfo> users = Arrays.asList(
                new ChildInfo(app, user("<Name>小明</Name><ClassName>301</ClassName><SeatNo>12</SeatNo>")),
                teacher,
                new StudentInfo(app, user("<Name>小華</Name><ClassName>101</ClassName>")),
                new DominatorInfo(app, user("<Name>校長</Name>")));

        RoleManager rm = RoleManager.getsInstance(ctx);
        // The list order is kept: the casts on back.get(0) through back.get(3) depend on it.
        rm.setUsers(users);
        rm.setCurrentUser(teacher);

        // A second RoleManager on the same context; the reads below check what it gets from rm's
        // saves.
        RoleManager fresh = new RoleManager(ctx);   // as in a new process
        List<UserInfo> back = fresh.getUsers();
        assertEquals("301", ((ChildInfo) back.get(0)).getClassName());
        assertEquals("12", ((ChildInfo) back.get(0)).getSeatNo());
        assertTrue(((TeacherInfo) back.get(1)).getDominator());
        assertEquals("101", ((StudentInfo) back.get(2)).getClassName());
        // DominatorInfo reports the role 決策人員 even though its XML has no Role element.
        assertEquals("決策人員", ((DominatorInfo) back.get(3)).getRole());
        assertEquals("甲校", back.get(0).getApp().getSchoolName());
        assertEquals("https://b.example/x.png", back.get(1).getSchool().get("BannerUrl"));
        // Index 2 is the student; the module came from the shared user() wrapper.
        assertEquals(Arrays.asList("com.ixdadex.teacher.rollcall"), back.get(2).getModules());
        assertEquals("小華", XmlHelper.selectElement(back.get(2).getElement(), "Name").getTextContent());

        UserInfo current = fresh.getCurrentUser();
        assertTrue(current instanceof TeacherInfo);
        assertEquals("陳老師", current.getName());

        // A reload clears the list but keeps the choice; nothing cleared comes back from prefs.
        rm.clearAll();
        // A new instance after clearAll finds an empty list, yet the current user is still the
        // teacher.
        assertTrue(new RoleManager(ctx).getUsers().isEmpty());
        assertEquals("陳老師", new RoleManager(ctx).getCurrentUser().getName());
    }
}
