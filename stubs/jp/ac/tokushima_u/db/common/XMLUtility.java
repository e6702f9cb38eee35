/*
 * Stand-in for the records system's library (jp.ac.tokushima_u.db.common.XMLUtility), which no registry serves.
 * Written from the calls of the handlers in com.valronor.scopus: retrievers that walk a DOM tree of the JDK's parser.
 */
package jp.ac.tokushima_u.db.common;

import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtility {
	/** A node of the tree: an element, an attribute or a piece of text. */
	public static class XMLNode {
		protected final Node node;
		public XMLNode(Node node) { this.node = node; }
		/** The qualified name as written, e.g. prism:url. */
		public String name() { return node.getNodeName(); }
		/** An element's own text (not its descendants'), an attribute's value, a text's content. */
		public String text() {
			if ( node.getNodeType() != Node.ELEMENT_NODE ) { return node.getNodeValue(); }
			StringBuilder sb = new StringBuilder();
			for ( Node n = node.getFirstChild(); n != null; n = n.getNextSibling() ) {
				if ( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE ) { sb.append(n.getNodeValue()); }
			}
			return sb.toString();
		}
		/** A text node holding the given text, for a retriever of text. */
		XMLNode textNode(String text) { return new XMLNode(node.getOwnerDocument().createTextNode(text)); }
	}

	public static class XMLElement extends XMLNode implements Iterable<XMLElement> {
		public XMLElement(Element element) { super(element); }
		public List<XMLNode> attributes() {
			List<XMLNode> list = new ArrayList<>();
			NamedNodeMap map = node.getAttributes();
			for ( int i = 0; i < map.getLength(); i++ ) { list.add(new XMLNode(map.item(i))); }
			return list;
		}
		/** The child elements. */
		@Override
		public Iterator<XMLElement> iterator() {
			List<XMLElement> list = new ArrayList<>();
			NodeList children = node.getChildNodes();
			for ( int i = 0; i < children.getLength(); i++ ) {
				if ( children.item(i) instanceof Element ) { list.add(new XMLElement((Element)children.item(i))); }
			}
			return list.iterator();
		}
	}

	public static DocumentBuilder xmlCreateBuilder(boolean ignoringComments, boolean coalescing, boolean validating, EntityResolver resolver) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setIgnoringComments(ignoringComments);
		factory.setCoalescing(coalescing);
		factory.setValidating(validating);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(resolver);
			return builder;
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The root element, or null (with a message) when the text does not parse. */
	public static XMLElement xmlParse(DocumentBuilder builder, Reader reader) {
		try {
			return new XMLElement(builder.parse(new InputSource(reader)).getDocumentElement());
		} catch (Exception ex) {
			System.err.println("XMLUtility.xmlParse: " + ex);
			return null;
		}
	}

	/** Where the retrieval stands, and where it reports what it did not process. */
	public static class XMLRetrCtxt implements Cloneable {
		public PrintWriter logger;
		private String path;
		public XMLRetrCtxt(XMLNode node, PrintWriter logger) {
			this.logger = logger;
			this.path = "/" + node.name();
		}
		public XMLRetrCtxt duplicate() {
			try {
				return (XMLRetrCtxt)clone();
			} catch (CloneNotSupportedException ex) {
				throw new IllegalStateException(ex);
			}
		}
		public XMLRetrCtxt push(String name) {
			XMLRetrCtxt ctx = duplicate();
			ctx.path = path + "/" + name;
			return ctx;
		}
		public XMLRetrCtxt push(XMLNode node) { return push(node.name()); }
		public void warningNoProcess(XMLNode node) {
			logger.println("not processed: " + path + "/" + (node.node instanceof Attr ? "@" : "") + node.name());
		}
	}

	public interface XMLRetriever<C extends XMLRetrCtxt> {
		String getText();
		/** Takes what it needs from an element or an attribute; ctx stands at that node's parent element. */
		void retrieve(XMLNode node, C ctx);
	}

	public interface XMLKeyValueRetriever<K,C> {
		K getKey(C ctx);
	}

	public interface XMLPostProcessor<C extends XMLRetrCtxt> {
		void postProcess(C ctx);
	}

	/** An attribute's value or an element's own text; anything else on the element is reported. */
	public static class XMLTextRetriever<C extends XMLRetrCtxt> implements XMLRetriever<C> {
		private String text;
		@Override
		public void retrieve(XMLNode node, C ctx) {
			if ( node instanceof XMLElement ) {
				for ( XMLNode attr : ((XMLElement)node).attributes() ) { ctx.push(node).warningNoProcess(attr); }
				for ( XMLElement child : (XMLElement)node ) { ctx.push(node).warningNoProcess(child); }
			}
			text = node.text().trim();
		}
		@Override
		public String getText() { return text; }
		public boolean hasValidText() { return TextUtility.textIsValid(text); }
	}

	public static class XMLIntegerRetriever<C extends XMLRetrCtxt> extends XMLTextRetriever<C> {
		private final int defaultValue;
		public XMLIntegerRetriever(int defaultValue) { this.defaultValue = defaultValue; }
		public int getInteger() { return getAsInteger(defaultValue); }
		public int getAsInteger(int defaultValue) {
			try {
				return hasValidText() ? Integer.parseInt(getText()) : defaultValue;
			} catch (NumberFormatException ex) {
				return defaultValue;
			}
		}
	}

	/** An element whose attributes and children are handed to the retrievers named for them. */
	public static class XMLUniversalRetriever<C extends XMLRetrCtxt> implements XMLRetriever<C> {
		private final Map<String,XMLRetriever<C>> m_attributes = new HashMap<>();
		private final Map<String,XMLRetriever<C>> m_nodes = new HashMap<>();
		private XMLRetriever<C> textRetriever;
		private XMLPostProcessor<C> postProcessor;
		/** true: the element's whole text, descendants included, goes to the text retriever, and children are not visited. */
		protected boolean wholeText = false;

		/** r null: the attribute is known and ignored. */
		public XMLUniversalRetriever<C> addAttributeRetriever(String name, XMLRetriever<C> r) {
			m_attributes.put(name, r);
			return this;
		}
		/** r null: the node is known and ignored. */
		public XMLUniversalRetriever<C> addNodeRetriever(String name, XMLRetriever<C> r) {
			m_nodes.put(name, r);
			return this;
		}
		public XMLUniversalRetriever<C> addIgnoreAttributes(String... names) {
			for ( String name : names ) { addAttributeRetriever(name, null); }
			return this;
		}
		public XMLUniversalRetriever<C> addIgnoreNodes(String... names) {
			for ( String name : names ) { addNodeRetriever(name, null); }
			return this;
		}
		public XMLUniversalRetriever<C> setTextRetriever(XMLRetriever<C> r) {
			textRetriever = r;
			return this;
		}
		public XMLUniversalRetriever<C> setPostProcessor(XMLPostProcessor<C> p) {
			postProcessor = p;
			return this;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void retrieve(XMLNode node, C ctx) {
			if ( !(node instanceof XMLElement) ) {
				ctx.warningNoProcess(node);
				return;
			}
			XMLElement element = (XMLElement)node;
			C here = (C)ctx.push(element);
			for ( XMLNode attr : element.attributes() ) { dispatch(m_attributes, attr, here); }
			if ( !wholeText ) {
				for ( XMLElement child : element ) { dispatch(m_nodes, child, here); }
			}
			if ( textRetriever != null ) {
				String text = wholeText ? TextUtility.textToOneLine(element.node.getTextContent()) : element.text();
				textRetriever.retrieve(element.textNode(text), here);
			}
			if ( postProcessor != null ) { postProcessor.postProcess(here); }
		}
		private void dispatch(Map<String,XMLRetriever<C>> m_retrievers, XMLNode node, C here) {
			if ( !m_retrievers.containsKey(node.name()) ) {
				here.warningNoProcess(node);
				return;
			}
			XMLRetriever<C> r = m_retrievers.get(node.name());
			if ( r != null ) { r.retrieve(node, here); }
		}

		@Override
		public String getText() { return textRetriever == null ? null : textRetriever.getText(); }
		public boolean hasValidText() { return TextUtility.textIsValid(getText()); }
	}

	/** The whole text of an element and its descendants (a paragraph with inline tags, an organisation). */
	public static class XMLNodeValueCollector<C extends XMLRetrCtxt> extends XMLUniversalRetriever<C> {
		public XMLNodeValueCollector(XMLRetriever<C> r) {
			setTextRetriever(r);
			wholeText = true;
		}
	}

	/** Each occurrence of the node gets a new item, retrieved and appended. */
	public static class XMLListRetriever<E extends XMLRetriever<C>,C extends XMLRetrCtxt> extends ArrayList<E> implements XMLRetriever<C> {
		private final Supplier<E> supplier;
		public XMLListRetriever(Supplier<E> supplier) { this.supplier = supplier; }
		@Override
		public void retrieve(XMLNode node, C ctx) {
			E item = supplier.get();
			item.retrieve(node, ctx);
			add(item);
		}
		@Override
		public String getText() { return isEmpty() ? null : get(0).getText(); }
		/** The valid texts of the items, in order. */
		public List<String> getTextList() {
			List<String> list = new ArrayList<>();
			for ( E item : this ) {
				if ( TextUtility.textIsValid(item.getText()) ) { list.add(item.getText()); }
			}
			return list;
		}
	}

	/** Each occurrence of the node gets a new value, retrieved and put under its own key. */
	public static class XMLMapRetriever<K,V extends XMLRetriever<C> & XMLKeyValueRetriever<K,C>,C extends XMLRetrCtxt> extends LinkedHashMap<K,V> implements XMLRetriever<C> {
		private final Supplier<V> supplier;
		public XMLMapRetriever(Supplier<V> supplier) { this.supplier = supplier; }
		@Override
		public void retrieve(XMLNode node, C ctx) {
			V value = supplier.get();
			value.retrieve(node, ctx);
			put(value.getKey(ctx), value);
		}
		@Override
		public String getText() { return null; }
	}
}
