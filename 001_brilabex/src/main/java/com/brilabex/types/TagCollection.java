package com.brilabex.types;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of tags. The text form is "vocabulary:term" per tag, comma-separated; the JSON form is
 * [{"vocabulary":v,"vocabularyTerm":t},...].
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class TagCollection extends ArrayList<TagLink> {

	private static final long serialVersionUID = 1L;

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public TagCollection() {
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int getLength() {
		return size();
	}

	// Orders by the text form, ignoring case as TagLink.equals does.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int compareTo(TagCollection value) {
		return toString().compareToIgnoreCase(value.toString());
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public TagCollection clone() {
		// Copies each link, so a clone's links can be changed without changing this collection.
		TagCollection tags = new TagCollection();
		for (TagLink tag : this) {
			tags.add(new TagLink(tag.getVocabulary(), tag.getVocabularyTerm()));
		}
		return tags;
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String toString() {
		return stream().map(TagLink::toString).collect(Collectors.joining(","));
	}

	// Null or blank text gives an empty collection; each part goes through TagLink.fromString.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static TagCollection fromString(String value) {
		TagCollection tags = new TagCollection();
		if (value != null && !value.trim().isEmpty()) {
			for (String tag : value.split(",")) {
				tags.add(TagLink.fromString(tag));
			}
		}
		return tags;
	}

	public static TagCollection fromJSON(JSONArray array) {
		TagCollection tags = new TagCollection();
		for (int i = 0; i < array.length(); i++) {
			JSONObject tag = array.getJSONObject(i);
			tags.add(new TagLink(tag.getString("vocabulary"), tag.getString("vocabularyTerm")));
		}
		return tags;
	}

	public JSONArray toJSON() {
		JSONArray array = JSONUtilities.createJSONArray();
		for (TagLink tag : this) {
			array.put(JSONUtilities.createJSON().put("vocabulary", tag.getVocabulary()).put("vocabularyTerm", tag.getVocabularyTerm()));
		}
		return array;
	}
}
