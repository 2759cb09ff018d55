package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database. On first start the modules of metadata.json are written to it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout, Icon, JsonData";

    private final ApplicationContext context;

    public DatabaseHelper(ApplicationContext context) {
        super(context, "app.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, Icon TEXT, JsonData TEXT)");
        for (MetadataModule md : context.metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", md.Id);
            values.put("Guid", md.Guid);
            values.put("Name", md.Name);
            values.put("Type", md.Type);
            values.put("Layout", md.Layout);
            values.put("Icon", md.Icon);
            values.put("JsonData", md.JsonData);
            db.insert("Module", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Module> getModules() {
        return queryModules(null, null);
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = queryModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        return modules.isEmpty() ? null : modules.get(0);
    }

    /** Keeps the layout the feed list shows the module in. */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<Module>();
        Cursor c = getReadableDatabase().query("Module", MODULE_COLUMNS.split(", "), where, args, null, null, "ModuleId");
        try {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(0));
                module.setGuid(c.getString(1));
                module.setName(c.getString(2));
                module.setType(c.getString(3));
                module.setLayout(c.getString(4));
                module.setIcon(c.getString(5));
                module.setJsonData(c.getString(6));
                modules.add(module);
            }
        } finally {
            c.close();
        }
        return modules;
    }
}
