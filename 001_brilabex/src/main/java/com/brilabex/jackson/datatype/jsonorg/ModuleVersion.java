/*
 * Exposes one shared VersionUtil instance; the private constructor blocks further construction.
 */
package com.brilabex.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.util.VersionUtil;

class ModuleVersion extends VersionUtil
{

    public final static ModuleVersion instance = new ModuleVersion();
    
    private ModuleVersion() {
    }
}
