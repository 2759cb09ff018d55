/*
 * A module as the app stores it, with the same guid, name, type, layout and JSON data as a
 * MetadataModule entry of the configuration.
 */
package com.appyet.data;

public class Module {
    /**
     * Boxed, so it is null until set.
     */
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * loadFeedQuery matches this guid against MetadataModule.Guid to find the module's query.
     */
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }
}
