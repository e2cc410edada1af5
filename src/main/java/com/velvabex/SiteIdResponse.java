/*
 * Holds the JSON body of a site lookup as read by Gson, with fields matched to JSON keys by name
 * and read through package-private accessors. The "@odata.context" key is not a valid Java
 * identifier, so an annotation maps it to _odata_context. The host name lives in the nested
 * SiteCollection object, and get_hostname, set_hostname and toString all dereference
 * siteCollection, so they throw NullPointerException when it is null.
 */
package com.velvabex;

import com.google.gson.annotations.SerializedName;

public class SiteIdResponse {
	@SerializedName("@odata.context")
	String _odata_context;
	String createdDateTime;
	String description;
	String id;
	String lastModifiedDateTime;
	String name;
	String webUrl;
	String displayName;
	Root root;
	SiteCollection siteCollection;

	String get__odata_context() {
		return _odata_context;
	}

	void set__odata_context(String _odata_context) {
		this._odata_context = _odata_context;
	}

	String get_createdDateTime() {
		return createdDateTime;
	}

	void set_createdDateTime(String createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	String get_description() {
		return description;
	}

	void set_description(String description) {
		this.description = description;
	}

	String get_id() {
		return id;
	}

	void set_id(String id) {
		this.id = id;
	}

	String get_lastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	void set_lastModifiedDateTime(String lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	String get_name() {
		return name;
	}

	void set_name(String name) {
		this.name = name;
	}

	String get_webUrl() {
		return webUrl;
	}

	void set_webUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	String get_displayName() {
		return displayName;
	}

	void set_displayName(String displayName) {
		this.displayName = displayName;
	}

	String get_hostname() {
		return siteCollection.hostname;
	}

	void set_hostname(String hostname) {
		siteCollection.hostname = hostname;
	}

	@Override
	public String toString() {
		return "SiteIdResponse [_odata_context=" + _odata_context + ",\n" + "createdDateTime=" + createdDateTime + ",\n"
				+ "description=" + description + ",\n" + "id=" + id + ",\n" + "lastModifiedDateTime="
				+ lastModifiedDateTime + ",\n" + "name=" + name + ",\n" + "webUrl=" + webUrl + ",\n" + "displayName="
				+ displayName + ",\n" + "root={},\n" + "siteCollection.hostName=" + siteCollection.hostname + "]";
	}

	/**
	 * Has no fields, so Gson drops any content under "root"; toString prints it as {}.
	 */
	class Root {
	}

	/**
	 * An inner, non-static class that holds only the host name.
	 */
	class SiteCollection {
		String hostname;
	}

}
