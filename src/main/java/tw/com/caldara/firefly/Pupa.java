/*
 * Shared holder of app settings and cached school data, backed by SQLite data sources. Settings
 * such as client credentials, scope, server URLs and identity type go through SettingDataSource,
 * and blank URLs fall back to built-in defaults. Schools, their children, the current school and
 * student, and each school's module keys are kept in separate tables. Readers attach children to
 * each AppInfo on every read. getFirstModuleInDSNS matches the modules stored by addModule against
 * the keys stored by setSchoolModules.
 */
package tw.com.caldara.firefly;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import tw.com.caldara.firefly.credential.AccountInfo;
import tw.com.caldara.firefly.credential.AccountToken;
import tw.com.caldara.firefly.credential.CallerPref;
import tw.com.caldara.firefly.credential.IdentityEnum;
import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;
import tw.com.caldara.firefly.sqlite.ModuleDataSource;
import tw.com.caldara.firefly.sqlite.SchoolDataSource;
import tw.com.caldara.firefly.sqlite.SchoolModuleDataSource;
import tw.com.caldara.firefly.sqlite.SettingDataSource;
import tw.com.caldara.firefly.sqlite.StudentDataSource;
import tw.com.caldara.firefly.util.StringUtil;

public class Pupa {
    private Context context;

    private static Pupa instance;

    private Pupa(Context context) {
        this.context = context;

        settingDataSource = new SettingDataSource(context);
        moduleDataSource = new ModuleDataSource(context);
        schoolDataSource = new SchoolDataSource(context);
        studentDataSource = new StudentDataSource(context);
        schoolModuleDataSource = new SchoolModuleDataSource(context);

        mModules = new ArrayList<ModuleMeta>();
    }

    /**
     * Creates the single instance lazily on the first call. The context from that first call is
     * kept, and contexts passed in later calls are ignored.
     */
    public static Pupa getInstance(Context context) {
        if (instance == null) {
            instance = new Pupa(context);
        }
        return instance;
    }

    private SettingDataSource settingDataSource;
    private ModuleDataSource moduleDataSource;
    private SchoolDataSource schoolDataSource;
    private StudentDataSource studentDataSource;
    private SchoolModuleDataSource schoolModuleDataSource;
    private List<ModuleMeta> mModules;
    private String mDSNSUrl;
    private String mAuthHostUrl;
    private IdentityEnum mIdentityType;

    public List<ModuleMeta> getModules() {
        // Reads the stored module table, not the in-memory list.
        return moduleDataSource.getAll();
    }

    public void addModule(ModuleMeta module){
        mModules.add(module);
        // The table is cleared and refilled from the whole in-memory list on each call. The list
        // starts empty when the instance is built, so the first addModule replaces whatever was
        // stored with just that one module.
        moduleDataSource.clear();
        for (ModuleMeta m : mModules){
            moduleDataSource.setModule(m);
        }
    }

    // 更新 SchoolModule 模組清單
    public void setSchoolModules(HashMap<String,List<String>> hs) {
        // Replaces all stored school-module rows. A DSNS missing from hs loses its keys, and a
        // DSNS mapped to an empty list stores nothing.
        schoolModuleDataSource.clear();
        // 遍歷 hs, 逐筆存入schoolModuleDataSource
        for (String dsns : hs.keySet()) {
            for (String modulekey : hs.get(dsns)) {
                schoolModuleDataSource.setSchoolModule(dsns, modulekey);
            }
        }
    }

    // 取得指定的 學校 所有模組清單
    public Set<String> getSchoolModulesByDSNS(String dsns) {
        return schoolModuleDataSource.getModuleKeysByDSNS(dsns);
    }

    // 取得指定的DSNS所有模組，且順序與權限一致，傳回第一個
    public ModuleMeta getFirstModuleInDSNS(String dsns) {
        Set<String> sch_mods = getSchoolModulesByDSNS(dsns);
        // Returns the first stored module, in getModules order, whose key the school has. It
        // returns null if the school has no keys or none of them match. Example: modules [A, B, C]
        // and school keys {C, B} give B.
        if(sch_mods.size()>0){
            // 遍歷權限，找到指定學校中所有模組順序第一的模組
            for (ModuleMeta md : getModules()) {
                if (sch_mods.contains(md.getModuleKey())) {
                    return md;
                }
            }
            return null;
        }
        else return null;
    }

    /**
     * 取得作為識別申請應用程式的識別碼。▲ 必填。
     */
    public String getClientID() {
        return settingDataSource.getClientID();
    }

    public void setClientID(String clientID) {
        settingDataSource.setClientID(clientID);
    }

    /**
     * 取得作為驗證應用程式期間所使用的密碼。▲ 必填。
     */
    public String getClientSecret() {
        return settingDataSource.getClientSecret();
    }

    public void setClientSecret(String clientSecret) {
        settingDataSource.setClientSecret(clientSecret);
    }

    /**
     * 取得預先定義好的 scope，您可以視需求自行定義並且設定所需的 scope。▲ 必填。
     */
    public String getScope() {
        return settingDataSource.getScope();
    }

    public void setScope(String scope) {
        settingDataSource.setScope(scope);
    }

    /**
     * 取得預先定義好，而且跟 Client ID 申請後，綁定好的唯一地址。▲ 必填。
     */
    public String getRedirectUri() {
        String uri = settingDataSource.getRedirectUrl();
        if (StringUtil.isNullOrWhitespace(uri)) {
            // A null or blank stored value falls back to a built-in placeholder URI. The getters
            // for the auth, DSNS and Greening URLs below use the same fallback pattern with their
            // own default hosts.
            uri = "http://_blank";
        }

        return uri;
    }

    public void setRedirectUri(String redirectUrl) {
        settingDataSource.setRedirectUrl(redirectUrl);
    }

    /**
     * 取得 AuthHost 網址
     */
    public String getAuthHostUrl() {
        String url = settingDataSource.getOAuthHostUrl();
        if (StringUtil.isNullOrWhitespace(url)) {
            url = "https://auth.edu-portal.example";
        }

        return url;
    }

    public void setAuthHostUrl(String authHostUrl) {
        settingDataSource.setOAuthHostUrl(authHostUrl);
    }

    /**
     * 取得 DSNS 網址
     */
    public String getDSNSUrl() {
        String url = settingDataSource.getDSNSUrl();
        if (StringUtil.isNullOrWhitespace(url)) {
            url = "https://dsns.edu-portal.example/dsns/dsns";
        }

        return url;
    }

    public void setDSNSUrl(String url) {
        settingDataSource.setDSNSUrl(url);
    }

    /**
     * 取得 Greening 網址
     */
    public String getGreeningUrl() {
        String url = settingDataSource.getGreeningUrl();
        if (StringUtil.isNullOrWhitespace(url)) {
            url = "https://greening.edu-portal.example/dsa/greening";
        }

        return url;
    }

    public void setGreeningUrl(String url) {
        settingDataSource.setGreeningUrl(url);
    }

    /**
     * 取得目前設定的身份類型，未符合者視為家長
     */
    public IdentityEnum getIdentityType() {
        // Parent is the default. Any stored string other than the four known ones reads as PARENT.
        IdentityEnum identityType = IdentityEnum.PARENT;

        String val = settingDataSource.getIdentityType();
        if (val.equals("parent"))
            identityType = IdentityEnum.PARENT;
        else if (val.equals("teacher"))
            identityType = IdentityEnum.TEACHER;
        else if (val.equals("student"))
            identityType = IdentityEnum.STUDENT;
        else if (val.equals("principal"))
            identityType = IdentityEnum.PRINCIPAL;

        return identityType;
    }

    public void setIdentityType(IdentityEnum identityType) {
        // A null or unlisted value writes nothing, so the earlier setting stays.
        if (identityType == IdentityEnum.PARENT)
            settingDataSource.setIdentityType("parent");
        else if (identityType == IdentityEnum.TEACHER)
            settingDataSource.setIdentityType("teacher");
        else if (identityType == IdentityEnum.STUDENT)
            settingDataSource.setIdentityType("student");
        else if (identityType == IdentityEnum.PRINCIPAL)
            settingDataSource.setIdentityType("principal");
    }

    public String getDefaultWebClientId() {
        String clientId = settingDataSource.getDefaultWebClientId();
        if (StringUtil.isNullOrWhitespace(clientId)) {
            clientId = "";
        }

        return clientId;
    }

    public void setDefaultWebClientId(String clientId) {
        settingDataSource.setDefaultWebClientId(clientId);
    }

    // 取得現在的使用者資訊
    public AccountInfo getCurrentUser(Context context) {
        // Returns null when CallerPref holds no token. Otherwise it builds the user from the
        // token's info string.
        AccountToken token = CallerPref.get(context);
        if (token != null) {
            return new AccountInfo(token.getMyInfoString());
        }
        return null;
    }

    public List<String> getPossibleDSNS(Context context, String contract) {
        // Lists the DSNS names that the token handler keeps for this contract.
        return CallerPref.newTokenHandler(context).listAppRef(contract);
    }

    public boolean isInPossibleDSNS(String contractName, String dsns) {
        // Uses the context kept by this instance. List.contains compares exactly and is
        // case-sensitive, unlike isDSNSExisted.
        List<String> list = getPossibleDSNS(context, contractName);
        return list.contains(dsns);
    }

    private AppInfo currentApp;

    public void setMyAppInfos(List<AppInfo> apps) {
        // Both tables are cleared first. Only AppInfos with a non-null core system are stored,
        // together with their children, and the rest are dropped.
        schoolDataSource.clear();
        studentDataSource.clear();

        for (AppInfo app : apps) {
            if (app.getCoreSystem() != null) {
                schoolDataSource.setSchool(app);
                studentDataSource.setChildren(app);
            }
        }
    }

    public List<AppInfo> getMyAppInfos() {
        List<AppInfo> apps = schoolDataSource.getAll();

        // 載入學生資訊
        for (AppInfo app : apps) {
            // Children are attached to each school from the student table on every call.
            app.setChildren(studentDataSource.getByAppInfo(app));
        }

        return apps;
    }

    public boolean isDSNSExisted(String dsns) {
        boolean result = false;
        List<AppInfo> apps = schoolDataSource.getAll();
        for (AppInfo app : apps) {
            // Case-insensitive: a stored "ABC" matches "abc".
            if (app.getDsns().toLowerCase().equals(dsns.toLowerCase())) {
                result = true;
                break;
            }
        }

        return result;
    }

    public List<StudentInfo> getMyChildren() {
        List<StudentInfo> result = new ArrayList<StudentInfo>();

        // Flattens the children of all stored schools, in school order.
        for (AppInfo app : this.getMyAppInfos()) {
            for (StudentInfo student : app.getChildren()) {
                result.add(student);
            }
        }

        return result;
    }

    private StudentInfo currentStudent;

    public StudentInfo getCurrentStudent() {
        // Read from the student table on each call.
        return studentDataSource.getCurrent();
    }

    public void setCurrentStudent(StudentInfo student) {
        studentDataSource.setCurrent(student);
    }

    public AppInfo getCurrentApp() {
        AppInfo app = schoolDataSource.getCurrent();

        // Children are attached only when a current school is stored. Otherwise null is returned
        // as is.
        if (app != null)
            app.setChildren(studentDataSource.getByAppInfo(app));

        return app;
    }

    public void setCurrentApp(AppInfo app) {
        schoolDataSource.setCurrent(app);
    }

    public AppInfo getAppInfoByDSNS(String dsns) {
        AppInfo info = null;

        // A null or blank DSNS returns null before any lookup.
        if (StringUtil.isNullOrWhitespace(dsns)) {
            return null;
        }

        info = schoolDataSource.getByDSNS(dsns);
        if (info != null) {
            info.setChildren(studentDataSource.getByAppInfo(info));
        }
        return info;
    }

    public void clearAll() {
        // Clears the in-memory module list and the school, student and school-module tables.
        // Settings and the stored module table are kept.
        mModules.clear();
        currentApp = null;
        currentStudent = null;
        schoolDataSource.clear();
        studentDataSource.clear();
        schoolModuleDataSource.clear();
    }
}
