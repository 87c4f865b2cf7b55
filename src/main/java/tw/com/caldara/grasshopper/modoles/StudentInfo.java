/*
 * Builds a student user record from XML. After UserInfo reads the shared fields, the role is set
 * to RoleItem.STUDENT's text, and the class name, seat number and student number come from the
 * ClassName, SeatNo and StudentNumber children.
 */
package tw.com.caldara.grasshopper.modoles;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.XmlUtil;

public class StudentInfo extends UserInfo {
    private String class_name;
    private String seat_no;
    private String student_number;

    public StudentInfo() {}

    public StudentInfo(AppInfo app, Element ele) {
        super(app, ele);
        role = "學生";
        this.class_name = XmlUtil.getElementText(ele, "ClassName");
        this.seat_no = XmlUtil.getElementText(ele, "SeatNo");
        this.student_number = XmlUtil.getElementText(ele, "StudentNumber");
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
