/*
 * Builds an attachment from a JSON object, starting every field as "" so that missing keys leave
 * empty strings rather than nulls.
 */
package tw.com.caldara.onecampusmobile.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentRecord {

    public String fileUrl;
    public String fileName;

    public String sourceFileName;
    public String realFileUrl;


    public AttachmentRecord(JSONObject object)
    {
        fileUrl="";
        fileName="";
        sourceFileName="";
        realFileUrl="";

        try
        {
            // The keys are read in order and the first missing one throws, so with no
            // "sourceFileName" the file URL and file name are kept while the source file name and
            // real URL stay "".
            fileUrl=object.getString("fileUrl");
            fileName=object.getString("fileName");
            sourceFileName=object.getString("sourceFileName");
            realFileUrl=object.getString("realFileUrl");
        }
        catch (JSONException ex)
        {
            Log.d("AttachmentRecord",ex.getMessage());
        }

    }

}
