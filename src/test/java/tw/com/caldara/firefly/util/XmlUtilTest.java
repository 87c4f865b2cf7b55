package tw.com.caldara.firefly.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;

import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.util.dsutil.DSApplicant;
import tw.com.caldara.firefly.util.dsutil.DSScope;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {

    @Test
    public void schoolListReplyFillsAppInfoByPath() {
        AppInfo app = new AppInfo("b.example");
        app.parseData("<Envelope><Response>"
                + "<School><DSNS>a.example</DSNS><SchoolName>A</SchoolName></School>"
                + "<School><DSNS>B.Example</DSNS><SchoolName>B 國中</SchoolName><Title>t</Title></School>"
                + "</Response><School><DSNS>b.example</DSNS><SchoolName>not on the path</SchoolName></School></Envelope>");
        assertEquals("B 國中", app.getFullName());
        assertEquals("t", app.getTitle());
        assertEquals("", app.getCoreSystem());   // missing child reads as ""
    }

    @Test
    public void childrenOfGetMyChildrenBecomeStudents() {
        // LoadMyAppsTask: one StudentInfo per child element of the reply's Response.
        Element content = XmlHelper.parseXml("<Response><Student><StudentName>王小明</StudentName>"
                + "<StudentId>7</StudentId><ClassName>101</ClassName></Student>"
                + "<Student><StudentName>李四</StudentName></Student></Response>");
        List<Element> items = XmlUtil.selectElements(content);
        assertEquals(2, items.size());
        StudentInfo s = new StudentInfo("d.example", items.get(0));
        assertEquals("王小明", s.getName());
        assertEquals("", s.getSeatNo());
        assertEquals("101", XmlUtil.getElementText(s.getStudentElement(), "ClassName"));
    }

    @Test
    public void userElementKeepsSchoolModulesAndRoundTrips() {
        Element user = XmlHelper.parseXml("<User><Role>teacher</Role><ID>5</ID><Name>陳老師</Name>"
                + "<IsDominator>true</IsDominator></User>");
        // LoadMyInfoTask attaches School and Modules taken from the reply; here from other documents.
        XmlUtil.appendElement(user, XmlHelper.parseXml("<School><SchoolName>S</SchoolName><Empty/></School>"));
        Element modules = XmlUtil.createElement("Modules");
        XmlUtil.addElement(modules, "Module", "K1");
        XmlUtil.addElement(modules, "Module", "https://web.example/m");
        XmlUtil.appendElement(user, modules);

        TeacherInfo t = new TeacherInfo(new tw.com.caldara.grasshopper.modoles.AppInfo(), user);
        assertTrue(t.getDominator());
        assertEquals("陳老師", t.getName());
        assertEquals(Arrays.asList("K1", "https://web.example/m"), t.getModules());
        assertEquals("S", t.getSchool().get("SchoolName"));
        assertEquals(2, XmlHelper.selectElements(t.getElement(), "Modules/Module").size());
    }

    @Test
    public void applicantAndScopeReadMissingAndBlankInput() {
        DSApplicant a = DSApplicant.load(XmlHelper.parseXml("<Applicant><Namespace>ns</Namespace></Applicant>"));
        assertTrue(a.isEmpty());
        assertEquals("ns", a.getNamespace());
        assertEquals("", a.getDisplayName());
        assertTrue(DSScope.parse(" \t ").isEmpty());
        assertEquals("[a:x, b:*]", DSScope.parse("a:x,b").toString());
    }

    @Test
    public void badXmlGivesNullOrThrows() throws Exception {
        assertNull(XmlHelper.parseXml(""));
        assertNull(XmlHelper.parseXml("<a><b></a>"));
        try {
            XmlHelper.parseXmlWithException("not xml");
            fail();
        } catch (Exception expected) {
        }
        // PageSettingFragment stores a failed download as null and still selects from it.
        assertTrue(XmlHelper.selectElements(null, "Students/Student").isEmpty());
    }

    @Test
    public void envelopeBuiltFromSeparateElementsSerializes() {
        Element root = XmlUtil.createElement("Envelope");
        Element header = XmlUtil.createElement("Header");
        XmlUtil.addElement(header, "TargetService", "AddApplicationRef");
        XmlUtil.appendElement(root, header);
        Element body = XmlUtil.createElement("Body");
        Element request = XmlUtil.createElement("Request");
        XmlUtil.addElement(XmlUtil.addElement(request, "Application"), "AccessPoint", "a&b");
        XmlUtil.appendElement(body, request);
        XmlUtil.appendElement(root, body);
        assertEquals("<Envelope><Header><TargetService>AddApplicationRef</TargetService></Header>"
                + "<Body><Request><Application><AccessPoint>a&amp;b</AccessPoint></Application></Request></Body></Envelope>",
                XmlHelper.convertToString(root, false));
    }
}
