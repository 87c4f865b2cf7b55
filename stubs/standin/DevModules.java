// Stand-in for the developer site's module list (https://developer.campusapp.example/service/module/getModules/account/{mail}): web modules in development.
package standin;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET /service/module/getModules/account/{mail} -> JSON array of the seed's DevModules/DevModule
 * of that developer account: {title, open_url, icon_url, role, open_external, top_bar, browser_bar}
 * (the element's attributes but Account; "true"/"false" as booleans). An unknown mail gets [].
 */
final class DevModules implements StandIn.Site {
    static final String HOST = "developer.campusapp.example";
    private static final String PATH = "/service/module/getModules/account/";
    private final StandIn server;

    DevModules(StandIn server) {
        this.server = server;
    }

    @Override
    public void handle(Http h) throws IOException {
        if (!h.path.startsWith(PATH)) {
            h.send(404, "text/plain", "not found: " + h.path);
            return;
        }
        String mail = Http.unescape(h.path.substring(PATH.length()));
        List<Object> list = new ArrayList<>();
        for (Element m : Data.where(server.data().root(), "DevModules/DevModule", "Account", mail)) {
            Map<String, Object> module = Http.map();
            NamedNodeMap attrs = m.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                String v = a.getNodeValue();
                if (!a.getNodeName().equals("Account"))
                    module.put(a.getNodeName(), v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v);
            }
            list.add(module);
        }
        h.json(200, list);
    }
}
