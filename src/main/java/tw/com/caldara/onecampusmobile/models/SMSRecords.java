/*
 * Holds a process-wide cache of message records, kept both as a list in insertion order for
 * position lookups and as a map keyed by message id for id lookups. The Context passed on the
 * first getInstance call is the one kept, and later calls return the same instance whatever
 * context they pass.
 */
package tw.com.caldara.onecampusmobile.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.caldara.firefly.util.StringUtil;

public class SMSRecords {

    private Context mContext;

    private List<SMSRecord> mRecords;
    private HashMap<String, SMSRecord> htRecords;


    private static SMSRecords sSingleton = null;

    private SMSRecords(Context context){

        mContext = context;
        mRecords = new ArrayList<>();
        htRecords = new HashMap<>();

    }

    public static SMSRecords getInstance(Context context){
        if(sSingleton == null){
            sSingleton = new SMSRecords(context);
        }
        return sSingleton;
    }

    /**
     * The record always goes into the list, but the map keeps the first record seen for an id.
     * Adding two records with id "7" gives two list entries, and getById("7") returns the first.
     */
    public void add(SMSRecord record){
        mRecords.add(record);

        if(!htRecords.containsKey(record.id))
            htRecords.put(record.id, record);
    }

    public void add(int pos, SMSRecord record){
        mRecords.add(pos, record);

        if(!htRecords.containsKey(record.id))
            htRecords.put(record.id, record);
    }

    public void remove(SMSRecord record){
        mRecords.remove(record);
    }

    /**
     * Positions outside 0 to size-1 give null instead of throwing. With three records, get(3) and
     * get(-1) both return null.
     */
    public SMSRecord get(int position){
        return (position < mRecords.size() && position > -1) ? mRecords.get(position) : null;
    }

    public SMSRecord getById(String Id){
        // A null or whitespace id returns null without touching the map.
        return (StringUtil.isNullOrWhitespace(Id) || !htRecords.containsKey(Id)) ? null : htRecords.get(Id);
    }

    /**
     * This returns the list itself, so changes made by callers show up in the cache.
     */
    public List<SMSRecord> getAll(){
        return mRecords;
    }

    public void ClearAll(){
        mRecords.clear();
    }


}
