/*
 * Checks XML-reading model classes on inline documents, with no network. AppInfo.parseData picks
 * one school out of a list reply. A User element is built up with XmlUtil and read through
 * TeacherInfo. DSApplicant and DSScope are run on sparse or blank input.
 */
package tw.com.caldara.firefly.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.util.Arrays;

import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.util.dsutil.DSApplicant;
import tw.com.caldara.firefly.util.dsutil.DSScope;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {

    @Test
    public void schoolListReplyFillsAppInfoByPath() {
        AppInfo app = new AppInfo("b.example");
        // The matching School has DSNS "B.Example" while the app was made for "b.example", and a
        // third School with the exact DSNS lies outside Response. The expected name "B 國中"
        // therefore shows that matching ignores case and follows the Response/School path.
        app.parseData("<Envelope><Response>"
                + "<School><DSNS>a.example</DSNS><SchoolName>A</SchoolName></School>"
                + "<School><DSNS>B.Example</DSNS><SchoolName>B 國中</SchoolName><Title>t</Title></School>"
                + "</Response><School><DSNS>b.example</DSNS><SchoolName>not on the path</SchoolName></School></Envelope>");
        assertEquals("B 國中", app.getFullName());
        assertEquals("t", app.getTitle());
        assertEquals("", app.getCoreSystem());   // missing child reads as ""
    }

    @Test
    public void userElementKeepsSchoolModulesAndRoundTrips() {
        Element user = XmlHelper.parseXml("<User><Role>teacher</Role><ID>5</ID><Name>陳老師</Name>"
                + "<IsDominator>true</IsDominator></User>");
        // LoadMyInfoTask attaches School and Modules taken from the reply; here from other documents.
        XmlUtil.appendElement(user, XmlHelper.parseXml("<School><SchoolName>S</SchoolName><Empty/></School>"));
        Element modules = XmlUtil.createElement("Modules");
        // addElement adds a child named Module holding the given text, once per call.
        XmlUtil.addElement(modules, "Module", "K1");
        XmlUtil.addElement(modules, "Module", "https://web.example/m");
        XmlUtil.appendElement(user, modules);

        TeacherInfo t = new TeacherInfo(new tw.com.caldara.grasshopper.modoles.AppInfo(), user);
        assertTrue(t.getDominator());
        assertEquals("陳老師", t.getName());
        // Modules come back in the order they were added.
        assertEquals(Arrays.asList("K1", "https://web.example/m"), t.getModules());
        assertEquals("S", t.getSchool().get("SchoolName"));
        // The element TeacherInfo keeps still holds both Module children.
        assertEquals(2, XmlHelper.selectElements(t.getElement(), "Modules/Module").size());
    }

    @Test
    public void applicantAndScopeReadMissingAndBlankInput() {
        DSApplicant a = DSApplicant.load(XmlHelper.parseXml("<Applicant><Namespace>ns</Namespace></Applicant>"));
        // isEmpty is true even though the Namespace is filled in.
        assertTrue(a.isEmpty());
        assertEquals("ns", a.getNamespace());
        assertEquals("", a.getDisplayName());
        // Input made only of whitespace parses to an empty scope.
        assertTrue(DSScope.parse(" \t ").isEmpty());
        // An entry without a colon gets "*" as its second part, so "b" becomes "b:*".
        assertEquals("[a:x, b:*]", DSScope.parse("a:x,b").toString());
    }
}
