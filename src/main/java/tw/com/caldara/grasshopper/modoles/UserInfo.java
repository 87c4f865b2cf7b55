/*
 * Common user record parsed from an XML element: school fields go into a map, module names into a
 * list, and identity and photo fields into strings, and the whole element is kept as text.
 * Subclasses call the element constructor and then set role, which the base class leaves null.
 * getElement re-parses the saved text on each call, and getPhotoBitmap decodes the Base64 photo on
 * each call.
 */
package tw.com.caldara.grasshopper.modoles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tw.com.caldara.firefly.util.Converter;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;

public class UserInfo {
    protected AppInfo app;
    protected HashMap<String, String> school;
    protected List<String> modules;
    protected String role;
    protected String id;
    protected String name;
    protected String gender;
    protected String photo;
    protected String element;
    public UserInfo() {}

    public UserInfo(AppInfo app, Element ele) {
        this.app = app;
        this.school = new HashMap<>();
        // Each School child that has a first child is stored as its node name mapped to that
        // child's value; for example, <Name>Demo</Name> gives "Name" -> "Demo". Whitespace text
        // nodes between elements have no children, so they are skipped.
        Element schoolNode = XmlUtil.selectElement(ele, "School");
        NodeList nodeList = schoolNode.getChildNodes();
        for(int i=0; i < nodeList.getLength(); i++) {
            Node n = nodeList.item(i);
            if (n.getChildNodes().item(0) != null)
                this.school.put(n.getNodeName(), n.getChildNodes().item(0).getNodeValue());
        }
        this.modules = new ArrayList<>();
        // Module names keep document order, and each entry is the full text content of one Module
        // element under Modules.
        List<Element> moduleNodeList = XmlHelper.selectElements(ele, "Modules/Module");
        for (Element n : moduleNodeList) {
            modules.add(n.getTextContent());
        }
        this.id = XmlUtil.getElementText(ele, "ID");
        this.name = XmlUtil.getElementText(ele, "Name");
        this.gender = XmlUtil.getElementText(ele, "Gender");
        this.photo = XmlUtil.getElementText(ele, "Photo");
        // The element is kept as serialized text, not as a DOM reference. getElement parses that
        // text again, so each call returns a new Element.
        this.element = XmlHelper.convertToString(ele);
    }

    public String getPhotoBase64(){
        return photo;
    }

    /**
     * Returns null when the photo text is null or blank. Otherwise the Base64 text is decoded and
     * passed to BitmapFactory, which itself returns null for bytes it cannot decode.
     */
    public Bitmap getPhotoBitmap(){
        Bitmap result = null;
        String base64 = getPhotoBase64();
        if( !StringUtil.isNullOrWhitespace(base64) ){
            byte[] bitmapBytes = Converter.fromBase64String(base64);
            result = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        }
        return result;
    }

    public void setApp(AppInfo app) {
        this.app = app;
    }

    public AppInfo getApp() {
        return this.app;
    }

    public List<String> getModules() {
        return this.modules;
    }

    public HashMap<String, String> getSchool() {
        return this.school;
    }

    public String getRole() {
        return this.role;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getGender() {
        return this.gender;
    }

    public Element getElement() {
        return XmlHelper.parseXml(element);
    }
}
