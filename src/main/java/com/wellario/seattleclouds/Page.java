/*
 * Holds the attributes of one app page as strings, together with its feedback fields and, for
 * mosaic pages, its images. Values are stored as given with no parsing, so flags such as hasfields
 * or hassend stay strings. A page is created with its id and then filled through the setters and
 * by adding to fields. Many attributes have only a setter and no getter here.
 */
package com.wellario.seattleclouds;

import com.wellario.seattleclouds.mosaic.ImgMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an app, as app.xml describes it, with its feedback fields and mosaic images.
 */
public class Page {

	private String pageid;
	private String pagetype;
	private String headerimage;
	private String submitbutton;
	private String confirmmessage;
	private String nextpage;
	private String sendtoaddress;
	private String globeLocationsURL;
	private String slidepageid;
	private String slidetransition;
	private String transition;
	private String hasreviews;
	private String hassend;
	private String hasfields;
	private String topad;
	private String bottomad;
	private String topAdType;
	private String bottomAdType;
	private String barTitle;
	private String globeSourceType;
	private String globeLocationImage;
	private String fbpageid;
	/**
	 * Starts empty, is public and is returned as is by getFields, so entries are added to this
	 * same list and it is not null unless reassigned.
	 */
	public List<Field> fields = new ArrayList<Field>();
	/**
	 * Unlike fields, this starts null and stays null until a list is assigned, so readers must
	 * allow for null on pages without mosaic images.
	 */
	public List<ImgMetadata> mosaicImages;

	/**
	 * The id can only be set here; tests look a page up in MyAppConfig.getPages under this same
	 * id.
	 */
	public Page(String pageid) {
		this.pageid = pageid;
	}

	public String getPageid() {
		return pageid;
	}

	/**
	 * Returns the live list, so changes through it change the page.
	 */
	public List<Field> getFields() {
		return fields;
	}

	public String getPagetype() {
		return pagetype;
	}

	public String getHeaderimage() {
		return headerimage;
	}

	public String getSubmitbutton() {
		return submitbutton;
	}

	public String getConfirmmessage() {
		return confirmmessage;
	}

	public String getNextpage() {
		return nextpage;
	}

	public String getSendtoaddress() {
		return sendtoaddress;
	}

	public String getGlobeLocationsURL() {
		return globeLocationsURL;
	}

	public void setPagetype(String pagetype) {
		this.pagetype = pagetype;
	}

	public void setHeaderimage(String headerimage) {
		this.headerimage = headerimage;
	}

	public void setSubmitbutton(String submitbutton) {
		this.submitbutton = submitbutton;
	}

	public void setConfirmmessage(String confirmmessage) {
		this.confirmmessage = confirmmessage;
	}

	public void setNextpage(String nextpage) {
		this.nextpage = nextpage;
	}

	public void setSendtoaddress(String sendtoaddress) {
		this.sendtoaddress = sendtoaddress;
	}

	public void setGlobeLocationsURL(String globeLocationsURL) {
		this.globeLocationsURL = globeLocationsURL;
	}

	public void setSlidepageid(String slidepageid) {
		this.slidepageid = slidepageid;
	}

	public void setSlidetransition(String slidetransition) {
		this.slidetransition = slidetransition;
	}

	public void setTransition(String transition) {
		this.transition = transition;
	}

	public void setHasreviews(String hasreviews) {
		this.hasreviews = hasreviews;
	}

	public void setHassend(String hassend) {
		this.hassend = hassend;
	}

	public void setHasfields(String hasfields) {
		this.hasfields = hasfields;
	}

	public void setTopad(String topad) {
		this.topad = topad;
	}

	public void setBottomad(String bottomad) {
		this.bottomad = bottomad;
	}

	public void setTopAdType(String topAdType) {
		this.topAdType = topAdType;
	}

	public void setBottomAdType(String bottomAdType) {
		this.bottomAdType = bottomAdType;
	}

	public void setBarTitle(String barTitle) {
		this.barTitle = barTitle;
	}

	public void setGlobeSourceType(String globeSourceType) {
		this.globeSourceType = globeSourceType;
	}

	public void setGlobeLocationImage(String globeLocationImage) {
		this.globeLocationImage = globeLocationImage;
	}

	public void setFbpageid(String fbpageid) {
		this.fbpageid = fbpageid;
	}
}
