package com.brilabex.types.data.util;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

/**
 * Writes field definitions in a marker-terminated binary layout and reads them back. Readers must
 * pass options compatible with those used for writing.
 */
public final class DataShapeSerializer {
	private DataShapeSerializer() {}
	
	/**
	 * This method handles converting a DataShapeDefinition
	 * into a simple byte array stream. This stream includes the
	 * basic details covered in the Field Definitions. The extended
	 * information is not included in this byte array. However you can
	 * convert the returned byte array back into a DataShapeDefinition. 
	 * 
	 * This returned stream defines the field by field collection of 
	 * field name, description, basetype and aspects.
	 * 
	 * @param shape the shape to be serialized.
	 * @param options serialization options to guide conversion.
	 * @return array of bytes in binary format.
	 * @throws Exception
	 */
	public static final byte[] toBytes(DataShapeDefinition shape, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(shape, "Argument [shape] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		// The stream holds only fields, so the bytes equal those from toBytesAsField for the same
		// shape and options.
		toBinary(dos, shape, options);
		return bos.toByteArray();
	}

	/**
	 * This method handles converting a DataShapeDefinition
	 * into a simple byte array stream. This stream includes the
	 * basic details covered in the Field Definitions. The extended
	 * information is not included in this byte array. However you can
	 * convert the returned byte array back into a DataShapeDefinition. 
	 * 
	 * This stream defines the field by field collection of 
	 * field name, description, basetype and aspects.
	 * 
	 * This stream serialization does not close the stream, so
	 * multiple types can be combined within the stream.
	 * 
	 * @param dos the stream used to serialize the shape definition.
	 * @param shape the shape definition to serialize.
	 * @param options serialization options to guide conversion.
	 * @throws Exception
	 */
	public static final void toBinary(EnhancedDataOutputStream dos, DataShapeDefinition shape, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(shape, "Argument [shape] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		// Ordinal order fixes the field order in the stream. fromBinaryAsFields returns fields in
		// that same order.
		ArrayList<FieldDefinition> orderedFields = shape.getFields().getOrderedFieldsByOrdinal();
		toBinaryAsFields(dos, orderedFields, options);
	}
	
	
	/**
	 * This method allow a simple byte array stream to be generated. 
	 * This stream includes the basic details covered in the Field Definitions. 
	 * The extended information is not included in this byte array. 
	 * However you can convert the returned byte array back into a list of FieldDefinitions. 
	 * 
	 * @param shape the definition of the fields intended for serialization.
	 * @param options the options to guide the serialization.
	 * @return the byte array of the serialized fields.
	 * @throws Exception
	 */
	public static final byte[] toBytesAsField(DataShapeDefinition shape, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(shape, "Argument [shape] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		toBinaryAsFields(dos, shape.getFields().getOrderedFieldsByOrdinal(), options);
		return bos.toByteArray();
	}
	
	/**
	 * This method allow a simple byte array stream to be generated. 
	 * This stream includes the basic details covered in the Field Definitions. 
	 * The extended information is not included in this byte array. 
	 * However you can convert the returned byte array back into a list of FieldDefinitions. 
	 * 
	 * @param orderedFields the ordered fields intended for serialization.
	 * @param options the options to guide the serialization.
	 * @return the byte array of the serialized fields.
	 * @throws Exception
	 */
	public static final byte[] toBytesAsFields(ArrayList<FieldDefinition> orderedFields, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(orderedFields, "Argument [orderedFields] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		toBinaryAsFields(dos, orderedFields, options);
		return bos.toByteArray();
	}

	/**
	 * This method allows the fields to be converted into a stream.
	 * In order to further convert the stream unambiguously into a set of Fields
	 * the field character construction is defined as follows:
	 * byte start = 1, field[0].name, field[0].description, field[0].basetype, 
	 * short field[0].aspect.count, field[0].aspect[0].name+field[0].aspect[0].value, 
	 * field[0].aspect[1].name+field[0].aspect[1].value, field[0].aspect[2].name+field[0].aspect[2].value 
	 * byte start = 1, field[1].name, field[1].description, field[1].basetype, 
	 * short field[1].aspect.count, field[1].aspect[0].name+field[1].aspect[0].value, 
	 * field[1].aspect[1].name+field[1].aspect[1].value, field[1].aspect[2].name+field[1].aspect[2].value 
	 * ...
	 * byte start = 1, field[<N>].name, field[<N>].description, field[<N>].basetype, 
	 * short field[N].aspect.count, field[<N>].aspect[0].name+field[<N>].aspect[0].value, 
	 * field[<N>].aspect[1].name+field[<N>].aspect[1].value, field[<N>].aspect[2].name+field[<N>].aspect[2].value 
	 * byte end = 0.
	 * 
	 * @param dos the stream to write the fields onto.
	 * @param orderedFields the ordered fields to be written onto the stream.
	 * @param options the rules governing how to serialize this data.
	 * @throws Exception
	 */
	public static final void toBinaryAsFields(EnhancedDataOutputStream dos, ArrayList<FieldDefinition> orderedFields, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(orderedFields, "Argument [orderedFields] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		FieldDefinition field;
		AspectCollection aspects;
		int aspectCount;

		for(int fieldNo = 0; fieldNo < orderedFields.size(); fieldNo++) {
			field = orderedFields.get(fieldNo);
			// A 1 marker precedes each field, and the single 0 after the loop ends the list, so no
			// field count is written. An empty list produces just the 0 byte.
			dos.writeByte(1);
			dos.writeUTF8(field.getName());
			dos.writeUTF8(field.getDescription());
			// The base type is one byte code, which BaseTypes.fromCode turns back into the type.
			dos.writeByte(field.getBaseType().code());
			aspects = field.getAspects();
			aspectCount = aspects.size();
			// The count comes before the pairs so the reader knows how many name and value pairs
			// follow.
			dos.writeShort(aspectCount);
			// Pair order follows the key set's iteration order. The reader stores pairs by name,
			// so order does not change the result.
			for(String aspectName : aspects.keySet()) {
				dos.writeUTF8(aspectName);
				BaseTypes.WritePrimitiveToStream(dos, aspects.get(aspectName), options);
			}
		}
		dos.writeByte(0);
		// The stream is flushed but not closed, so the caller can write more data after the
		// fields.
		dos.flush();
	}

	/**
	 * Fields are added in list order to a new, empty definition.
	 */
	public static DataShapeDefinition fromFields(ArrayList<FieldDefinition> fields) throws Exception {
		DataShapeDefinition dataShape = new DataShapeDefinition();
		
		for(FieldDefinition fieldDefinition : fields)
			dataShape.addFieldDefinition(fieldDefinition);

		return dataShape;
	}
	
	/**
	 * Reading stops at the first 0 marker, and any bytes after it are ignored.
	 */
	public static DataShapeDefinition fromBytes(byte[] bytes, SerializationOptions options) throws Exception {
		FastByteArrayInputStream bis = new FastByteArrayInputStream(bytes);
		EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);
		return fromBinary(dis, options);
		
	}
	
	public static ArrayList<FieldDefinition> fromBytesAsFields(byte[] bytes, SerializationOptions options) throws Exception {
		FastByteArrayInputStream bis = new FastByteArrayInputStream(bytes);
		EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);
		return fromBinaryAsFields(dis, options);
	}
	
	public static DataShapeDefinition fromBinary(EnhancedDataInputStream dataStream, SerializationOptions options) throws Exception {
		return fromFields(fromBinaryAsFields(dataStream, options));
	}
	
	public static ArrayList<FieldDefinition> fromBinaryAsFields(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
		ArrayList<FieldDefinition> fields = new ArrayList<FieldDefinition>();
		// Any non-zero marker starts a field. Only a 0 byte ends the list.
		for(byte fieldMarker = dis.readByte(); fieldMarker != 0; fieldMarker = dis.readByte()) {
			String fieldName = dis.readUTF8();
			String fieldDescription = dis.readUTF8();
			BaseTypes fieldType = BaseTypes.fromCode(dis.readByte());
			FieldDefinition fieldDefinition = new FieldDefinition(
				 fieldName,
				 fieldDescription,
				 fieldType
				);

			short aspectCount = dis.readShort();
			// With a count of zero or less, setAspects is never called, so the field keeps
			// whatever aspects its constructor gave it.
			if(aspectCount > 0) {
				AspectCollection aspects = new AspectCollection();
				IPrimitiveType aspectValue;
				String aspectName;
				for(int i = 0; i < aspectCount; i++) {
					aspectName = dis.readUTF8();
					aspectValue = BaseTypes.ReadPrimitiveFromStream(dis, options);
					// Null aspect values are dropped, so a round trip can return fewer aspects
					// than were written.
					if(aspectValue != null)
						aspects.put(aspectName, aspectValue);
				}
				fieldDefinition.setAspects(aspects);
			}
			fields.add(fieldDefinition);
		}

		return fields;
	}
}
