// Stand-in for the school service that receives the firefly library's error reports (1campus.mobile.guest _.LogException).
package standin;

import org.w3c.dom.Element;

final class Exceptions {
    private Exceptions() {
    }

    static void register(Dsa dsa) {
        dsa.add(Mobile.G1, "_.LogException", Exceptions::logException);
    }

    /**
     * Request Exception (Account, Title, Package, Info1, Info2, Message, StackTrace); kept in the school's Exceptions
     * section as an Exception with those fields, the caller's UUID (By) and Time. Response EffectRows="1".
     */
    private static Element logException(Call c) throws DsaFault {
        if (c.all("Exception").isEmpty()) throw DsaFault.bad("Request element Exception is required");
        Element e = c.data.add(c.data.section(c.school(), "Exceptions"), "Exception", "By", c.uuid(),
                "Time", String.valueOf(System.currentTimeMillis()));
        for (String f : new String[]{"Account", "Title", "Package", "Info1", "Info2", "Message", "StackTrace"})
            e.setAttribute(f, c.text(f));
        return c.effect(1);
    }
}
