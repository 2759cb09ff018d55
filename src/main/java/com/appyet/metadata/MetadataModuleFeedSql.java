/*
 * A module's query; ModuleId matches a MetadataModule's Id.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
