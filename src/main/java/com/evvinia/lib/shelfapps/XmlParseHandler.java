/*
 * SAX handler that passes each element and attribute found inside the first target element to
 * onElementEnd, together with its parent's name and its text. The buffer collects text between the
 * last start tag and an end tag, and the stack supplies parent names. Nothing is forwarded before
 * the target opens, after it closes, or while cursor is null. parse and parseString reset state,
 * parse with external entities resolved to empty input, and return an error message, or null on
 * success.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import java.io.StringReader;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseHandler 
	extends DefaultHandler
{
	
	public boolean namespaceAware = false;
	public boolean inTargetElement = false;
	public boolean targetFound = false;
	public MatrixCursor cursor = null;
	public List<Integer> intValues = null;
	public List<String> strValues = null;

	protected String targetElement = "";
	protected String parseError = null;

	/**
	 * Cleared at every start tag. Example: for <a>x<b>y</b>z</a>, element b gets "y" and element a
	 * gets "yz".
	 */
	private StringBuffer sb = new StringBuffer();
	private Stack<String> elementStack = new Stack<String>();

	public XmlParseHandler() {} 

	public String parse(InputSource is) {
		return parseInternal(is);
	}
	public String parseString(String xml) {
		InputSource is = new InputSource(new StringReader(xml));
		return parseInternal(is);
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Accumulate the values
		sb.append(ch, start, length);
	}
	@Override
	public void endElement(String uri, String aName, String qName) {
		// local name when namespace aware, else the qualified name without its prefix ("dc:")
		String elementName = namespaceAware ? aName : qName.substring(qName.indexOf(':') + 1);
		if (elementName.length() == 0) elementName = qName;

		// Popping first leaves the parent on top, so it can be read next.
		elementStack.pop();
		String parentName = "";
		if (elementStack.size() > 0) parentName = elementStack.lastElement();
		
		if (targetFound || cursor == null)  return;
		if (!inTargetElement) return;

		//stop processing once the target element closes
		if (elementName.equalsIgnoreCase(targetElement)) {
			targetFound = true;
			return;
		}

		//parse this element
		String value = sb.toString();		
		try {
			onElementEnd(elementName, parentName, value);
		} catch (Exception e) {
			// Errors here do not stop the parse. The last message is kept and returned by
			// parseInternal.
			parseError = e.getMessage();
		}
	}
	@Override
	public void startElement(String uri, String aName, String qName, Attributes attrs)
			throws SAXException {
		// Clear the text buffer and track the element
		String elementName = namespaceAware ? aName : qName.substring(qName.indexOf(':') + 1);
		if (elementName.length() == 0) elementName = qName;
		sb.setLength(0);
		String parentName = "";
		if (elementStack.size() > 0) parentName = elementStack.lastElement();
		elementStack.push(elementName);

		// Once targetFound is set, a later element with the target name does not re-enter.
		if (elementName.equalsIgnoreCase(targetElement)) {
			if (!targetFound) inTargetElement = true;
		}

		// Runs for every element, inside or outside the target.
		onChildStart(elementName, parentName);
        if (targetFound || cursor == null || !inTargetElement) return;
        // Attributes, including the target's own, are forwarded as elements whose parent is the
        // current element. Unlike in endElement, a failure here aborts the parse as a
        // SAXException.
        for (int i=0; i<attrs.getLength(); i++) {
        	try {
				onElementEnd(attrs.getQName(i).substring(attrs.getQName(i).indexOf(':') + 1), elementName, attrs.getValue(i));
			} catch (Exception e) {
				throw new SAXException(e);
			}
        }
	}
    private static XMLReader createXmlReader() throws SAXException, ParserConfigurationException {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        final SAXParser parser = factory.newSAXParser();

        return parser.getXMLReader();
    }
	/**
	 * Reset parsing back to original state
	 */
	protected void reset() {
		inTargetElement = false;
		targetFound = false;
		elementStack.clear();
		parseError = null;
	}

	private String parseInternal(InputSource is)
	{
		reset();

        try {
			XMLReader reader = createXmlReader();
			reader.setContentHandler(this);
			// never resolve external entities
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// External entities resolve to empty input, so nothing outside the document is
					// read.
					return new InputSource(new StringReader(""));
				}
			});

			// parse the document
			reader.parse(is);
		} catch (Exception e) {
			// The exception's message is returned in place of parseError.
			return e.getMessage();
		}
		return parseError;
	}

	protected void onChildStart(String elementName, String parentName)
	{
		onElementOpened(elementName);
	}
	protected void onElementOpened(String elementName) {

	}
	protected void onElementEnd(String elementName, String parentName, String value)
		throws Exception
	{
		// Subclasses override this. The base version throws, and endElement records the exception
		// as parseError.
		throw new NullPointerException();
	}
	protected void addValue(Integer fldId, int flg, String fldValue, boolean isFirstParent)
	{
		// Each field is written into cursor, intValues and strValues by
		// BookInfoLookup.addLookupField.
		BookInfoLookup.addLookupField(cursor, intValues, strValues, fldId, flg, fldValue, isFirstParent, false);
	}
}
