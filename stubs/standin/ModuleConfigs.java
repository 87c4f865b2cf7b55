// Stand-in for the school system's module settings (1campus.mobile.v2.guest _.GetModuleConfig), read from each school's ModuleConfigs in seed.xml.
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ModuleConfigs {
    private ModuleConfigs() {
    }

    static void register(Dsa dsa) {
        dsa.add(Mobile.G2, "_.GetModuleConfig", ModuleConfigs::get);
    }

    /** Request Key (a module key); Response: Key and Config, a copy of the school's settings of that module (empty when it has none). */
    private static Element get(Call c) throws DsaFault {
        String key = c.required("Key");
        Element r = c.response();
        c.add(r, "Key", key);
        Element config = c.add(r, "Config", null);
        Element mine = Data.find(c.school(), "ModuleConfigs/ModuleConfig", "Key", key);
        for (Node n = mine == null ? null : mine.getFirstChild(); n != null; n = n.getNextSibling())
            config.appendChild(c.out().importNode(n, true));
        return r;
    }
}
