/*
 * Builds a parent-side user record from XML. The base UserInfo constructor reads the shared fields
 * first. Then the role is set to the same text as RoleItem.PARENT, and the class name, seat number
 * and student number are read from the ClassName, SeatNo and StudentNumber children.
 */
package tw.com.caldara.grasshopper.modoles;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;

public class ChildInfo extends UserInfo {
    private String class_name;
    private String seat_no;
    private String student_number;

    public ChildInfo() {}

    public ChildInfo(AppInfo app, Element ele) {

        super(app, ele);
        role = "家長";
        class_name = XmlUtil.getElementText(ele, "ClassName");
        seat_no = XmlUtil.getElementText(ele, "SeatNo");
        student_number = XmlUtil.getElementText(ele, "StudentNumber");
    }

    public String getClassName() {
        return class_name;
    }

    public String getSeatNo() {
        return seat_no;
    }

    public String getStudentNumber() {
        return student_number;
    }
}
