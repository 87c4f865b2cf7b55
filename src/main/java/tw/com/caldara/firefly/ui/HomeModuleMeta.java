/*
 * Describes the home module through the ModuleMeta methods: its name resource, module key and
 * entry fragment class name. One shared instance is created on the first getInstance call and
 * returned on every later call.
 */
package tw.com.caldara.firefly.ui;

import tw.com.caldara.firefly.ModuleMeta;
import tw.com.caldara.firefly.R;

public class HomeModuleMeta implements ModuleMeta
{
    private static HomeModuleMeta instance;

    public static HomeModuleMeta getInstance()
    {
        if(instance == null)
        {
            instance = new HomeModuleMeta();
        }
        return instance;
    }

    private HomeModuleMeta()
    {
    }

    @Override
    public int getModuleNameResourceID()
    {
        // The same string resource that HomeFragment uses as the first part of its title.
        return R.string.home_module_name;
    }

    @Override
    public int getIconResourceID()
    {
        // Zero is not a resource id, so no icon resource is named for this module.
        return 0;
    }

    @Override
    public String getModuleKey()
    {
        // Module list screens show a module only when the school's selected keys contain this
        // exact string.
        return "tw.com.caldara.firefly.home";
    }

    @Override
    public String getEntryFragmentName()
    {
        // Returns the class name as a string, not a fragment instance.
        return HomeFragment.class.getName();
    }

    @Override
    public String getScope()
    {
        return "";
    }
}
