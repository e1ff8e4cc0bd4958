/*
 * Builds a list of Sequence records from notice XML through SAX callbacks and hands it to the
 * UpdateManager when the document ends. Each "notice" start tag appends a new record, character
 * data gathers in one shared buffer, and each end tag whose local name matches a known field
 * stores the trimmed text in the current record. startDocument creates the buffer and list, so it
 * must run first; the parser calls it first. Tag names match case-insensitively.
 */
package com.evlerex.android.download;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NoticeXmlHandler extends DefaultHandler {
	private final UpdateManager listener;
	private List<Sequence> list;
	private Sequence notice = null;
	private StringBuilder text;

	public NoticeXmlHandler(UpdateManager listener) {
		super();
		this.listener = listener;
	}

	/**
	 * SAX may split one element's text over several calls, so text only accumulates here and is
	 * read and cleared at the end tag.
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		for (int i = start; i < start + length; i++) {
			text.append(ch[i]);
		}
	}

	@Override
	public void endDocument() {
		// The list is empty when the document had no notice elements; with a null listener it is
		// dropped.
		if(listener != null) listener.setUpdates(list);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	{
		// Elements before the first notice are ignored. notice is never reset, so matching elements
		// after a notice closes still go to the last notice.
		if(notice != null) {
			if(localName.equalsIgnoreCase("seq")) {
				notice.setSeq(text.toString().trim());
			}
			else if (localName.equalsIgnoreCase("type")) {
				notice.setType(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("title")) {
				notice.setTitle(text.toString().trim());
			}
			else if (localName.equalsIgnoreCase("content")) {
				// Turns each two-character backslash-n sequence into a real line break.
				String content = text.toString().trim().replace("\\n", "\n");
				notice.setContent(content);
			}
			else if(localName.equalsIgnoreCase("body")) {
				String content = text.toString().trim().replace("\\n", "\n");
				notice.setBody(content);
			}
			else if(localName.equalsIgnoreCase("linkURL")) {
				notice.setLinkUrl(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("download")) {
				notice.setDownload(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("updateVersion")) {
				notice.setUpdateVersion(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("updateVersionName")) {
				notice.setUpdateVersionName(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("osVersion")) {
				notice.setOsVersions(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("appVersion")) {
				notice.setAppVersions(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("expsStartDate")) {
				notice.setStartDate(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("expsEndDate")) {
				notice.setEndDate(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("expsStartTime")) {
				notice.setStartTime(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("expsEndTime")) {
				notice.setEndTime(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("closedOPT")) {
				notice.setClosedOption(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("provide")) {
				notice.setProvide(text.toString().trim());
			}
			else if(localName.equalsIgnoreCase("required")) {
				notice.setRequired(text.toString().trim());
			}
		}
		// The buffer is cleared only at end tags, so text between an opening tag and a nested
		// opening tag joins the nested element's text; trim removes it only when it is whitespace.
		text.setLength(0);
	}

	@Override
	public void startDocument() {
		text = new StringBuilder();
		list = new ArrayList<Sequence>();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr)
			throws SAXException {
		super.startElement(namespaceURI, localName, qName, attr);
		if(localName.equalsIgnoreCase("notice")) {
			notice = new Sequence();
			// The record is added at its start tag, so fields set later at end tags already show
			// in the list.
			list.add(notice);
		}
	}
}
