package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * The FieldDefinition defines information about a particular column of an InfoTable, including the name ({@link NamedObject#getName()}), the
 * {@link BaseTypes} assigned to the column, the column's ordinal (its position relative to the other columns) and the collection of metadata
 * associated with the column ({@link AspectCollection}). The base type is the type of the column and the aspects allow specifying additional
 * information such as default values and primary key status.
 * </p>
 *
 */
@BrilabexExtensionApiClass(since ={6,6}, canInstantiate = true)
public class FieldDefinition extends NamedObject implements IAspectContainer, Cloneable {
  // Base type defaults to STRING and ordinal to 0. Setters ignore null, so neither field ever
  // becomes null through them.
  private BaseTypes _baseType = BaseTypes.STRING;
  // May stay null until getAspects() is first called. getDefaultValue, hasDefaultValue, clone and
  // equals read this field directly and must handle null.
  protected AspectCollection _aspects;
  private int _ordinal = 0;
  private DataShapeDefinition _localDataShape = null;
  // Used with matches(), so the leading and trailing .* make it true for any string with at least
  // one whitespace character anywhere.
  private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile(".*\\s.*"); 

  /**
   * Creates an empty FieldDefinition. {@code FieldDefinition(String name, BaseTypes type)} is preferred.
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public FieldDefinition() {
    super();
  }

  /**
   * Creates a FieldDefinition with the specified name and description.
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public FieldDefinition(String name, String description) {
    super(name, description);
  }

  /**
   * Creates a new FieldDefinition with the specified name, description and type (see {@link FieldDefinition#getBaseType()}).
   * @see BaseTypes
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public FieldDefinition(String name, String description, BaseTypes baseType) {
    super(name, description);
    this.setBaseType(baseType);
  }
  
  @BrilabexExtensionApiMethod(since = {7,1})
  public FieldDefinition(String name, BaseTypes baseType, AspectCollection aspects) {
      // Description is set to the name. The given aspect collection is kept, not copied, so later
      // changes to it show up in this field.
      super(name,name);
      this.setBaseType(baseType);
      this._aspects = aspects;
  }
  
  @BrilabexExtensionApiMethod(since = {7,1})
      public FieldDefinition(String name, String description, BaseTypes baseType, AspectCollection aspects) {
      super(name, description);
      this.setBaseType(baseType);
      // The given aspect collection is kept by reference, as in the constructor above.
      this._aspects = aspects;
  }

  /**
   * <p>
   * This constructor creates a new FieldDefinition with the specified name and type. The description of the field is set to equal the name.
   * </p>
   *
   * @param name Name to give field
   * @param baseType Type to specify for the field
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public FieldDefinition(String name, BaseTypes baseType) {
    super(name, name);
    this.setBaseType(baseType);
  }

  /**
   * Returns the type of the field.
   * @return a {@link BaseTypes baseType} enumeration value
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public BaseTypes getBaseType() {
    return _baseType;
  }

  /**
   * Sets the base type of the FieldDefinition
   * @param baseType the base type to be set. If the value is null, it will not change the value.
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public void setBaseType(BaseTypes baseType) {
    if (baseType != null) {
      _baseType = baseType;
    }
  }

  /**
   * This returns the Position value of the field - zero indexed (i.e. the first field is 0)
   *
   * @return the ordinal
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public Integer getOrdinal() {
    return _ordinal;
  }

  /**
   * This sets the Position value of the field - zero indexed (i.e. the first field is 0)
   *
   * @param ordinal The position value for this field
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public void setOrdinal(Integer ordinal) {
    if (ordinal != null) {
      _ordinal = ordinal;
    }
  }

  /**
   * Indicates whether this field is private. This is stored as the boolean aspect {@code isPrivate}.
   * @return true if the field is private
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public Boolean isPrivate() {
    return this.getAspects().getBooleanAspect("isPrivate");
  }

  /**
   * <p>
   * Indicates whether the field is required. This is stored as the boolean aspect {@code isRequired}.
   * </p>
   *
   * @return true if this field is required
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public Boolean isRequired() {
    return this.getAspects().getBooleanAspect("isRequired");
  }

  /**
   * Checks if the field definition is an Entity DataShape base field definition. The value is stored as the boolean aspect {@code isEntityDataShape}.
   * @return {@link Boolean}
   */
  public Boolean isEntityDataShape() {
	return this.getAspects().getBooleanAspect("isEntityDataShape");
  }
  
  /**
   * <p> A field is primarily used to uniquely find a certain record. This is stored as the boolean aspect {@code isPrimaryKey}.</p>
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public boolean isPrimaryKey() {
      return this.getAspects().getBooleanAspect("isPrimaryKey");
  }

  /**
   * Returns the defaultValue for the field. This is stored as the aspect {@code defaultValue}.
   * @return the default value of the field
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public IPrimitiveType getDefaultValue() {
    // Reads the raw field so that asking for a default does not create an empty aspect collection.
    return (null == _aspects) ? null : _aspects.get("defaultValue");
  }
  
  /**
   * This indicates whether the field has a default value. This is detected by checking for the existence of the aspect
   * {@code defaultValue}.
   * @return true if the field has a default value
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public boolean hasDefaultValue() {
    return _aspects != null && _aspects.get("defaultValue") != null;
  }

  /* (non-Javadoc)
   * @see com.brilabex.types.IAspectContainer#setAspects(com.brilabex.types.collections.AspectCollection)
   */
  @Override
  @BrilabexExtensionApiMethod(since = {6,6})
  public void setAspects(AspectCollection value) {
    _aspects = value;
  }

  /* (non-Javadoc)
   * @see com.brilabex.types.IAspectContainer#getAspects()
   */
  @Override
  @BrilabexExtensionApiMethod(since = {6,6})
  public AspectCollection getAspects() {
    // Creates the collection on first use, so callers of this method never get null.
    if (_aspects == null) {
      synchronized (this) {
        if (_aspects == null) {
          _aspects = new AspectCollection();
        }
      }
    }
    return _aspects;
  }
  
  /**
   * Get the inline defined data shape definition if one is applied, only applicable to an InfoTable type field
   */
  public DataShapeDefinition getLocalDataShape() {
	  return this._localDataShape;
  }
  
  /**
   * Set the inline data shape definition
   */
  public void setLocalDataShape(DataShapeDefinition value) {
	  this._localDataShape = value;
  }

  /** 
   * Returns true if the given aspect collection has exactly the same aspect names as this field and its values match.
   * 
   * @return true if the aspects match
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public boolean aspectsMatch(AspectCollection aspects) {
      // The argument must not be null; its keySet() is called without a check.
      boolean match = false;

      // Check for the same aspect names
      Set<String> thisKeyset = this.getAspects().keySet();
      Set<String> otherKeyset = aspects.keySet();
      // Key sets must be equal before values are compared, so an extra or missing aspect on either
      // side gives false.
      if( thisKeyset.equals(otherKeyset) )
      {
          AspectCollection thisValues = this.getAspects();
          AspectCollection otherValues = aspects;

          if( thisValues.matches(otherValues) )
              match = true;
      }      
      return match;
  }

  /**
   * <p>
   * This static method is a convenience method to create a FieldDefinition for an InfoTable type field. The given name becomes the field
   * name. The given dataShape is added as the aspect {@code dataShape}.
   * </p>
   * @param name field name
   * @param description field description
   * @param dataShape name of the {@link DataShapeDefinition} associated with the field
   * @return FieldDefinition for an InfoTable field
   */
  public static FieldDefinition createInfoTableFieldDefinition(String name, String description, String dataShape) {
    FieldDefinition field = new FieldDefinition(name, description, BaseTypes.INFOTABLE);
    field.getAspects().put("dataShape", new StringPrimitive(dataShape));

    return field;
  }

  // Cloneable methods

  /**
   * Clones the field definition.
   * @return a copy of the field definition that is equivalent to the original
   */
  @Override
  @BrilabexExtensionApiMethod(since = {6,6})
  public FieldDefinition clone() {
    // Name, description, base type and ordinal are copied as values.
    FieldDefinition fd = new FieldDefinition(this.getName(), this.getDescription());
    fd.setBaseType(this.getBaseType());
    fd.setOrdinal(this.getOrdinal());

    // A null aspect field stays null in the copy instead of going through getAspects().
    if (_aspects != null) fd.setAspects(_aspects.clone());
    if (this.getLocalDataShape() != null) fd.setLocalDataShape(this.getLocalDataShape().clone()); 
    
    return fd;
  }

  /**
   * Indicates whether the fields base type is INFOTABLE and that the field has a data shape applied
   *
   *
   * @return true if the base type is INFOTABLE and a data shape is set either as an aspect or locally
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public boolean hasDataShape() {
	// Any type other than INFOTABLE gives false, even if a dataShape aspect or local data shape is
	// set.
	if (this.getBaseType() == BaseTypes.INFOTABLE) {
      String aspectDataShape = this.getAspects().getStringAspect("dataShape");
      if (aspectDataShape != null)
	  {
    	  return true;
      }
     
        	
      if (this.getLocalDataShape() != null) {
    	  return true; 
      }

      return false;
    } else return false;
  }

  /**
   * Indicates whether the field base type is INFOTABLE and whether the field is a part of a ThingShape's data stream.
   *
   *
   * @return true if the base type is INFOTABLE and the aspect {@code isStreamEntry} is enabled.
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public boolean isStreamEntry() {
    if (this.getBaseType() == BaseTypes.INFOTABLE) {
      Boolean isStreamEntry = this.getAspects().getBooleanAspect("isStreamEntry");
      if (isStreamEntry != null) return isStreamEntry;
      else return false;
    } else return false;
  }
  
  /**
   * <p> Indicates whether the field can be null or empty. </p>
   * 
   * @return true if the aspect {@code isNullable} is enabled.
   */
  public boolean isNullable() {
      Boolean isNullable = this.getAspects().getBooleanAspect("isNullable");
      if (isNullable != null) return isNullable;
      else return false;
  }
  
  /**
   * <p> Utility method that checks if the field is marked for deletion. </p>
   * 
   * @return true If the aspect {@code isDeleted} is set on the field definition.
   */
  public boolean isDeleted() {
      Boolean isDeleted = this.getAspects().getBooleanAspect("isDeleted");
      if (isDeleted != null) return isDeleted;
      else return false;
  }
  
  /**
   * <p> Utility method that marks the field for deletion or removes the mark. </p>
   * 
   * @param value The value to set the aspect {@code isDeleted} to.
   */

  public void setDeleted(boolean value) {
      this.getAspects().put("isDeleted", new BooleanPrimitive(value));            
  }  

  /**
   * Indicates whether the field base type is INFOTABLE and whether the field is a data table entry.
   *
   *
   * @return true if the base type is INFOTABLE and the aspect {@code isDataTableEntry} is enabled.
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public boolean isDataTableEntry() {
    if (this.getBaseType() == BaseTypes.INFOTABLE) {
      Boolean isDataTableEntry = this.getAspects().getBooleanAspect("isDataTableEntry");
      if (isDataTableEntry != null) return isDataTableEntry;
      else return false;
    } else return false;
  }
  
  /**
   * Indicates whether the field is marked a query parameter.
   * 
   * @return true if the aspect {@code isQueryParameter} is enabled.
   * 
   * @since 8.3
   */
  @BrilabexExtensionApiMethod(since = {8,3})
  public boolean isQueryParameter() {
	      Boolean isQueryParameter = this.getAspects().getBooleanAspect("isQueryParameter");
      if (isQueryParameter != null) return isQueryParameter;
      else return false;
  }
  
  /**
   * Indicates whether the field base type is INFOTABLE and whether the field is a part of entity crawler.
   * 
   * @return true if the base type is INFOTABLE and the aspect {@code isContentCrawlerEntry} is enabled.
   * 
   * @since 8.0
   */
  @BrilabexExtensionApiMethod(since = {8,0})
  public boolean isContentCrawlerEntry() {
    if (this.getBaseType() == BaseTypes.INFOTABLE) {
      Boolean isContentCrawlerEntry = this.getAspects().getBooleanAspect("isContentCrawlerEntry");
      if (isContentCrawlerEntry != null) return isContentCrawlerEntry;
      else return false;
    } else return false;
  }

  /**
   * This returns the name of the {@link DataShapeDefinition} this field is using - if and only if the base type of this field is INFOTABLE
   *
   * @return the name of the DataShape for this field, else null if this field is not of base type INFOTABLE
   */
  @BrilabexExtensionApiMethod(since = {6,6})
  public String getDataShapeName() {
    // Only the dataShape aspect is returned; a local data shape alone gives null here.
    if (this.getBaseType() == BaseTypes.INFOTABLE) {
      return this.getAspects().getStringAspect("dataShape");
    } else return null;
  }

  /**
   * Parses and returns FieldDefinition XML.
   * @param element representation of a FieldDefinition that needs to be parsed
   * @param options see {@link SerializationOptions} for details
   * @throws Exception thrown when an unexpected condition occurs
   * @return FieldDefinition parsed from an XML representation
   */
  public static FieldDefinition fromXML(Element element, SerializationOptions options) throws Exception {
    // Before the name is read, the trimmed name attribute is rejected if it still contains
    // whitespace. " temp " passes, while "air temp" throws InvalidNameException. A missing
    // attribute reads as "" and passes.
    FieldDefinition field = new FieldDefinition();
    //verify white spaces in name
    if(WHITE_SPACE_PATTERN.matcher(element.getAttribute("name").trim()).matches())
    	throw new InvalidNameException("Field Definition Name should not contain spaces : "+element.getAttribute("name").trim());
    // The name is read before the base type so that the error below can include it.
    SerializationUtilities.readNameFromXML(element, field);

    // Set the baseType
    String sBaseType = element.getAttribute("baseType");
    // valueOf needs the exact constant name, such as "STRING". A missing attribute ("") or an
    // unknown name is rethrown with the field name and the raw value.
    try {
      field.setBaseType(BaseTypes.valueOf(sBaseType));
    } catch (Exception eType) {
      throw new Exception("Invalid Base Type for field " + field.getName() + " [" + sBaseType + "]");
    }

    // Set the ordinal
    String sOrdinal = element.getAttribute("ordinal");
    try {
      // Parsed as a double and truncated, so "2" and "2.0" give 2 and "2.7" gives 2.
      field.setOrdinal((int) Double.parseDouble(sOrdinal));
    } catch (Exception ex) {

      // A missing, blank or unparsable ordinal falls back to 0 instead of failing the load.
      field.setOrdinal(0);
    }
    // The base type is passed in here, so it must be set before the aspects are read.
    SerializationUtilities.readAspectsFromXML(element, field, field.getBaseType(), options);

    return field;
  }

  /**
   * Creates a XML Element from this FieldDefinition for to be used in saving and persistence
   * 
   * @param doc Document that will be used as the owner document to create the new element
   * @param name The name to give this element
   * @param options see {@link SerializationOptions} for details
   * @throws Exception thrown when an un-expected condition occurs
   * @return an Element
   */
  public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
    ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
    ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

    Element element = doc.createElement(name);
    SerializationUtilities.writeNameToXML(element, this);

    element.setAttribute("baseType", this.getBaseType().name());
    // Written as a plain integer string, which the double parse in fromXML reads back unchanged.
    element.setAttribute("ordinal", Integer.toString(this.getOrdinal()));
    SerializationUtilities.writeAspectsToXML(element, this, options);

    return element;
  }

  public static FieldDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
    FieldDefinition field = new FieldDefinition();

    SerializationUtilities.readNameFromJSON(jsonObject, field);

    // Set the ordinal
    try {
      // optInt returns 0 when the key is absent.
      field.setOrdinal(jsonObject.optInt("ordinal", 0));
    } catch (Exception ex) {
      field.setOrdinal(0);
    }

    // Set the baseType
    String sBaseType = jsonObject.getString("baseType");
    // getString above sits outside this try. A missing baseType key therefore surfaces as the JSON
    // library's exception, not as "Invalid Base Type".
    try {
      field.setBaseType(BaseTypes.valueOf(sBaseType));
    } catch (Exception ex) {
      throw new Exception("Invalid Base Type for field " + field.getName() + " [" + sBaseType + "]");
    }

    SerializationUtilities.readAspectsFromJSON(jsonObject, field, field.getBaseType(), options);

    return field;
  }

  public JSONObject toJSON(SerializationOptions options) throws Exception {
    ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

    JSONObject jsonObject = JSONUtilities.createJSON();
    SerializationUtilities.writeNameToJSON(jsonObject, this);

    jsonObject.put("baseType", this.getBaseType().name());
    jsonObject.put("ordinal", this.getOrdinal());
    SerializationUtilities.writeAspectsToJSON(jsonObject, this, options);
    return jsonObject;
  }

  @Override
  public ValueCollection toValueCollection() {

    ValueCollection values = super.toValueCollection();
    values.put("baseType", new StringPrimitive(this.getBaseType().name()));
    // Present only for INFOTABLE fields with a non-empty dataShape aspect.
    if (StringUtilities.isNonEmpty(this.getDataShapeName()))
      values.put("dataShape", new StringPrimitive(this.getDataShapeName()));
    // Added only when true, so a missing key means false.
    if (this.isPrimaryKey()) {
      values.put("isPrimaryKey", new BooleanPrimitive(this.isPrimaryKey()));
    }
    values.put("ordinal", new NumberPrimitive((Number) this.getOrdinal()));

    return values;
  }
  
  @Override
  public DifferenceCollection getDifferences(IDiffableObject other) {
	  DifferenceCollection difference = super.getDifferences(other);
	  if(other instanceof FieldDefinition) {
		  FieldDefinition otherFieldDef = (FieldDefinition) other;
		  
		  // The local data shape is not compared; only base type, ordinal, name/description from
		  // the base class, and aspects are.
		  difference.checkDifference(this.getBaseType(), otherFieldDef.getBaseType(), "baseType", this);
		  difference.checkDifference(this.getOrdinal(), otherFieldDef.getOrdinal(), "ordinal", this);
		  difference.checkCollectionDifference(this.getAspects(), otherFieldDef.getAspects(), "aspects", this);
	  }
	  
	  return difference;
  }
  
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof FieldDefinition)) {
      return false;
    } else {
      FieldDefinition that = (FieldDefinition)obj;
      // Aspects that were never touched (null) equal an empty collection, as getAspects() creates
      // one on first use. The local data shape is ignored.
      return this._baseType == that._baseType && 
              StringUtilities.areEquivalent(this.getName(), that.getName()) && 
              StringUtilities.areEquivalent(this.getDescription(), that.getDescription()) && 
              this._ordinal == that._ordinal && 
              ((this._aspects == null || this._aspects.isEmpty()) ? (that._aspects == null || that._aspects.isEmpty()) : this._aspects.equals(that._aspects));
    }
  }

  @Override
  public int hashCode() {
    // Ordinal and local data shape are left out of the hash, so fields that differ only in those
    // collide but still hash consistently with equal ones.
    int hash = 103951;
    if (this.getName() != null) {
      hash ^= this.getName().hashCode();
    }

    if (this.getDescription() != null) {
      // Each member is rotated differently before the XOR so that equal hashes do not cancel. With
      // name and description both "temp", a plain XOR would remove both; rotating the description
      // right by 5 keeps them apart.
      hash ^= Integer.rotateRight(this.getDescription().hashCode(), 5);
    }

    if (this._baseType != null) {
      hash ^= Integer.rotateLeft(this._baseType.hashCode(), 4);
    }

    if (this._aspects != null) {
      hash ^= Integer.reverse(Integer.rotateLeft(this._aspects.hashCode(), 9));
    }

    return hash;
  }
}
