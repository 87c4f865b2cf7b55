package tw.com.caldara.firefly.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import tw.com.caldara.firefly.util.dsutil.DSFault;

public class DSFaultTest {

    @Test
    public void faultReplyGivesInnerFaultChain() {
        String reply = "<Envelope><Header><Status><Code>500</Code></Status></Header><Body>"
                + "<Fault><Source>svc</Source><Code>500</Code><Message>outer</Message></Fault>"
                + "<Fault><Code>400</Code><Message>inner</Message><Detail>d</Detail></Fault></Body></Envelope>";
        DSFault f = new DSFault(XmlHelper.selectElement(XmlHelper.parseXml(reply), "Body/Fault"));
        assertEquals("500", f.getCode());
        assertEquals("outer", f.getMessage());
        assertEquals("", f.getDetail());
        assertEquals("inner", f.getInnerFault().getMessage());
        assertEquals("d", f.getInnerFault().getDetail());
        assertNull(f.getInnerFault().getInnerFault());
    }
}
