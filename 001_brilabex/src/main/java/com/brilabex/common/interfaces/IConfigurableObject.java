/*
 * Contract for an object that holds configuration: a collection of configuration table rows and a
 * collection of table definitions, each with its own getter and setter, plus a separate getter for
 * the effective definitions.
 */
package com.brilabex.common.interfaces;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.collections.ConfigurationTableDefinitionCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;

@BrilabexExtensionApiClass(since = {6, 6})
public interface IConfigurableObject {
   ConfigurationTableCollection getConfigurationData();

   void setConfigurationData(ConfigurationTableCollection rows);

   ConfigurationTableDefinitionCollection getConfigurationTableDefinitions();

   void setConfigurationTableDefinitions(ConfigurationTableDefinitionCollection defs);

   ConfigurationTableDefinitionCollection getEffectiveConfigurationTableDefinitions();
}
