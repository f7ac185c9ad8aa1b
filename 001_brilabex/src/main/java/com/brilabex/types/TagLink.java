/*
 * Holds a vocabulary and a term that are compared without regard to case, and converts to and from
 * the "vocabulary:term" text form and a two-entry ValueCollection. fromString splits the text at
 * the first colon and hands both trimmed halves to valueOf. valueOf rejects an empty vocabulary
 * and stores an empty term as "???". The constructors and setters skip those checks, so either
 * field can be null or empty. equals and hashCode both ignore case, so they stay consistent when a
 * TagLink is used as a map key.
 */
package com.brilabex.types;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Locale;

@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public final class TagLink {
	
    private String vocabulary;
    private String vocabularyTerm;
    
	@BrilabexExtensionApiMethod(since = {6,6})
	public String getVocabulary() {
		return vocabulary;
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public void setVocabulary(String vocabulary) {
		this.vocabulary = vocabulary;
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public String getVocabularyTerm() {
		return vocabularyTerm;
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public void setVocabularyTerm(String vocabularyTerm) {
		this.vocabularyTerm = vocabularyTerm;
	}
  
    public TagLink() {}
    public TagLink(String vocabulary, String term) {
        this.vocabulary = vocabulary;
        this.vocabularyTerm = term;
    }

	@Override
	@BrilabexExtensionApiMethod(since = {6,6})
    public boolean equals(Object object) 
    {
        if (object == null)
            return false;
        
        if (!(object instanceof TagLink))
            return false;
        
        TagLink tag = (TagLink) object;

        // Two vocabularies match only if both are null or they are equal ignoring case. The terms
        // then follow the same rule. For example, "Color:RED" equals "color:red", but a null
        // vocabulary never equals a non-null one.
        if (tag.vocabulary == null)
        {
            if (this.vocabulary == null) {
                if (tag.vocabularyTerm == null)
                    return (this.vocabularyTerm == null);
                else
                    return (tag.vocabularyTerm.equalsIgnoreCase(this.vocabularyTerm));
            }
            return false;
        }
        else if (this.vocabulary != null)
        {
            if (tag.vocabulary.equalsIgnoreCase(this.vocabulary)) {
                if (tag.vocabularyTerm == null)
                    return (this.vocabularyTerm == null);
                else
                    return (tag.vocabularyTerm.equalsIgnoreCase(this.vocabularyTerm));
            }
        }
        
        return false;
    }    
	
	// Builds the other tag with the constructor rather than valueOf, so an empty vocabulary is not
	// rejected and an empty term is compared as it is, without becoming "???".
	@BrilabexExtensionApiMethod(since = {6,6})
    public boolean equals(String vocabularyName, String vocabularyTermName) 
    {
        return equals(new TagLink(vocabularyName, vocabularyTermName));
    }
	
	@Override
	public int hashCode() {
		// Null parts add nothing. Parts are hashed in lower case, as equals ignores case. The term
		// hash is bit-reversed, so swapping the vocabulary and term values generally changes the hash.
		int hash = 3096679;
		if (vocabulary != null) hash ^= vocabulary.toLowerCase(Locale.ROOT).hashCode();
		if (vocabularyTerm != null) hash ^= Integer.reverse(vocabularyTerm.toLowerCase(Locale.ROOT).hashCode());
		
		return hash;
	}    
	
	@BrilabexExtensionApiMethod(since = {6,6})
    public ValueCollection toValueCollection()
    {
        // Null fields are still wrapped, so the collection always holds both keys even when a part
        // is unset.
        ValueCollection values = new ValueCollection();
        
		values.put("vocabulary", new StringPrimitive(this.vocabulary));
		values.put("vocabularyTerm", new StringPrimitive(this.vocabularyTerm));
        
        return values;
    }        
	
	@Override
	@BrilabexExtensionApiMethod(since = {6,6})
    public String toString()
    {
        // Null parts print as the text "null", so a tag with no term renders as "color:null".
        StringBuilder sbTag = new StringBuilder(String.valueOf(this.vocabulary));
        sbTag.append(":");
        sbTag.append(this.vocabularyTerm);
        
        return sbTag.toString();
    }
    
	@BrilabexExtensionApiMethod(since = {6,6})
    public static TagLink fromString(String tag)
    {
        // The limit of 2 keeps any later colons in the term, so "unit:m:s" gives vocabulary "unit"
        // and term "m:s". Text with no colon yields one part and is rejected.
        String[] sParts = tag.split(":", 2);
            
        if (sParts.length == 1) {
            if (tag.contains(":"))
                return TagLink.valueOf(sParts[0].trim(), "???");
            else
                throw new IllegalArgumentException("Invalid Tag Link");
        }
        else {
            return TagLink.valueOf(sParts[0].trim(), sParts[1].trim());
        }
    }
    
	@BrilabexExtensionApiMethod(since = {6,6})
    public static TagLink valueOf(String vocabulary, String term)
    {
        // A null vocabulary or term fails here with a NullPointerException rather than the
        // IllegalArgumentException. Only an empty term is replaced; a term made only of spaces is
        // kept as it is.
        if (vocabulary.isEmpty()) 
            throw new IllegalArgumentException("Vocabulary must be specified");
        
        String termRep = term;
        if (termRep.isEmpty()) termRep = "???";
        
        return new TagLink(vocabulary, termRep);
    }
}
