/*
 * Collects an app's configuration while it is parsed: pages keyed by page id, props keyed by prop
 * id, and a few scalar settings that have setters but no getters here.
 */
package com.wellario.seattleclouds;

import java.util.HashMap;

/**
 * An app's configuration as read from its app.xml: its pages by id and its props.
 */
public class MyAppConfig {

	private String templateId;
	private String defaultPageTransition;
	private String publisherId;
	private String sentPageId;
	/**
	 * The getters return these maps themselves, so whoever fills the config adds to them in place.
	 */
	private HashMap<String, Page> pages = new HashMap<String, Page>();
	private HashMap<String, String> props = new HashMap<String, String>();

	public HashMap<String, Page> getPages() {
		return pages;
	}

	public HashMap<String, String> getProps() {
		return props;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public void setDefaultPageTransition(String defaultPageTransition) {
		this.defaultPageTransition = defaultPageTransition;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public void setSentPageId(String sentPageId) {
		this.sentPageId = sentPageId;
	}
}
