// Stand-in for the account service "greening" (contract user, also served as application "accounts"): passports and application references.
package standin;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

final class Greening {
    /** Host whose gateway also answers /dsa/user: the contract named with no application (application "accounts"). */
    static final String HOST = "accounts.example";

    private Greening() {
    }

    static void register(Dsa dsa) {
        // Body: <Passport><Token/><UUID/><Mail/><Expires/></Passport>, sent back as <SecurityToken Type="Passport">.
        dsa.add("user", "DS.Base.GetPassportToken", c -> {
            Element p = c.el("Passport");
            String token = c.server.auth.passport(c.uuid());
            c.add(p, "Token", token);
            c.add(p, "UUID", c.uuid());
            c.add(p, "Mail", Data.a(c.account, "Mail"));
            c.add(p, "Expires", String.valueOf(c.server.auth.passports.get(token).expires));
            return p;
        });
        // Request: Applications/Application(AccessPoint, Type) ... ; a reference already held is a duplicate-key fault.
        dsa.add("user", "AddApplicationRef", c -> {
            List<Element> apps = c.all("Application");
            if (apps.isEmpty()) throw DsaFault.bad("Request element Application is required");
            List<String> seen = new ArrayList<>();
            for (Element app : apps) {
                String ap = TeacherRecords.text(app, "AccessPoint");
                if (ap.isEmpty()) throw DsaFault.bad("Request element AccessPoint is required");
                if (!c.data.isApplication(ap)) throw DsaFault.service("Application not found: " + ap);
                if (Data.hasRef(c.account, ap) || seen.contains(ap.toLowerCase()))
                    throw DsaFault.duplicate("application_ref_pkey", "(user_uuid, access_point)=(" + c.uuid() + ", " + ap + ")");
                seen.add(ap.toLowerCase());
            }
            for (Element app : apps) c.data.addRef(c.account, TeacherRecords.text(app, "AccessPoint"), TeacherRecords.text(app, "Type"));
            return c.effect(apps.size());
        });
    }
}
