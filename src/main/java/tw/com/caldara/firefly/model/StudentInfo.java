/*
 * Describes one student of a school, built either from a student XML element or from just an id
 * and a name. The element constructor copies fields out of the element and also keeps the whole
 * element as XML text, so getStudentElement can parse it again later. The photo is kept as base64
 * text and decoded to a Bitmap only when getPhotoBitmap is called.
 */
package tw.com.caldara.firefly.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import org.w3c.dom.Element;

import tw.com.caldara.firefly.util.Converter;
import tw.com.caldara.firefly.util.StringUtil;
import tw.com.caldara.firefly.util.XmlHelper;
import tw.com.caldara.firefly.util.XmlUtil;

public class StudentInfo implements Serializable {
    /**
     * These four fields are public, so they can be read or written directly as well as through the
     * getters and setters below.
     */
    public String dsns;
    public String studentId;
    public String name;
    public String studentElementString;

    private String gender;
    private String studentNumber;

    private String className;
    private String seatNo;

    private String photo;


    public StudentInfo(String dsns, Element element) {
        this.dsns = dsns;

        // With a null element only dsns is set and every other field stays null, so
        // getStudentElement would then pass null to the parser.
        if (element == null)
            return;

        this.name = XmlUtil.getElementText(element, "StudentName");
        this.studentId = XmlUtil.getElementText(element, "StudentId");
        // Keeps the full element as XML text, including any child values not copied into fields,
        // so getStudentElement can rebuild it.
        this.studentElementString = XmlHelper.convertToString(element);
        this.className = XmlUtil.getElementText(element,"ClassName");
        this.seatNo = XmlUtil.getElementText(element,"SeatNo");
        this.photo = XmlUtil.getElementText(element,"StudentPhoto");
        this.gender = XmlUtil.getElementText(element,"Gender");
        this.studentNumber = XmlUtil.getElementText(element,"StudentNumber");
    }

    /**
     * Leaves class name, seat number, photo, gender, student number and the element text null. The
     * setters can fill all of these except the element text.
     */
    public StudentInfo(String dsns, String studentId, String name) {
        this.dsns = dsns;
        this.studentId = studentId;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getDSNS() {
        return this.dsns;
    }

    public String getStudentNumber() {
        return this.studentNumber;
    }

    public String getStudentId() {
        return this.studentId;
    }

    public String getPhotoBase64() {
        return this.photo;
    }

    public Bitmap getPhotoBitmap() {
        Bitmap photoBitmap = null;
        // When the photo text is null or only whitespace, no decoding is attempted and null is
        // returned.
        if (!StringUtil.isNullOrWhitespace(getPhotoBase64())) {
            byte[] photoBytes = Converter.fromBase64String(getPhotoBase64());
            // decodeByteArray also returns null when the bytes are not a decodable image, so
            // callers must handle null in both cases.
            photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        }

        return photoBitmap;
    }

    public String getGender() {
        return this.gender;
    }

    public String getClassName() {
        return this.className;
    }

    public String getSeatNo() {
        return this.seatNo;
    }

    /**
     * Parses the stored XML text again on every call; this object caches no parsed result.
     */
    public Element getStudentElement() {
        return XmlHelper.parseXml(this.studentElementString);
    }

    public void setStudentNumber(String studentNumber) {
        this.studentNumber = studentNumber;
    }

    public void setDsns(String dsns) {
        this.dsns = dsns;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setSeatNo(String seatNo) {
        this.seatNo = seatNo;
    }
}
