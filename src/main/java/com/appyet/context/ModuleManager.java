/*
 * Holds the id of the module whose screen is shown and looks modules up by id in the database.
 * getModule returns null for an unknown id.
 */
package com.appyet.context;

import com.appyet.data.Module;

public class ModuleManager {
    private final ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }

    /** The module whose screen is shown. */
    public long activeModuleId;

    public void setActiveModule(long moduleId) {
        activeModuleId = moduleId;
    }

    public Module getModule(long moduleId) {
        return context.database.getModule(moduleId);
    }
}
