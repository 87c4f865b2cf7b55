/*
 * A plain holder for the text fields of one log entry; every field starts as an empty string
 * rather than null.
 */
package tw.com.caldara.onecampusmobile.Task;

public class LogRecord {

    public String Actor;
    public String ActionType;
    public String Action;
    public String TargetCategory;
    public String TargetID;
    public String ClientInfo;
    public String ActionBy;
    public String Description;

    public LogRecord(){
        Actor = "";
        ActionType = "";
        Action = "";
        TargetCategory = "";
        TargetID = "";
        ClientInfo = "";
        ActionBy = "";
        Description = "";
    }
}
