/*
 * Converts a ValueCollection to and from JSON text, which is delegated to JSONUtilities, or to and
 * from a positional binary form. The binary form holds a short field count followed by one typed
 * value for each entry of an ordered field list. No field names are written, so the reader and
 * writer must use the same list in the same order. toByteArray and fromByteArray wrap toBinary and
 * fromBinary around in-memory streams.
 */
package com.brilabex.types.data.util;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ValueCollectionSerializer {
    private ValueCollectionSerializer() {}
    
    private static final Logger LOG = LoggerFactory.getLogger(ValueCollectionSerializer.class);    
    
    public static final String toJSONString(ValueCollection values, DataShapeDefinition shape,
    		SerializationOptions options) throws Exception {
        return JSONUtilities.writeValueCollectionToString(values, shape, options);
    }

    public static ValueCollection fromJSONString(String jsonString, DataShapeDefinition shape,
    		SerializationOptions options) throws Exception {
        return JSONUtilities.readValueCollectionFromString(jsonString, shape, options);
    }

    public static final void toBinary(EnhancedDataOutputStream dos, ValueCollection values,
            ArrayList<FieldDefinition> orderedFields, 
            SerializationOptions options) throws Exception {
    	ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
		ArgumentValidator.validateNotNull(orderedFields, "Argument [orderedFields] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        BaseTypes baseType;
        FieldDefinition field;
        IPrimitiveType<?,?> value;

        // The count covers every listed field, deleted ones included, so each position gets
        // exactly one entry.
        dos.writeShort(orderedFields.size());

        for(int fieldNo = 0; fieldNo < orderedFields.size(); fieldNo++) {
            field = orderedFields.get(fieldNo);
            if(!field.isDeleted()) {
            	value = values.getPrimitive(field.getName());
            	// try and convert if the base type is not correct.
            	if(value != null && value.getBaseType() != field.getBaseType()) {
            		try {
            			value = BaseTypes.ConvertToPrimitive(value.getValue(), field.getBaseType());
            		} catch (Exception eConvert) {
            			// A failed conversion becomes null, which is written below as a bare
            			// NOTHING code rather than aborting the write.
            			value = null;
            		}
            	}
            	if(value != null) {
	                baseType = field.getBaseType();
	                dos.writeByte(baseType.code());
	                // The code written is the field's base type, which after conversion matches
	                // the value's type.
	                value.writeToStream(dos, options);
            	} else {
                    baseType = BaseTypes.NOTHING;
                    dos.writeByte(baseType.code());            		
            	}
            } else {
                // Deleted fields keep their slot with a NOTHING code so that later positions stay
                // aligned.
                baseType = BaseTypes.NOTHING;
                dos.writeByte(baseType.code());
            }

            
        }
        // The stream is flushed but not closed, so more data can follow on it.
        dos.flush();
    }

    public static ValueCollection fromBinary(EnhancedDataInputStream dataStream,
            ArrayList<FieldDefinition> orderedFields, 
            SerializationOptions options) throws Exception {
        ValueCollection values = new ValueCollection();
        IPrimitiveType value;
        // nFields from the stream limits how many definitions are read. Definitions past it are
        // treated as absent, and stream entries past the definition list are left unread.
        int nFields = dataStream.readShort();
        FieldDefinition fieldDefinition;
        int fieldNo = 0;
        try {
	        // hasNext is checked before the counter. With three definitions and an nFields of 2,
	        // the loop reads two values and stops when 2 < 2 fails.
	        for(Iterator<FieldDefinition> iDefinitions = orderedFields.iterator(); iDefinitions.hasNext() && (fieldNo++ < nFields);) {
	        	fieldDefinition = iDefinitions.next();
        		// The value is read even for deleted fields so the stream stays in step; it is
        		// then dropped.
        		value = BaseTypes.ReadPrimitiveFromStream(dataStream, options);
        		if(!fieldDefinition.isDeleted() && value != null) {
		            if(value.getBaseType() != fieldDefinition.getBaseType()) {
		            	IPrimitiveType newValue = null;
		            	try {
		                    newValue = BaseTypes.ConvertToPrimitive(value.getValue(),
		                            fieldDefinition.getBaseType(), options);
		                    // A conversion that returns null leaves the field unset, to be filled
		                    // by the default pass below if the field has a default.
		                    if(newValue != null) {
		                    	values.put(fieldDefinition.getName(), newValue);
		                    }
		                } catch (Exception eConvert) {
		                	// A conversion that throws falls back to the field's default value, if
		                	// it has one.
		                	if(fieldDefinition.getDefaultValue() != null) {
		                		values.put(fieldDefinition.getName(), fieldDefinition.getDefaultValue());
		                	}
		                }
		            } else {
		            	values.put(fieldDefinition.getName(), value);
		            }
	        	}
        	}
        } catch (Exception eReadBinary) {
            // A read failure is logged, not rethrown: fields read so far are kept, and the rest
            // get defaults below.
            LOG.error("Error reading value collection data: {}", eReadBinary.getMessage());
        }
        // process the defaults which are missing.
        for(Iterator<FieldDefinition> iDefinitions = orderedFields.iterator(); iDefinitions.hasNext(); ) {
        	fieldDefinition = iDefinitions.next();
    		// Every non-deleted field still missing, whether it lies beyond the stream's count or
    		// was read as null, gets its default. Fields without a default stay absent.
    		if(!fieldDefinition.isDeleted() && !values.containsKey(fieldDefinition.getName())) {
        		if(fieldDefinition.getDefaultValue() != null) {
        			values.put(fieldDefinition.getName(), fieldDefinition.getDefaultValue());
        		}
    		}
        }      

        return values;
    }
    
    public static ValueCollection fromByteArray(byte[] bytes, 
    		ArrayList<FieldDefinition> orderedFields, 
    		SerializationOptions options) throws Exception {
    	EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(bytes));
    	ValueCollection values = fromBinary(dis, orderedFields, options);
    	// Closing happens here because this method created the in-memory stream.
    	dis.close();
    	return values;
    }
    
    public static final byte[] toByteArray(ValueCollection values,
    		ArrayList<FieldDefinition> orderedFields,
    		SerializationOptions options) throws Exception {
    	ArgumentValidator.validateNotNull(values, "Argument [values] can not be null.");
    	ArgumentValidator.validateNotNull(orderedFields, "Argument [orderedFields] can not be null.");
    	ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
    	FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
    	EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
    	toBinary(dos, values, orderedFields, options);
    	return bos.toByteArray();
    }
 
}
