package com.brilabex.common.utils;

import com.brilabex.common.validation.ArgumentValidator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class has been designed to contain multiple values for {@link SerializationOption} and provide a single point where you can change
 * how serialization is carried out, use multiple options simultaneously, and add new options to migrate thru equality and hash-codes.
 */
public final class SerializationOptions
{
    /**
     * Serialized flag name of UniversalOption.PASSWORD.
     */
    public static final String PASSWORD_KEY = "password";

    private final Set<SerializationOption> options;
    private final String reason;
    private final String toString;

    /**
     * Message for a pair of options that may not appear together, with each option shown by its
     * enum name.
     */
    private static String getInvalidOptionsString(SerializationOption option1, SerializationOption option2)
    {
        return "The [" + option1 + "] and [" + option2 + "] options cannot be simultaneously specified.";
    }

    public SerializationOptions(SerializationOption... options)
    {
        this("", options);
    }

    /**
     * A null collection fails here with NullPointerException from toArray, before any validation
     * runs.
     */
    public SerializationOptions(Collection<SerializationOption> options)
    {
        this("", options.toArray(new SerializationOption[0]));
    }

    public SerializationOptions(String reason, Collection<SerializationOption> options)
    {
        this(reason, options.toArray(new SerializationOption[0]));
    }

    /**
     * Canonical constructor. Every other constructor and both clone methods end here, so every
     * instance passes the same checks. These combinations throw IllegalArgumentException: IMPORT
     * with EXPORT, IMPORT with DEFINITION_ONLY, PASSWORD without IMPORT or EXPORT,
     * FILTER_PASSWORD_HASH_INFO with EXPORT, and STRIP_SECRETS with IMPORT. For example,
     * (PASSWORD) alone throws, while (PASSWORD, EXPORT) is accepted.
     */
    public SerializationOptions(String reason, SerializationOption... options)
    {
        // A null reason is stored as "", so reason is never null and hashCode and equals can use
        // it without a check.
        String fixedReason = reason != null ? reason : "";
        ArgumentValidator.validateNotNull(options, "Argument [options] cannot be null.");
        Set<SerializationOption> optionsSet = new HashSet<>(Arrays.asList(options)); // avoid duplicate entries in options

        // We cannot have an import operation during export operations, by definition.
        if (optionsSet.contains(ModeOption.IMPORT) && optionsSet.contains(ModeOption.EXPORT))
        {
            throw new IllegalArgumentException(getInvalidOptionsString(ModeOption.IMPORT, ModeOption.EXPORT));
        }

        // We cannot have both and import and a definition only operation
        if (optionsSet.contains(ModeOption.IMPORT) && optionsSet.contains(ModeOption.DEFINITION_ONLY))
        {
            throw new IllegalArgumentException(getInvalidOptionsString(ModeOption.IMPORT, ModeOption.DEFINITION_ONLY));
        }

        // We cannot have "universal" options unless we are doing an import or export operation.
        if (optionsSet.contains(UniversalOption.PASSWORD) && !optionsSet.contains(ModeOption.IMPORT) && !optionsSet.contains(ModeOption.EXPORT))
        {
            throw new IllegalArgumentException("Universal options are not permitted without using [" + ModeOption.IMPORT + "] or [" + ModeOption.EXPORT + "]" + " options.");
        }

        // Do not filter security hash information with regard to an export.
        if (optionsSet.contains(SecurityOption.FILTER_PASSWORD_HASH_INFO) && optionsSet.contains(ModeOption.EXPORT))
        {
            throw new IllegalArgumentException(getInvalidOptionsString(SecurityOption.FILTER_PASSWORD_HASH_INFO, ModeOption.EXPORT));
        }

        // Do not strip secrets with regard to an import.
        if (optionsSet.contains(SecurityOption.STRIP_SECRETS) && optionsSet.contains(ModeOption.IMPORT))
        {
            throw new IllegalArgumentException(getInvalidOptionsString(SecurityOption.STRIP_SECRETS, ModeOption.IMPORT));
        }

        this.reason = fixedReason;
        // The local set never escapes and is wrapped unmodifiable, so the options stay fixed for
        // the life of the instance. That is why getOptions can return the field directly.
        this.options = Collections.unmodifiableSet(optionsSet);
        // The text is computed once and follows HashSet iteration order, so the order of options
        // in it is not guaranteed.
        this.toString = optionsSet.toString();
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ModeOption#DEFINITION_ONLY} option is present
     */
    public boolean isDefinitionOnly()
    {
        return options.contains(ModeOption.DEFINITION_ONLY);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ModeOption#EXPORT} option is present
     */
    public boolean isExport()
    {
        return options.contains(ModeOption.EXPORT);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ModeOption#IMPORT} option is present
     */
    public boolean isImport()
    {
        return options.contains(ModeOption.IMPORT);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ModeOption#PROGRAMMATIC} option is present
     */
    public boolean isProgrammatic()
    {
        return options.contains(ModeOption.PROGRAMMATIC);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ModeOption#PERSISTENCE} option is present
     */
    public boolean isPersistent()
    {
        return options.contains(ModeOption.PERSISTENCE);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#MIGRATE_PASSWORDS} option is present
     */
    public boolean needsPasswordMigration()
    {
        return options.contains(ImportOption.MIGRATE_PASSWORDS);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#ACTIVATE_NEW_ENTITIES} option is present
     */
    public boolean requiresActivatingEntities()
    {
        return options.contains(ImportOption.ACTIVATE_NEW_ENTITIES);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#IMPORT_DATA} option is present
     */
    public boolean isImportingData()
    {
        return options.contains(ImportOption.IMPORT_DATA);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#USE_DEFAULT_DATA_PROVIDER} option is present
     */
    public boolean mustUseDefaultDataProvider()
    {
        return options.contains(ImportOption.USE_DEFAULT_DATA_PROVIDER);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#INCLUDE_SUBSYSTEMS} option is present
     */
    public boolean isImportingSubsystems()
    {
        return options.contains(ImportOption.INCLUDE_SUBSYSTEMS);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#IMPORT_ENTITY_COLLECTION_PERMISSIONS} option is present
     */
    public boolean isImportingEntityCollectionPermissions()
    {
        return options.contains(ImportOption.IMPORT_ENTITY_COLLECTION_PERMISSIONS);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#OVERWRITE_ENTITY_COLLECTION_PERMISSIONS} option is present
     */
    public boolean mustOverwriteEntityCollectionPermissions()
    {
        return options.contains(ImportOption.OVERWRITE_ENTITY_COLLECTION_PERMISSIONS);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#EXTENSION} option is present
     */
    public boolean isExtensionImport()
    {
        return options.contains(ImportOption.EXTENSION);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#FORCE_UPDATE} option is present
     */
    public boolean forceUpdate()
    {
        return options.contains(ImportOption.FORCE_UPDATE);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ImportOption#IGNORE_DEFAULT_VALUES} option is present
     */
    public boolean isIgnoringDefaultValues()
    {
        return options.contains(ImportOption.IGNORE_DEFAULT_VALUES);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.UniversalOption#PASSWORD} option is present
     */
    public boolean isUniversalPassword()
    {
        return options.contains(UniversalOption.PASSWORD);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.SecurityOption#FILTER_PASSWORD_HASH_INFO} option is present
     */
    public boolean isFilterPasswordHashInfo()
    {
        return options.contains(SecurityOption.FILTER_PASSWORD_HASH_INFO);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.SecurityOption#STRIP_SECRETS} option is present
     */
    public boolean mustStripSecrets()
    {
        return options.contains(SecurityOption.STRIP_SECRETS);
    }

    /**
     * @return {@code true} if the {@link SerializationOptions.ModeOption#MINIMIZE} option is present
     */
    public boolean isMinimized()
    {
        return options.contains(ModeOption.MINIMIZE);
    }

    /**
     * Never null; it is "" when none was given. Clones carry it over unchanged.
     */
    public String getReason()
    {
        return reason;
    }

    /**
     * @return an unmodifiable set of serialization options
     */
    public Collection<SerializationOption> getOptions()
    {
        return options;
    }

    /**
     * @return an unmodifiable set of the universal options
     */
    public Collection<UniversalOption> getUniversalOptions()
    {
        // A fresh set is built on every call, holding only the UniversalOption entries. It is
        // empty when there are none.
        Set<UniversalOption> universalOptions = new HashSet<>();

        for(SerializationOption option : options)
        {
            if(option instanceof UniversalOption)
            {
                universalOptions.add((UniversalOption)option);
            }
        }

        return Collections.unmodifiableSet(universalOptions);
    }

    @Override
    public String toString()
    {
        return toString;
    }

    public SerializationOptions cloneWithout(SerializationOption... options)
    {
        return cloneWithout(Arrays.asList(options));
    }

    /**
     * Returns a new instance and leaves this one unchanged. Options not present are ignored. The
     * result is revalidated, so removing can throw: dropping EXPORT from {EXPORT, PASSWORD} leaves
     * PASSWORD without a mode and raises IllegalArgumentException.
     */
    public SerializationOptions cloneWithout(Collection<SerializationOption> options)
    {
        Set<SerializationOption> newOptions = new HashSet<>(this.options);
        newOptions.removeAll(options);
        return new SerializationOptions(reason, newOptions.toArray(new SerializationOption[0]));
    }

    public SerializationOptions cloneWith(SerializationOption... options)
    {
        return cloneWith(Arrays.asList(options));
    }

    /**
     * Returns a new instance and leaves this one unchanged. Options already present are not
     * duplicated. Revalidation means adding can throw, for example cloneWith(IMPORT) on an
     * instance that holds EXPORT.
     */
    public SerializationOptions cloneWith(Collection<SerializationOption> options)
    {
        Set<SerializationOption> newOptions = new HashSet<>(this.options);
        newOptions.addAll(options);
        return new SerializationOptions(reason, newOptions.toArray(new SerializationOption[0]));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof SerializationOptions)
        {
            SerializationOptions comparedOptions = (SerializationOptions)obj;
            // Equality uses only reason and options. The cached toString text is derived from
            // options and is not compared.
            return StringUtilities.areEquivalent(reason, comparedOptions.reason) && CollectionUtilities.isEqual(options, comparedOptions.options, true);
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Hash is the XOR of the reason's hash and each option's hash rotated by 1, so it does not
        // depend on the set's iteration order and equal instances hash alike. With one option O:
        // 5677 ^ reason.hashCode() ^ rotateLeft(O.hashCode(), 1). Enum hash codes are identity
        // based, so the result varies between JVM runs and must not be persisted.
        int hash = 5677;

        hash ^= reason.hashCode();

        for (final SerializationOption option : options)
        {
            hash ^= Integer.rotateLeft(option.hashCode(), 1);
        }

        return hash;
    }

    /**
     * Options that apply exclusively during a serialization mode. For example, if you are only importing things, then importing
     * is enabled.
     */
    public enum ModeOption implements SerializationOption
    {
        /**
         * This means the operation is importing into the server.
         */
        IMPORT,

        /**
         * This means that importing or exporting is just of the entity definitions.  For most entities, this only means XSD validation.
         * For persistence providers, should not try to access the actual provider, only the definition.
         */
        DEFINITION_ONLY,

        /**
         * This means the operation is exporting from the server.
         */
        EXPORT,

        /**
         * This tells the serialized entities that their serialized form will be used in the context
         * of a programmatic request, i.e. the results will not be saved with the import/export
         * process.
         */
        PROGRAMMATIC,

        /**
         * This tells the serialized entities that their serialized form will be used in the context
         * of a persistence request, when primary persistence providers are being written to. It
         * should usually accompany the ImportOption.USE_DEFAULT_DATA_PROVIDER option
         */
        PERSISTENCE,

        /**
         * Only specifically defines pieces of information tagged with
         * {@link com.brilabex.metadata.annotations.FieldDefinition#requiredForMinimized()}
         */
        MINIMIZE
    }

    /**
     * Universal options are stored in the export manifest and will also be set when imported.
     * They keys must persist and the type must never change for a particular key once created.
     * You are adding a grammatical rule when you create a new instance of this option, and
     * grammars are meant to be meaningful through many versions.
     */
    public enum UniversalOption implements SerializationOption
    {
        /**
         * If this option is present, all passwords (user password, BCrypt hashes, stored property password hashes) will be
         * exported in clear-text where supported (varies by entity-type).
         */
        PASSWORD(PASSWORD_KEY);

        /**
         * Key this option is written under. Per the enum's contract, it must stay stable once
         * created.
         */
        private String serializedName;

        UniversalOption(String name)
        {
            this.serializedName = name;
        }

        public String getSerializedFlagName()
        {
            return serializedName;
        }

        /**
         * Reverse of getSerializedFlagName. An unknown name returns null, and
         * getDeserializedUniversalOptions skips it. A null name throws NullPointerException from
         * the string switch.
         */
        public static UniversalOption fromSerializedName(String name)
        {
            switch (name)
            {
                case PASSWORD_KEY:
                {
                    return PASSWORD;
                }

                default: return null;
            }
        }
    }

    /**
     * The constructor rejects FILTER_PASSWORD_HASH_INFO together with EXPORT, and STRIP_SECRETS
     * together with IMPORT. Either option is accepted when neither mode is present.
     */
    public enum SecurityOption implements SerializationOption
    {
        /**
         * Filter any password hash information, e.g. stored fields with complex PropertyDefinition with a QualifiedTypeEnum value of PASSWORD.
         * This implies {@link com.brilabex.common.utils.SerializationOptions.UniversalOption} is NOT enabled as we do not
         * want a clear-text password if done.
         */
        FILTER_PASSWORD_HASH_INFO,

        /**
         * Strips all secrets from this entity. Passwords are removed as are keys and other sensitive information used to authenticate with third-parties.
         * If something can be retrieved by the caller by some indirect means, then it should be stripped when this option is specified.
         */
        STRIP_SECRETS
    }

    /**
     * Options that refer specifically to importing.  They can be mutually exclusive, but that is specific
     * to immediate grammatical context
     */
    public enum ImportOption implements SerializationOption
    {
        /**
         * This means the serialized entity needs to migrate password fields.
         * These passwords should be salted and hashed, and should be treacted with the same secrecy as passwords.
         * When setup, this migration step allows old passwords to be converted.
         *
         * Options specific to import mode, that should not be specified during export.
         */
        MIGRATE_PASSWORDS,

        /**
         * This activates the newly imported entities. For example, if it's a Thing that implements TimerImplementation, then it would
         * activate those Things' services.
         */
        ACTIVATE_NEW_ENTITIES,

        /**
         * This imports data from and event logs from the export.  This is for persistence providers only
         * but normally defined along with the DATA aspect of thing shapes.
         */
        IMPORT_DATA,

        /**
         * This causes persistence providers to use the default primary DataProvider instead of the DataProvider that they're configured with.
         * This makes sense if Things or Thing Shapes are going to be imported as likely different persistence providers were used at export.
         */
        USE_DEFAULT_DATA_PROVIDER,

        /**
         * Responds with subsystem definition information in the export
         * **Limited importing of subsystem data is supported (modes, counterfactuals)**
         *
         */
        INCLUDE_SUBSYSTEMS,

        /**
         * Causes EntityCollections to import/export permissions, like what user groups and users can read, write or trigger them.
         * This is usually only valuable when dealing with a collection of entities
         */
        IMPORT_ENTITY_COLLECTION_PERMISSIONS,

        /**
         * This overwrites the permission entries of the target EntityCollection
         */
        OVERWRITE_ENTITY_COLLECTION_PERMISSIONS,

        /**
         * Marks the exported entity as an extension thus prompting the additional processing.
         */
        EXTENSION,

        /**
         * When importing to revise an existing entity, we should be able to overwrite
         * anything (e.g. tthe default provider) as long as we are updating rather than creating.
         */
        FORCE_UPDATE,

        /**
         * Ignore any default-value field in the incoming serialization. This
         * can only be used when updating an Entity, otherwise it has no effect
         */
        IGNORE_DEFAULT_VALUES
    }
}
