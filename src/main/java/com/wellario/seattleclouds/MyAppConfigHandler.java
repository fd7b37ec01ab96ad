/*
 * Turns an app.xml configuration document, fed through SAX callbacks, into one MyAppConfig that
 * getConfig returns after parsing. startDocument must run first, because it creates the config and
 * the text buffer that every other callback uses. Elements that carry only attributes are handled
 * in startElement. Text content is gathered by characters into the shared builder and consumed in
 * endElement, which empties the builder after each end tag. A page element makes currentPageId the
 * target for the field, webalbum and webpicture elements that follow it, and a webpicture collects
 * its title, file and caption children before it is appended to that page.
 */
package com.wellario.seattleclouds;

import android.util.Log;

import com.wellario.seattleclouds.mosaic.ImgMetadata;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyAppConfigHandler extends DefaultHandler {
	
	private final static String TAG = "MyAppConfigHandler";
	private MyAppConfig config;
	private String currentId;
	private String currentPageId;
	/**
	 * Holds text gathered since the previous end tag and is cleared at the end of every element,
	 * so for a prop it holds the prop's text plus any whitespace that came before its start tag.
	 */
	private StringBuilder builder;
	/**
	 * Non-null only between a webpicture start tag and its end tag; title, file and caption end
	 * tags are recorded only while it is set.
	 */
	private ImgMetadata currentMosaicImage;
	
	public MyAppConfig getConfig(){
		return this.config;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		this.config=new MyAppConfig();
		this.builder=new StringBuilder(); 		
  	}
	
	@Override
	public void startElement(String uri, String localName,
			String name, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equalsIgnoreCase("prop")) {
			this.currentId=attributes.getValue("id");
		}else if (localName.equalsIgnoreCase("template")) {
			this.config.setTemplateId(attributes.getValue("id"));
			this.config.setDefaultPageTransition(attributes.getValue("defaultPageTransition"));
		}else if (localName.equalsIgnoreCase("admobpublisher")) {
			String pubId=attributes.getValue("id");
			// A missing or blank id leaves any publisher id set earlier unchanged.
			if (pubId==null || pubId.trim().equals("")) return;
			this.config.setPublisherId(pubId);
		}else if (localName.equalsIgnoreCase("sentpageid")) {
			String id=attributes.getValue("id");
			if (id==null || id.trim().equals("")) return;
			this.config.setSentPageId(id);
		}else if (localName.equalsIgnoreCase("page")) {
			this.currentPageId=attributes.getValue("id");
			Page apage=new Page(this.currentPageId);
			apage.setSlidepageid(attributes.getValue("slidepageid"));
			apage.setSlidetransition(attributes.getValue("slidetransition"));
			apage.setTransition(attributes.getValue("transition"));
			apage.setPagetype(attributes.getValue("type"));
			apage.setHeaderimage(attributes.getValue("headerimage"));
			apage.setSubmitbutton(attributes.getValue("submitbutton"));
			apage.setConfirmmessage(attributes.getValue("confirmmessage"));
			apage.setNextpage(attributes.getValue("nextpage"));
			apage.setSendtoaddress(attributes.getValue("sendtoaddress"));
			apage.setHasreviews(attributes.getValue("hasreviews"));
			apage.setHassend(attributes.getValue("hassend"));
			apage.setHasfields(attributes.getValue("hasfields"));
			apage.setTopad(attributes.getValue("topad"));
			apage.setBottomad(attributes.getValue("bottomad"));
			apage.setTopAdType(attributes.getValue("topadtype"));
			apage.setBottomAdType(attributes.getValue("bottomadtype"));
			apage.setBarTitle(attributes.getValue("title"));
			apage.setGlobeSourceType(attributes.getValue("sourcetype"));
			apage.setGlobeLocationsURL(attributes.getValue("xmlurl"));
			apage.setGlobeLocationImage(attributes.getValue("locationimage"));
			apage.setFbpageid(attributes.getValue("fbpageid"));
			// URL-decodes the attributes that may carry encoded text, so Send%20now becomes Send
			// now and a plus sign becomes a space; UTF-8 support is required on every Java
			// platform, so the catch is not expected to run.
			try{
				if (apage.getNextpage()!=null)
					apage.setNextpage(URLDecoder.decode(apage.getNextpage(),"UTF-8"));
				if (apage.getSubmitbutton()!=null)
					apage.setSubmitbutton(URLDecoder.decode(apage.getSubmitbutton(),"UTF-8"));
				if (apage.getConfirmmessage()!=null)
					apage.setConfirmmessage(URLDecoder.decode(apage.getConfirmmessage(),"UTF-8"));
				if (apage.getGlobeLocationsURL()!=null)
					apage.setGlobeLocationsURL(URLDecoder.decode(apage.getGlobeLocationsURL(),"UTF-8"));
			}catch (UnsupportedEncodingException e){
				Log.e(TAG,"UTF-8 is not a valid encoding string");
			}
			// Pages are keyed by id, so a later page with the same id replaces the earlier one.
			this.config.getPages().put(apage.getPageid(), apage);
		}else if (localName.equalsIgnoreCase("field")) {
			if (this.config.getPages()==null) return;
			// Fields attach to the most recently started page; a field whose page id is not in the
			// map is dropped.
			Page apage=this.config.getPages().get(this.currentPageId);
			if (apage==null) return;
			Field afield=new Field(attributes.getValue("id"));
			afield.setFieldType(attributes.getValue("type"));
			afield.setFieldLabel(attributes.getValue("label"));
			afield.setFieldRequired(attributes.getValue("required"));
			apage.getFields().add(afield);
		}else if (localName.equalsIgnoreCase("webalbum")) {
			if (this.config.getPages()==null) return;
			Page apage=this.config.getPages().get(this.currentPageId);
			apage.setBarTitle(attributes.getValue("title"));
			// Starting a webalbum gives its page a fresh image list, so pictures from an earlier
			// album on the same page are discarded.
			apage.mosaicImages=new ArrayList<ImgMetadata>();
		}else if (localName.equalsIgnoreCase("webpicture")) {
			this.currentMosaicImage=new ImgMetadata();
		}
  	}
	
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one text node in several chunks, so text is appended rather than
		// assigned.
		this.builder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("prop")) {
			// Keyed by the id captured at the prop start tag; trimming strips the surrounding
			// whitespace that the builder also holds.
			this.config.getProps().put(this.currentId, this.builder.toString().trim());
		}else if (this.currentMosaicImage!=null && localName.equalsIgnoreCase("title")) {
			// Title and caption are stored untrimmed, unlike file names.
			this.currentMosaicImage.title=this.builder.toString();
			
		}else if (this.currentMosaicImage!=null && localName.equalsIgnoreCase("file")) {
			this.currentMosaicImage.filename=this.builder.toString().trim();
			
		}else if (this.currentMosaicImage!=null && localName.equalsIgnoreCase("caption")) {
			this.currentMosaicImage.caption=this.builder.toString();
			
		}else if (localName.equalsIgnoreCase("webpicture")) {
			Page apage=this.config.getPages().get(this.currentPageId);
			apage.mosaicImages.add(this.currentMosaicImage);
			this.currentMosaicImage=null;
		}

		// Emptied after every end tag so each element's text starts fresh; an element with child
		// elements therefore sees only the text after its last child.
		this.builder.setLength(0);
	}
	
}
