/*
 * Holds string constants for base type names, auxiliary definition-name types and composite vector
 * types, for code that refers to a type by its name text. Every member is a public static final
 * String set from a literal, so each is a compile-time constant that Java copies into the classes
 * that use it; after a value changes, those classes must be recompiled to see the new text.
 */
package com.brilabex.types;

public class BaseTypesConstants {

    // Basic base types
    public static final String NOTHING = "Nothing";
    /**
     * Each value is the constant's name in mixed case, for example INFOTABLE holds "InfoTable" and
     * GUID holds "GUID"; String equality is case-sensitive, so the text "infotable" would not
     * equal INFOTABLE.
     */
    public static final String STRING = "String";
    public static final String NUMBER = "Number";
    public static final String BOOLEAN = "Boolean";
    public static final String DATETIME = "DateTime";
    public static final String TIMESPAN = "Timespan";
    public static final String INFOTABLE = "InfoTable";
    public static final String LOCATION = "Location";
    public static final String XML = "XML";
    public static final String JSON = "JSON";
    public static final String QUERY = "Query";
    public static final String IMAGE = "Image";
    public static final String HYPERLINK = "Hyperlink";
    public static final String IMAGELINK = "ImageLink";
    public static final String PASSWORD = "Password";
    public static final String HTML = "HTML";
    public static final String TEXT = "Text";
    public static final String TAGS = "Tags";
    public static final String SCHEDULE = "Schedule";
    public static final String VARIANT = "Variant";
    public static final String GUID = "GUID";
    public static final String BLOB = "BLOB";
    public static final String INTEGER = "Integer";
    public static final String LONG = "Long";

    // Possible auxiliary definition names
    public static final String PROPERTYNAME = "PropertyName";
    /**
     * Every value in this group, from PROPERTYNAME down to PROJECTNAME, ends in "Name", and each
     * constant's name is its value upper-cased, for example SERVICENAME holds "ServiceName".
     */
    public static final String SERVICENAME = "ServiceName";
    public static final String EVENTNAME = "EventName";
    public static final String THINGNAME = "ThingName";
    public static final String THINGSHAPENAME = "ThingShapeName";
    public static final String THINGTEMPLATENAME = "ThingTemplateName";
    public static final String DATASHAPENAME = "DataShapeName";
    public static final String MASHUPNAME = "MashupName";
    public static final String MENUNAME = "MenuName";
    public static final String BASETYPENAME = "BaseTypeName";
    public static final String USERNAME = "UserName";
    public static final String GROUPNAME = "GroupName";
    public static final String CATEGORYNAME = "CategoryName";
    public static final String STATEDEFINITIONNAME = "StateDefinitionName";
    public static final String STYLEDEFINITIONNAME = "StyleDefinitionName";
    public static final String STYLETHEMENAME = "StyleThemeName";
    public static final String MODELTAGVOCABULARYNAME = "ModelTagVocabularyName";
    public static final String DATATAGVOCABULARYNAME = "DataTagVocabularyName";
    public static final String NETWORKNAME = "NetworkName";
    public static final String MEDIAENTITYNAME = "MediaEntityName";
    public static final String APPLICATIONKEYNAME = "ApplicationKeyName";
    public static final String LOCALIZATIONTABLENAME = "LocalizationTableName";
    public static final String ORGANIZATIONNAME = "OrganizationName";
    public static final String DASHBOARDNAME = "DashboardName";
    public static final String PERSISTENCEPROVIDERPACKAGENAME = "PersistenceProviderPackageName";
    public static final String PERSISTENCEPROVIDERNAME = "PersistenceProviderName";
    public static final String PROJECTNAME = "ProjectName";

    // Multi-component composite types
    public static final String VEC2 = "Vec2";
    public static final String VEC3 = "Vec3";
    public static final String VEC4 = "Vec4";

    /**
     * THINGCODE and the two notification names below follow the composite group without a heading
     * of their own; the notification pair also end in "Name", like the auxiliary group.
     */
    public static final String THINGCODE = "ThingCode";

    public static final String NOTIFICATIONCONTENTNAME = "NotificationContentName";
    public static final String NOTIFICATIONDEFINITIONNAME = "NotificationDefinitionName";
}
