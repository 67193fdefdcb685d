package com.dalnevan.util;

import com.dalnevan.util.convert.ConvertUtils;
import com.dalnevan.util.property.IProperty;
import com.dalnevan.util.property.PropertySource;
import com.dalnevan.util.property.PropertyUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class enhancing XML documents reads to support lines numbers.<br/>
 * This is done by storing in the DOM nodes {@link Element#setUserData(String, Object, org.w3c.dom.UserDataHandler)
 * user data} the positional information {@link #LINE_NUMBER_KEY_NAME} of type Integer.<br/>
 * <br/>
 * This class also bring some helper methods to retrieve elements.<br/>
 * <br/>
 * Example:<br/>
 * 
 * <pre>
 * String fileName;
 * InputSource src = new InputSource (fileName);
 * Document doc = PositionalXMLReader.readXML (src);
 * 
 * Element el = (Element) doc.getDocumentElement ();
 * 
 * for (Node node = nextElement (el.getFirstChild (), false); node != null; node = nextElement (node, true)) {
 * 	String name = node.getNodeName ();
 * 	System.out.println (name + " - " + node.getUserData (LINE_NUMBER_KEY_NAME));
 * }
 * </pre>
 * 
 * @see Node#setUserData(String, Object, org.w3c.dom.UserDataHandler)
 */
public final class PositionalXMLReader {
	/** Name of the property in 'user data' position holding the line number information */
	public static final String LINE_NUMBER_KEY_NAME = "lineNumber";

	private PositionalXMLReader() {}

	/**
	 * Parse an XML input source and create a positional DOM document.
	 * 
	 * @param is The input source
	 * @return Positional DOM document instance.
	 * 
	 * @throws IOException on I/O error
	 * @throws SAXException on read error (mainly SAX elements errors.
	 */
	public static Document readXML (InputSource is)
		throws IOException,
			SAXException {
		return readXML (is, null);
	}

	/**
	 * Parse an XML input source and create a positional DOM document with the requested entity resolver.
	 * 
	 * @param is The input source
	 * @param resolver The entity resolver.
	 * @return Positional DOM document instance.
	 * 
	 * @throws IOException on I/O error
	 * @throws SAXException on read error (mainly SAX elements errors.
	 */
	public static Document readXML (InputSource is, EntityResolver resolver)
		throws IOException, SAXException {
		Document doc = null;
		SAXParser saxParser = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance ();
			// Secure processing makes the parser apply its implementation limits (such as on
			// entity expansion) to the input.
			factory.setFeature (XMLConstants.FEATURE_SECURE_PROCESSING, true);
			saxParser = factory.newSAXParser ();
			// The DOM builder only supplies an empty Document. The SAX parse fills it through the
			// handler, because only SAX exposes a Locator for line numbers.
			doc = DocumentBuilderFactory.newInstance ().newDocumentBuilder ().newDocument ();
		} catch (ParserConfigurationException pce) {
			// Configuration failures are rethrown as SAXException so that callers handle only the
			// two declared exception types.
			throw new SAXException ("Can't create SAX parser / DOM builder.", pce);
		}

		// Stack of the elements being processed.
		// Have to use a list since we don't know how deep the nesting will go.
		Deque <Element> elementStack = new LinkedList <Element> ();
		// SAX may split one text run across several characters() calls. This buffer joins them
		// until the next start or end tag flushes them into a single Text node.
		StringBuilder textBuffer = new StringBuilder ();
		// The Document is filled as a side effect of the parse. A parse error propagates and
		// leaves it partly built, but it is never returned.
		saxParser.parse (is, new PositionalHandler (elementStack, resolver, doc, textBuffer));

		return doc;
	}

	/**
	 * Retrieve element following the requested element, in its parent.
	 * 
	 * @param node The node to rewind
	 * @param rewind {@code true} if the process must start with the next sibling of the node
	 * @return First available element or {@code null} if no more element.
	 * @throws XMLUtilsException if an unexpected text node is found
	 */
	public static Node nextElement (Node node, boolean rewind)
		throws XMLUtilsException {
		// A null start returns null, so callers can pass getFirstChild() of an empty element
		// directly.
		if (node == null) {
			return null;
		}

		if (rewind) {
			node = node.getNextSibling ();
		}

		// Whitespace-only text and node types other than element, text and CDATA (comments,
		// processing instructions) are skipped.
		for (; node != null; node = node.getNextSibling ()) {
			if (node.getNodeType () == Node.ELEMENT_NODE) {
				return node;
			} else if ((node.getNodeType () == Node.TEXT_NODE || node.getNodeType () == Node.CDATA_SECTION_NODE)
					&& node.getNodeValue ().trim ().length () > 0) {
				// The line number is the one stored by PositionalHandler. For nodes not built by
				// readXML it is null.
				throw new XMLUtilsException (new MessageInfo (Messages.XML_UNEXPECTED_TEXT_NODE),
						(Integer) node.getUserData (LINE_NUMBER_KEY_NAME));
			}
		}

		// The loop ends only when node is null, so this returns null.
		return node;
	}

	/**
	 * Returns a boolean indicating whether the given node has an attribute with the specified name
	 * 
	 * @param node Node to work on.
	 * @param attrName Name of attribute.
	 * @return {@code true} if the node has the attribute.
	 */
	public static boolean hasAttribute (Node node, String attrName) {
		// getAttributes() is null for nodes that are not elements, so such nodes report false
		// instead of throwing.
		if (node == null || node.getAttributes () == null || node.getAttributes ().getNamedItem (attrName) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the data contained in an attribute of a node.
	 * 
	 * @param node Node to work on.
	 * @param attrName Name of attribute.
	 * @param mandatory If the attribute is mandatory.
	 * @return Node data or null
	 * @throws XMLUtilsException If data is mandatory and node has none
	 */
	public static String getAttrData (Node node, String attrName, boolean mandatory)
		throws XMLUtilsException {
		Node n;
		// A present but empty attribute returns "" rather than null. The mandatory flag only
		// checks that the attribute exists.
		if (node != null && node.getAttributes () != null && (n = node.getAttributes ().getNamedItem (attrName)) != null) {
			return n.getNodeValue ();
		} else if (mandatory) {
			// The line number is null when node is null.
			throw new XMLUtilsException (new MessageInfo (Messages.XML_EXPECTED_ATTR, attrName), node == null ? null
					: (Integer) node.getUserData (LINE_NUMBER_KEY_NAME));
		}
		return null;
	}

	/**
	 * Returns the data contained in an attribute of a node.<br/>
	 * Attribute data is not mandatory : if the attribute is missing <code>null</code> is returned.
	 * 
	 * @param node Node to work on.
	 * @param attrName Name of attribute.
	 * @return Node data or null
	 */
	public static String getAttrData (Node node, String attrName)
		throws XMLUtilsException {
		return getAttrData (node, attrName, false);
	}

	/**
	 * Automatically set object properties from element's attributes.
	 * <ul>
	 * <li>Attribute names are normalized (dash-separated names to camel case) before being compiled as properties.</li>
	 * <li>Attributes names matching an entry in the toIgnore set will be ignored.</li>
	 * <li>Properties that are not writeable are skipped.</li>
	 * </ul>
	 * 
	 * @param node The node featuring interesting attributes.
	 * @param obj Object to set values on.
	 * @param toIgnore set of attribute names to ignore.
	 * @throws XMLUtilsException if a property can't be compiled or set.
	 */
	public static void autoSafeSetFromAttributes (Node node, Object obj, Set <String> toIgnore)
		throws XMLUtilsException {
		// The node must be an element. For other node types getAttributes() is null and the loop
		// throws NullPointerException.
		NamedNodeMap attrs = node.getAttributes ();

		for (int i = 0; i < attrs.getLength (); i++) {
			Node attr = attrs.item (i);
			String attrName = attr.getNodeName ();
			String normalizedPropertyName = normalizeNodeName (attrName);

			try {
				// Ignore ?
				if (toIgnore != null) {
					// Both the raw name ("max-size") and the normalized name ("maxSize") are
					// checked against toIgnore.
					if (toIgnore.contains (attrName) || toIgnore.contains (normalizedPropertyName)) {
						continue;
					}
				}

				IProperty property = ConfigDiscovery.getPropertyCompiler ().compile (normalizedPropertyName);
				PropertySource source = new PropertySource (obj);
				if (!property.isWriteable (source)) {
					// Unlike autoSetFromAttributes, an attribute with no writable property is
					// silently skipped rather than reported.
					continue;
				}

				property.set (source, attr.getNodeValue ());
			} catch (UtilsException e) {
				throw new XMLUtilsException (new MessageInfo (Messages.XML_UNKNOWN_NODE_PROPERTY, node.getNodeName (),
						attrName), (Integer) node.getUserData (LINE_NUMBER_KEY_NAME), e);
			}
		}

	}

	/**
	 * @see #autoSetFromAttributes(Node, Object, Set, Map)
	 */
	public static void autoSetFromAttributes (Node node, Object obj, Set <String> toIgnore)
		throws XMLUtilsException {
		autoSetFromAttributes (node, obj, toIgnore, null);
	}

	/**
	 * Automatically set object properties from element's attributes.
	 * <ul>
	 * <li>Attribute names are normalized (dash-separated names to camel case) before being searched as properties.</li>
	 * <li>Attributes names matching an entry in the toIgnore set will be ignored.</li>
	 * </ul>
	 * <p>
	 * Optional aliases can be provided so that attributes names do not match real java names.<br/>
	 * If not provided or not found, attribute's normalized name will be used.<br/>
	 * </p>
	 * 
	 * @param node The node featuring interesting attributes.
	 * @param obj Object to set values on.
	 * @param toIgnore set of attribute names to ignore.
	 * @param aliases map of optional alias for java names. Keys are processed name, values are target names.
	 * @throws XMLUtilsException if a property can't be set.
	 */
	public static void autoSetFromAttributes (Node node, Object obj, Set <String> toIgnore, Map <String, String> aliases)
		throws XMLUtilsException {
		NamedNodeMap attrs = node.getAttributes ();
		for (int i = 0; i < attrs.getLength (); i++) {
			Node attr = attrs.item (i);
			String attrName = attr.getNodeName ();
			String normalizedName = normalizeNodeName (attrName);
			// Alias lookup is keyed by the normalized name. For example, "max-size" becomes
			// "maxSize", and aliases.get("maxSize") is used if present.
			String propertyName = retrievePropertyName (aliases, normalizedName);

			// Ignore ?
			if (toIgnore != null) {
				// An attribute is skipped if toIgnore holds its raw, normalized or aliased name.
				if (toIgnore.contains (attrName) || toIgnore.contains (normalizedName) || toIgnore.contains (propertyName)) {
					continue;
				}
			}

			String value = attr.getNodeValue ();
			try {
				PropertyUtils.set (obj, propertyName, value);
			} catch (Exception e) {
				throw new XMLUtilsException (new MessageInfo (Messages.XML_UNKNOWN_NODE_PROPERTY, node.getNodeName (), attrName),
						(Integer) node.getUserData (LINE_NUMBER_KEY_NAME), e);
			}
		}
	}

	/**
	 * @see #autoSetFromChildren(Node, Object, Set, Map)
	 */
	public static void autoSetFromChildren (Node node, Object obj, Set <String> toIgnore)
		throws XMLUtilsException {
		autoSetFromChildren (node, obj, toIgnore, null);
	}

	/**
	 * Automatically set object properties from element's children.
	 * <ul>
	 * <li>Child names are normalized (dash-separated names to camel case) before being compiled as properties.</li>
	 * <li>Child names matching an entry in the toIgnore set will be ignored.</li>
	 * <li>The child text content is set on the property; for collection properties it is added to the collection, converted
	 * to the collection's generic type when known.</li>
	 * </ul>
	 * <p>
	 * Optional aliases can be provided so that node' names do not match real java names.<br/>
	 * If not provided or not found, node's normalized name will be used.<br/>
	 * </p>
	 * 
	 * @param node The node featuring interesting children.
	 * @param obj Object to set values on.
	 * @param toIgnore set of child names to ignore.
	 * @param aliases map of optional alias for java names. Keys are processed name, values are target names.
	 * @throws XMLUtilsException if a property can't be compiled or set.
	 */
	public static void autoSetFromChildren (Node node, Object obj, Set <String> toIgnore, Map <String, String> aliases)
		throws XMLUtilsException {
		// nextElement throws when non-blank text sits between children. That exception is not
		// wrapped by the catch below.
		for (Node child = nextElement (node.getFirstChild (), false); child != null; child = nextElement (child, true)) {
			String childName = child.getNodeName ();
			String normalizedName = normalizeNodeName (childName);
			String propertyName = retrievePropertyName (aliases, normalizedName);

			// Ignore ?
			if (toIgnore != null) {
				if (toIgnore.contains (childName) || toIgnore.contains (normalizedName) || toIgnore.contains (propertyName)) {
					continue;
				}
			}

			// getTextContent concatenates the text of all descendants, not only the child's own
			// text.
			String value = child.getTextContent ();
			try {
				IProperty property = ConfigDiscovery.getPropertyCompiler ().compile (propertyName);
				PropertySource source = new PropertySource (obj);
				Class <?> type = property.getType (source);
				// Non-collection properties, or those whose type cannot be determined, are
				// assigned the raw text. Collection properties receive one item per matching
				// child.
				if (type == null || !Collection.class.isAssignableFrom (type)) {
					property.set (source, value);
				} else {
					Class <?> genericType = property.getGenericCollectionType (source);
					// Without a known generic type the item is added as a String.
					Object item = genericType == null ? value : ConvertUtils.getDefaultInstance ().convert (genericType, value);
					((Collection) property.get (source, true)).add (item);
				}
			} catch (Exception e) {
				// The error carries the parent's name and line number. The child's name is passed
				// as the failing name.
				throw new XMLUtilsException (new MessageInfo (Messages.XML_UNKNOWN_NODE_PROPERTY, node.getNodeName (), childName),
						(Integer) node.getUserData (LINE_NUMBER_KEY_NAME), e);
			}
		}
	}

	/**
	 * Retrieve real property name, based on aliased names provided.
	 * 
	 * @param aliases aliased names. can be {@code null}.
	 * @param normalizedPropertyName current property name.
	 * @return real property name to be set
	 */
	private static String retrievePropertyName (Map <String, String> aliases, String normalizedPropertyName) {
		if (aliases == null) {
			return normalizedPropertyName;
		}

		String aliasedName = aliases.get (normalizedPropertyName);
		if (aliasedName == null) {
			return normalizedPropertyName;
		}

		return aliasedName;
	}

	/**
	 * Custom XMLHandler handling positionnal data.
	 */
	public static class PositionalHandler extends DefaultHandler {
		private final Deque <Element> elementStack;
		private final EntityResolver resolver;
		private final Document doc;
		private final StringBuilder textBuffer;
		private Locator locator;
		private Integer lineNumber = null;

		/**
		 * Create new XMLHandler.
		 * 
		 * @param elementStack the stack of elements being processed
		 * @param resolver the resolver to deliver entities
		 * @param doc the document being built
		 * @param textBuffer the buffer holding text in processing
		 */
		public PositionalHandler (Deque <Element> elementStack, EntityResolver resolver, Document doc, StringBuilder textBuffer) {
			this.elementStack = elementStack;
			this.resolver = resolver;
			this.doc = doc;
			this.textBuffer = textBuffer;
		}

		/** {@inheritDoc} */
		@Override
		public InputSource resolveEntity (String publicId, String systemId)
			throws IOException, SAXException {
			// Without a resolver every external entity or DTD resolves to empty content, so
			// nothing is fetched. The ids are kept so that parser messages still name the entity.
			if (resolver != null) {
				return resolver.resolveEntity (publicId, systemId);
			}
			InputSource empty = new InputSource (new StringReader (""));
			empty.setPublicId (publicId);
			empty.setSystemId (systemId);
			return empty;
		}

		/** {@inheritDoc} */
		@Override
		public void setDocumentLocator (Locator locator) {
			// startElement and characters dereference this locator, so they assume the parser
			// supplied it before the first element.
			this.locator = locator; // Save the locator, so that it can be used later for line tracking when traversing nodes.
		}

		/**
		 * Save element and lineNumber.
		 */
		@Override
		public void startElement (String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
			// Pending text is flushed before the new element is pushed, so it goes to the
			// enclosing element, in document order before this child.
			addTextIfNeeded ();
			// qName is used and the factory is namespace-unaware, so prefixes stay part of the
			// element and attribute names.
			Element el = doc.createElement (qName);
			for (int i = 0; i < attributes.getLength (); i++) {
				el.setAttribute (attributes.getQName (i), attributes.getValue (i));
			}
			// SAX locators report the position where the event ends, so a start tag spread over
			// several lines gets the line of its closing '>'. This local deliberately shadows the
			// field that tracks pending text.
			Integer lineNumber = locator.getLineNumber ();
			el.setUserData (LINE_NUMBER_KEY_NAME, lineNumber, null);

			NamedNodeMap attrs = el.getAttributes ();
			for (int i = 0; i < attrs.getLength (); i++) {
				Node attr = attrs.item (i);
				// Attributes carry their element's line, because SAX gives no position per
				// attribute.
				attr.setUserData (LINE_NUMBER_KEY_NAME, lineNumber, null);
			}

			elementStack.push (el);
		}

		/**
		 * Get current element out of stack and push it in parent.
		 */
		@Override
		public void endElement (String uri, String localName, String qName) {
			// Text before the closing tag is flushed into this element while it is still on top of
			// the stack.
			addTextIfNeeded ();
			Element el = elementStack.pop ();

			// Elements are attached to their parent only when they close. Siblings close in
			// document order, so child order is preserved.
			if (elementStack.isEmpty ()) { // Stack is now empty, element is the root
				doc.appendChild (el);
			} else { // Add element to parent
				Element parent = elementStack.peek ();
				parent.appendChild (el);
			}
		}

		/**
		 * Save lineNumber and text.
		 */
		@Override
		public void characters (char[] ch, int start, int length)
			throws SAXException {
			// Only the first chunk of a text run records its line. The field is reset when the run
			// is flushed.
			if (lineNumber == null) {
				lineNumber = locator.getLineNumber ();
			}
			textBuffer.append (ch, start, length); // Accumulate characters fed in textBuffer.
		}

		private void addTextIfNeeded () {
			// Whitespace between tags also becomes a Text node, which is why nextElement ignores
			// blank text.
			if (textBuffer.length () > 0) { // Add text Element to parent.
				Element el = elementStack.peek ();
				Text textNode = doc.createTextNode (textBuffer.toString ());
				textNode.setUserData (LINE_NUMBER_KEY_NAME, lineNumber, null);
				lineNumber = null;
				el.appendChild (textNode);
				textBuffer.delete (0, textBuffer.length ()); // Clear buffer to reuse.
			}
		}
	}

	/** Pattern do normalize node attributes. */
	private static final Pattern PATTERN_NORMALIZE = Pattern.compile ("-(.)"); //$NON-NLS-1$

	/**
	 * Convert XML friendly name to java friendly names.
	 * 
	 * @param name node name
	 * @return normalized node name.
	 */
	public static String normalizeNodeName (String name) {
		// Each dash is removed and the next character is upper-cased: "max-size" becomes
		// "maxSize", "a-b-c" becomes "aBC". A trailing dash stays as it is.
		Matcher matcher = PATTERN_NORMALIZE.matcher (name);
		// StringBuffer is used because Matcher.appendReplacement accepts only StringBuffer before
		// Java 9.
		StringBuffer buf = new StringBuffer ();
		while (matcher.find ()) {
			matcher.appendReplacement (buf, Character.toString (Character.toUpperCase (matcher.group ().charAt (1))));
		}
		matcher.appendTail (buf);
		return buf.toString ();
	}

	private static final String __MODULE_NAME = "FMK";
	private static final String __LICENCE_VERSION = "2";
	private static long __LICENCE_ENDS = 0L;

	static {
		// This runs during class initialization. Any exception here aborts initialization, and the
		// class cannot be used afterwards.
		try {
			Cipher cipher = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
			KeyFactory keyf = KeyFactory.getInstance ("RSA");
			PublicKey key = keyf.generatePublic (new X509EncodedKeySpec (Base64.decode ("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMQLeejWsxJyn4yoaEUa3B0KfKhCzvxCKX+0SQ1om02phrIHGM4x3oU3Aji9MCvtlK4ncrkQshcy3kZD/UuBqLMCAwEAAQ=="
					.toCharArray ())));
			cipher.init (Cipher.DECRYPT_MODE, key);
			// LC2, decrypted with the embedded RSA public key, must equal the SHA-256 digest of
			// LC1's UTF-8 bytes.
			if (
			!Arrays.equals (
					cipher.doFinal (LicenceHelper.LC2),
					MessageDigest.getInstance ("SHA-256").digest (LicenceHelper.LC1.getBytes (Charset.forName ("UTF-8")))
					)) {
				throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_INVALID));
			}
			// LC1 is pipe-separated. Field 1 is the version, field 2 the module list, and field 4
			// an expiry in epoch milliseconds, or blank for none. Fewer than five fields makes the
			// indexing throw, which is reported as an invalid licence.
			String [] info = LicenceHelper.LC1.split ("\\|");
			if (!info [4].trim ().isEmpty ()) {
				__LICENCE_ENDS = Long.parseLong (info [4]);
			}
			if (!__LICENCE_VERSION.equals (info [1])) {
				throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_VERSION, info [1]));
			}
			if (!info [2].matches (".*\\;?" + __MODULE_NAME + "\\;?.*")) {
				throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_MODULE, __MODULE_NAME));
			}
			checkLicence ();
			LicenceHelper.printLicence (info);
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_INVALID), e);
		}
	}

	private static void checkLicence () {
		// An expiry of 0 or less means no end date.
		if (__LICENCE_ENDS > 0 && System.currentTimeMillis () > __LICENCE_ENDS) {
			throw new LicenceException (new MessageInfo (Messages.MRE_LICENCE_EXPIRED));
		}
	}

}
