// Stand-in for the school directory and the name service (DSNS): config.public school lists and dsns.GetDoorwayURL.
package standin;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** The name service knows every school and directory of seed.xml; each one's doorway is on the gateway host. */
final class Directory {
    /** Host of the DSNS application (https://dsns.edu-portal.example/dsns/dsns/GetDoorwayURL?content=...). */
    static final String DSNS_URL_HOST = "dsns.edu-portal.example";
    private static final String GATEWAY = "https://dsa.example/dsa/";

    private Directory() {
    }

    static void register(Dsa dsa) {
        dsa.publicContract("config.public");
        dsa.publicContract(Dsa.DSNS);
        dsa.add("config.public", "GetSchoolList", Directory::getSchoolList);
        dsa.add("config.public", "Get1CampusSchoolList", c -> schools(c, c.data.schools()));
        dsa.add(Dsa.DSNS, "GetDoorwayURL", c -> {
            String url = doorway(c.data, c.required("Name"));
            if (url == null) throw DsaFault.service("DSNS name not found: " + c.text("Name"));
            Element r = c.response();
            c.add(r, "DoorwayURL", url);
            return r;
        });
    }

    /** The doorway of a known application name (no trailing slash), or null. */
    static String doorway(Data data, String name) {
        Element school = data.school(name);
        Element dir = Data.find(data.root(), "Directories/Directory", "DSNS", name);
        Element e = school != null ? school : dir;
        return e == null ? null : GATEWAY + Data.a(e, "DSNS");
    }

    /**
     * Request (all optional): Match (part of the DSNS, school name or title, any case), Dsns
     * (any number: exactly these; blank ones ignored), Pagination/PageSize + StartPage (from 1).
     */
    private static Element getSchoolList(Call c) {
        String match = c.text("Match").toLowerCase();
        List<String> names = new ArrayList<>();
        for (Element d : c.all("Dsns")) if (!d.getTextContent().trim().isEmpty()) names.add(d.getTextContent().trim().toLowerCase());
        List<Element> found = new ArrayList<>();
        for (Element s : c.data.schools()) {
            String dsns = Data.a(s, "DSNS").toLowerCase();
            if (!c.all("Dsns").isEmpty() && !names.contains(dsns)) continue;
            if (!match.isEmpty() && !dsns.contains(match) && !Data.a(s, "SchoolName").toLowerCase().contains(match)
                    && !Data.a(s, "Title").toLowerCase().contains(match)) continue;
            found.add(s);
        }
        int size = number(c.text("PageSize"), found.size()), page = number(c.text("StartPage"), 1);
        int from = Math.min(found.size(), Math.max(0, (page - 1) * size));
        return schools(c, found.subList(from, Math.min(found.size(), from + Math.max(size, 0))));
    }

    /** <Response><School><DSNS/><SchoolName/><Title/><CoreSystem/><County/><Type/></School>...</Response> */
    private static Element schools(Call c, List<Element> list) {
        Element r = c.response();
        for (Element s : list)
            c.fields(c.add(r, "School", null), s, "DSNS", "SchoolName", "Title", "CoreSystem", "County", "Type");
        return r;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
