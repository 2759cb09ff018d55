package com.appyet.context;

import com.appyet.data.Module;

public class ModuleManager {
    private final ApplicationContext context;

    public ModuleManager(ApplicationContext context) {
        this.context = context;
    }

    public Module getModule(long moduleId) {
        return context.database.getModule(moduleId);
    }
}
