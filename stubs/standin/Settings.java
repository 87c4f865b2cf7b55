// Stand-in for the school services behind the app's settings: AddLog (the school's system log) and _.GetContactPerson (caller ID).
package standin;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.List;

final class Settings {
    /** Contact fields of a seeded Student, answered as elements of the same names. */
    private static final String[] CONTACT = {"StudentPhone", "ContactName", "ContactPhone", "CustodianName", "CustodianPhone",
            "FatherName", "FatherPhone", "MotherName", "MotherPhone"};

    private Settings() {
    }

    static void register(Dsa dsa) {
        dsa.add(new String[]{Mobile.P2, Mobile.T2, Mobile.S2}, "AddLog", Settings::addLog);
        dsa.add(Mobile.T2, "_.GetContactPerson", Settings::getContactPerson);
    }

    /**
     * Request Log (Actor, ActionType, Action, TargetCategory, TargetID, ClientInfo/ClientInfo/HostName, ActionBy,
     * Description); kept in the school's Logs section as a Log (Account, Role, those fields, Time). Response EffectRows="1".
     */
    private static Element addLog(Call c) throws DsaFault {
        if (c.all("Log").isEmpty()) throw DsaFault.bad("Request element Log is required");
        Element log = c.data.add(c.data.section(c.school(), "Logs"), "Log", "Account", c.uuid(), "Role", Dsa.roleOf(c.contract),
                "Time", String.valueOf(System.currentTimeMillis()));
        for (String f : new String[]{"Actor", "ActionType", "Action", "TargetCategory", "TargetID", "HostName", "ActionBy", "Description"})
            log.setAttribute(f, c.text(f));
        return c.effect(1);
    }

    /**
     * Body Students/Student per student of the classes the calling teacher tutors (the Teacher's Classes, comma
     * separated): ClassName, StudentName and the contact fields, phone numbers in 886... form.
     */
    private static Element getContactPerson(Call c) throws DsaFault {
        Element school = c.school();
        List<String> classes = Arrays.asList(Data.a(Data.teacher(school, c.uuid()), "Classes").split(","));
        Element students = c.add(c.body(), "Students", null);
        for (Element s : Data.children(school, "Students/Student")) {
            if (!classes.contains(Data.a(s, "ClassName"))) continue;
            Element e = c.add(students, "Student", null);
            c.add(e, "ClassName", Data.a(s, "ClassName"));
            c.add(e, "StudentName", Data.a(s, "Name"));
            c.fields(e, s, CONTACT);
        }
        return c.body();
    }
}
