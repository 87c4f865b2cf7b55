package tw.com.caldara.grasshopper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.grasshopper.modoles.ChildInfo;
import tw.com.caldara.grasshopper.modoles.DominatorInfo;
import tw.com.caldara.grasshopper.modoles.RoleItem;
import tw.com.caldara.grasshopper.modoles.StudentInfo;
import tw.com.caldara.grasshopper.modoles.TeacherInfo;
import tw.com.caldara.grasshopper.modoles.UserInfo;

/**
 * The signed-in account's roles (one UserInfo per school and role) and the one chosen, kept in
 * SharedPreferences so they survive a new process (e.g. a module activity restored after the
 * process was killed). Each user comes back as the subclass of its role.
 */
public class RoleManager {
    private static final String PREFS = "grasshopper.RoleManager";
    private static final String KEY_USERS = "users";
    private static final String KEY_CURRENT = "current_user";

    private static RoleManager sInstance;

    private final Context mApp;
    private final SharedPreferences mPrefs;
    private final Gson mGson = new Gson();
    private List<UserInfo> mUsers;
    private UserInfo mCurrentUser;

    /**
     * One instance per Application object.
     */
    public static synchronized RoleManager getsInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mApp != app)
            sInstance = new RoleManager(app);
        return sInstance;
    }

    /**
     * Reads what an earlier instance (or process) stored.
     */
    RoleManager(Context context) {
        mApp = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mUsers = new ArrayList<>();
        String users = mPrefs.getString(KEY_USERS, null);
        if (users != null) {
            for (JsonElement e : JsonParser.parseString(users).getAsJsonArray())
                mUsers.add(fromJson(e.getAsJsonObject()));
        }
        String current = mPrefs.getString(KEY_CURRENT, null);
        mCurrentUser = current == null ? null : fromJson(JsonParser.parseString(current).getAsJsonObject());
    }

    /**
     * Never null; empty when no roles are kept.
     */
    public synchronized List<UserInfo> getUsers() {
        return mUsers;
    }

    public synchronized void setUsers(List<UserInfo> users) {
        mUsers = new ArrayList<>(users);
        JsonArray array = new JsonArray();
        for (UserInfo u : mUsers)
            array.add(mGson.toJsonTree(u));
        mPrefs.edit().putString(KEY_USERS, array.toString()).commit();
    }

    /**
     * The chosen user, or null when none was chosen.
     */
    public synchronized UserInfo getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * null forgets the choice.
     */
    public synchronized void setCurrentUser(UserInfo user) {
        mCurrentUser = user;
        mPrefs.edit().putString(KEY_CURRENT, user == null ? null : mGson.toJson(user)).commit();
    }

    /**
     * Forgets the user list. The chosen user stays, so that after a reload (clearAll, then
     * setUsers) the shell can show the same choice again; sign-out forgets it with
     * setCurrentUser(null).
     */
    public synchronized void clearAll() {
        mUsers = new ArrayList<>();
        mPrefs.edit().remove(KEY_USERS).commit();
    }

    private UserInfo fromJson(JsonObject o) {
        String role = o.has("role") ? o.get("role").getAsString() : "";
        Class<? extends UserInfo> type;
        if (RoleItem.PARENT.equals(role))
            type = ChildInfo.class;
        else if (RoleItem.TEACHER.equals(role))
            type = TeacherInfo.class;
        else if (RoleItem.STUDENT.equals(role))
            type = StudentInfo.class;
        else if (RoleItem.DOMINATOR.equals(role))
            type = DominatorInfo.class;
        else
            type = UserInfo.class;
        return mGson.fromJson(o, type);
    }
}
