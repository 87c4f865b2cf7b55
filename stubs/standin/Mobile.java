// Stand-in for the school system's mobile-app contracts (1campus.mobile.* v1 and v2, auth.guest): roles, joins, app config, identity codes.
package standin;

import org.w3c.dom.Element;

import java.util.UUID;

/**
 * Services answer from the called school's data for the calling account. Joins (parent code,
 * student number + ID number, teacher code, student code) link the account.
 */
final class Mobile {
    static final String P1 = "1campus.mobile.parent", T1 = "1campus.mobile.teacher", G1 = "1campus.mobile.guest";
    static final String P2 = "1campus.mobile.v2.parent", T2 = "1campus.mobile.v2.teacher",
            S2 = "1campus.mobile.v2.student", G2 = "1campus.mobile.v2.guest";
    static final String AUTH_GUEST = "auth.guest";
    private static final String[] GUESTS = {G1, G2};

    private Mobile() {
    }

    static void register(Dsa dsa) {
        // ---- parent
        dsa.add(P1, "main.GetMyChildren", Mobile::getMyChildren);
        dsa.add(P1, "main.GetChildParents", Mobile::getChildParents);
        dsa.add(P2, "_.GetChildParents", Mobile::getChildParents);
        dsa.add(P1, "main.RemoveChild", Mobile::removeChild);
        dsa.add(P2, "RemoveChild", Mobile::removeChild);
        // ---- teacher / student
        dsa.add(T1, "main.GetMyInfo", Mobile::getMyInfo);
        dsa.add(T1, "main.RemoveSchool", Mobile::removeSchool);
        dsa.add(new String[]{T2, S2}, "RemoveSchool", Mobile::removeSchool);
        dsa.add(new String[]{P2, T2, S2}, "GetIdentityCode", Mobile::getIdentityCode);
        // ---- guest: modules, app config, visits, joins
        dsa.add(G1, "GetAppModules", Mobile::getAppModules);
        dsa.add(G2, "_.GetAppConfig", Mobile::getAppConfig);
        dsa.add(G2, "_.Visit", Mobile::visit);
        dsa.add(GUESTS, "JoinWithParentCode", Mobile::joinWithParentCode);
        dsa.add(G1, "_.ConfirmMyChild", Mobile::confirmMyChild);
        dsa.add(G2, "ConfirmMyChild", Mobile::confirmMyChild);
        dsa.add(G1, "_.JoinAsParent", Mobile::joinAsParent);
        dsa.add(G2, "JoinAsParent", Mobile::joinAsParent);
        dsa.add(AUTH_GUEST, "Join.AsTeacher", c -> join(c, "Teacher", "TeacherCode", "教師代碼錯誤"));
        dsa.add(AUTH_GUEST, "Join.AsStudent", c -> join(c, "Student", "StudentCode", "學生代碼錯誤"));
    }

    /** Response: one <Child> per linked student: StudentId, StudentName, ClassName, SeatNo, StudentPhoto, Gender, StudentNumber, Relationship. */
    private static Element getMyChildren(Call c) throws DsaFault {
        Element school = c.school(), r = c.response();
        for (Element s : Data.childrenOf(school, c.uuid())) {
            Element e = c.add(r, "Child", null);
            c.add(e, "StudentId", Data.a(s, "ID"));
            c.add(e, "StudentName", Data.a(s, "Name"));
            c.fields(e, s, "ClassName", "SeatNo");
            c.add(e, "StudentPhoto", Data.a(s, "Photo"));
            c.fields(e, s, "Gender", "StudentNumber");
            c.add(e, "Relationship", Data.a(Data.parentLink(school, c.uuid(), Data.a(s, "ID")), "Relationship"));
        }
        return r;
    }

    /**
     * Request StudentID (blank: all the caller's children). Response/StudentParent per parent of
     * those children: StudentID, ParentName (last + first name), FirstName, LastName, Account (mail), Relationship.
     */
    private static Element getChildParents(Call c) throws DsaFault {
        Element school = c.school();
        String id = c.text("StudentID");
        Element r = c.response();
        for (Element s : Data.childrenOf(school, c.uuid())) {
            if (!id.isEmpty() && !Data.a(s, "ID").equals(id)) continue;
            for (Element link : Data.where(school, "Parents/Parent", "StudentID", Data.a(s, "ID"))) {
                Element parent = c.data.account(Data.a(link, "Account"));
                Element sp = c.add(r, "StudentParent", null);
                c.add(sp, "StudentID", Data.a(s, "ID"));
                c.add(sp, "ParentName", Data.a(parent, "LastName") + Data.a(parent, "FirstName"));
                c.fields(sp, parent, "FirstName", "LastName");
                c.add(sp, "Account", Data.a(parent, "Mail"));
                c.add(sp, "Relationship", Data.a(link, "Relationship"));
            }
        }
        return r;
    }

    /** Request StudentParent/StudentID; unlinks the caller from that child. Response EffectRows="n". */
    private static Element removeChild(Call c) throws DsaFault {
        Element school = c.school();
        String id = c.required("StudentID");
        int n = 0;
        for (Element link; (link = Data.parentLink(school, c.uuid(), id)) != null; n++)
            link.getParentNode().removeChild(link);
        return c.effect(n);
    }

    /** Response/Teacher (ID, Name, Gender, IsDominator) of the caller. */
    private static Element getMyInfo(Call c) throws DsaFault {
        Element r = c.response();
        c.fields(c.add(r, "Teacher", null), Data.teacher(c.school(), c.uuid()), "ID", "Name", "Gender", "IsDominator");
        return r;
    }

    /** Ends the caller's teacher (teacher contracts) or student (student contract) role in the school. Response EffectRows="1". */
    private static Element removeSchool(Call c) throws DsaFault {
        Element school = c.school();
        Element who = c.contract.equals(S2) ? Data.student(school, c.uuid()) : Data.teacher(school, c.uuid());
        who.setAttribute("Account", "");
        return c.effect(1);
    }

    /**
     * Body: <IdentityCode>code</IdentityCode>, a new code for the caller's role (parent: for the
     * child named by RefStudentId). Each code is kept in the school's IdentityCodes section
     * (Code, Role, ID, Account) for the services that take it.
     */
    private static Element getIdentityCode(Call c) throws DsaFault {
        Element school = c.school();
        String role = Dsa.roleOf(c.contract);
        Element who;
        if (role.equals("parent")) {
            String id = c.required("RefStudentId");
            who = Data.childrenOf(school, c.uuid()).stream().filter(s -> Data.a(s, "ID").equals(id)).findFirst().orElse(null);
            if (who == null) throw DsaFault.service("Student " + id + " is not a child of this parent");
        } else {
            who = role.equals("teacher") ? Data.teacher(school, c.uuid()) : Data.student(school, c.uuid());
        }
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        c.data.add(c.data.section(school, "IdentityCodes"), "IdentityCode",
                "Code", code, "Role", role, "ID", Data.a(who, "ID"), "Account", c.uuid());
        return c.el("IdentityCode", code);
    }

    /** Response/Module per school module: Name (the key) and Definition (XML text whose Use/@function is the key). */
    private static Element getAppModules(Call c) throws DsaFault {
        Element r = c.response();
        for (Element m : Data.children(c.school(), "Modules/Module")) {
            Element e = c.add(r, "Module", null);
            String key = m.getTextContent().trim();
            c.add(e, "Name", key);
            c.add(e, "Definition", "<Definition><Use function=\"" + key.replace("\"", "&quot;") + "\"/></Definition>");
        }
        return r;
    }

    /**
     * Body: School (DSNS, SchoolName, Title, CoreSystem, County, Type, BannerUrl), Modules/Module
     * (keys), Users/User per role of the caller here: Role parent (one per child: the child's ID,
     * Name, Gender, Photo, ClassName, SeatNo, StudentNumber, Relationship), teacher (ID, Name,
     * Gender, Photo, IsDominator true/false), student (ID, Name, Gender, Photo, ClassName, SeatNo, StudentNumber).
     */
    private static Element getAppConfig(Call c) throws DsaFault {
        Element school = c.school();
        Element body = c.body();
        c.fields(c.add(body, "School", null), school, "DSNS", "SchoolName", "Title", "CoreSystem", "County", "Type", "BannerUrl");
        Element modules = c.add(body, "Modules", null);
        for (Element m : Data.children(school, "Modules/Module")) c.add(modules, "Module", m.getTextContent().trim());
        Element users = c.add(body, "Users", null);
        for (Element s : Data.childrenOf(school, c.uuid())) {
            Element u = user(c, users, "parent", s, "ClassName", "SeatNo", "StudentNumber");
            c.add(u, "Relationship", Data.a(Data.parentLink(school, c.uuid(), Data.a(s, "ID")), "Relationship"));
        }
        Element t = Data.teacher(school, c.uuid());
        if (t != null)
            c.add(user(c, users, "teacher", t), "IsDominator", String.valueOf("true".equalsIgnoreCase(Data.a(t, "IsDominator"))));
        Element s = Data.student(school, c.uuid());
        if (s != null) user(c, users, "student", s, "ClassName", "SeatNo", "StudentNumber");
        return body;
    }

    private static Element user(Call c, Element users, String role, Element who, String... more) {
        Element u = c.add(users, "User", null);
        c.add(u, "Role", role);
        c.fields(u, who, "ID", "Name", "Gender", "Photo");
        return c.fields(u, who, more);
    }

    /** Request Platform, Role, Module; kept in the school's Visits section (Account, Role, Module, Platform, Time). Response EffectRows="1". */
    private static Element visit(Call c) throws DsaFault {
        c.data.add(c.data.section(c.school(), "Visits"), "Visit", "Account", c.uuid(), "Role", c.text("Role"),
                "Module", c.text("Module"), "Platform", c.text("Platform"), "Time", String.valueOf(System.currentTimeMillis()));
        return c.effect(1);
    }

    /** Request Code, Relationship. Body: <result>success</result>, or <result>家長代碼錯誤</result> for an unknown code; an existing link is a duplicate-key fault. */
    private static Element joinWithParentCode(Call c) throws DsaFault {
        Element school = c.school();
        String code = c.text("Code");
        Element s = code.isEmpty() ? null : Data.find(school, "Students/Student", "ParentCode", code);
        if (s == null) return c.el("result", "家長代碼錯誤");
        linkParent(c, school, s);
        return c.el("result", "success");
    }

    /** Request StudentNumber, StudentIdNumber. Response: Name, Id of the matching student; none matching is a fault (查無此學生). */
    private static Element confirmMyChild(Call c) throws DsaFault {
        String number = c.required("StudentNumber"), idNumber = c.required("StudentIdNumber");
        for (Element s : Data.where(c.school(), "Students/Student", "StudentNumber", number)) {
            if (Data.a(s, "IDNumber").equalsIgnoreCase(idNumber)) {
                Element r = c.response();
                c.add(r, "Name", Data.a(s, "Name"));
                c.add(r, "Id", Data.a(s, "ID"));
                return r;
            }
        }
        throw DsaFault.service("查無此學生");
    }

    /** Request StudentId, Relationship. Response EffectRows="1"; an existing link is a duplicate-key fault. */
    private static Element joinAsParent(Call c) throws DsaFault {
        Element school = c.school();
        String id = c.required("StudentId");
        Element s = Data.find(school, "Students/Student", "ID", id);
        if (s == null) throw DsaFault.service("查無此學生");
        linkParent(c, school, s);
        return c.effect(1);
    }

    private static void linkParent(Call c, Element school, Element student) throws DsaFault {
        String id = Data.a(student, "ID");
        if (Data.parentLink(school, c.uuid(), id) != null)
            throw DsaFault.duplicate("parent_student_pkey", "(account, student_id)=(" + c.uuid() + ", " + id + ")");
        c.data.add(c.data.section(school, "Parents"), "Parent", "Account", c.uuid(), "StudentID", id,
                "Relationship", c.text("Relationship"));
    }

    /**
     * Join.AsTeacher (TeacherCode) / Join.AsStudent (StudentCode): binds the coded teacher or student
     * to the caller. Response/Teacher|Student (ID, Name). Unknown code or a code bound to another
     * account is a fault; joining again is answered as the first time.
     */
    private static Element join(Call c, String kind, String codeName, String unknown) throws DsaFault {
        Element school = c.school();
        String code = c.required(codeName);
        Element who = Data.find(school, kind + "s/" + kind, codeName, code);
        if (who == null) throw DsaFault.service(unknown);
        String bound = Data.a(who, "Account");
        if (!bound.isEmpty() && !bound.equalsIgnoreCase(c.uuid())) throw DsaFault.service("此代碼已被其他帳號使用");
        who.setAttribute("Account", c.uuid());
        Element r = c.response();
        c.fields(c.add(r, kind, null), who, "ID", "Name");
        return r;
    }
}
