package de.mellalor.xml_accessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class treats XML nodes like objects.
 * Use this class to access XML data like explained below:
 * Simply get this class to work with XML.
 * 
 * At first, get an instance of an XmlNode. You can initialize
 * one of these by passing the XML as a String or InputStream.
 * Using child_node("your-xml-node"), you can now access a child
 * of your root node.
 * To get the data out of your XML node, you just need to use
 * the functions you'd expect - value() to get the node value
 * and attribute("your-attr") to get an attribute.
 * 
 * With this class, it's now possible to avoid all kinds of 
 * lookups and casting, and the XML accessible through a type-safe
 * interface.
 */
public final class XmlNode 
{
	// --------------------------------------------------------------------------------------------------------------------
	// ------------------ public interface ------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------		
		
	public XmlNode()
	{
		// With no element set, child_node() reports "not been initialized" and the accessors
		// return empty results.
		_name = "";
		_node = null;
		_error = false;
		_error_message = "";
	}

	/**
	* Initializes this XmlNode. If there's an error while loading,
	* the node is in error state and calls to child_nodes(), attribute()
	* and value() return an empty list and empty strings.
	*/
	public XmlNode(String xml)
	{		
		_name = "root";
		if (xml == null)
		{
			set_error("Node '" + _name + "': This Node could not be initialized. " +
					  "null String received.");
			return;
		}
		
		init_with_reader(new StringReader(xml));
	}

	/**
	* Initializes this XmlNode. If there's an error while loading,
	* the node is in error state and calls to child_nodes(), attribute()
	* and value() return an empty list and empty strings.
	*/
	public XmlNode(InputStream xml)
	{		
		_name = "root";
		if (xml == null)
		{
			set_error("Node '" + _name + "': This Node could not be initialized. " +
					  "null String received.");
			return;
		}
		
		// Bytes are decoded as UTF-8, XML's default encoding. The parser receives characters, so
		// the document's encoding declaration does not change this.
		init_with_reader(new BufferedReader(new InputStreamReader(xml, Charset.forName("UTF-8"))));
	}

	private void init_with_reader(Reader xml)
	{		
		Document mydoc = null;
		try
		{
			try
			{								
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setIgnoringComments(true);
				// Coalescing merges CDATA into the surrounding text, and ignoring comments keeps
				// them from becoming the first child. Both let getValue() read the whole text from
				// one first child.
				dbf.setCoalescing(true);
				// keep external entities and DTDs from being resolved
				disable_feature(dbf, "http://xml.org/sax/features/external-general-entities");
				disable_feature(dbf, "http://xml.org/sax/features/external-parameter-entities");
				disable_feature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(xml);
				mydoc = db.parse(is);
				
				xml.close();
			}
			catch (Exception e)
			{			
				// A parse failure leaves mydoc null, which puts this node into the error state
				// below.
				e.printStackTrace();
			}			
		}
		finally
		{
			// Closes the reader again so it is released even when parsing throws. Errors from
			// closing are dropped.
			try {xml.close();}
			catch (Exception e) {}
		}
		
		if (mydoc != null)
		{
			_node = mydoc.getDocumentElement();
			return;
		}
		
		set_error("Node '" + _name + "': This Node could not be initialized. " +
				  "Error parsing document.");
	}
	
	
	/**
	* Get child node for name. Check if instance is in error state before
	* using any of it's returned children.
	*/
	public XmlNode child_node(String name)
	{
		// Never returns null. A missing or failed child comes back in error state, so callers
		// check get_error().
		XmlNode ret = new XmlNode();
		
		ret._name = name;
		
		if (_error) {
			// The message is prefixed once per level, so a failure deep in a chain keeps the
			// original cause at its end.
			ret.set_error("Node '" + _name + "': Error was set, propagating error message: " + _error_message);
			return ret;
		}
		
		if (_node == null) {
			ret.set_error("Node '" + _name + "': This Node has not been initialized");
			return ret;
		}
		
		Element new_node = null;
		// getElementsByTagName searches all descendants in document order. An element counts as a
		// child when its parent is this node's element, and the first such match is used.
		NodeList elements = _node.getElementsByTagName(name);
		for (int i = 0; i < elements.getLength(); i++)
		{
			if (elements.item(i).getParentNode() == _node)
			{
				new_node = (Element)elements.item(i);
				break;
			}
		}
		
		if(new_node == null) {
			ret.set_error("Node '" + _name + "': No such child element: " + name);
			return ret;
		}
		
		ret._node = new_node;
		return ret;
	}
	
	/**
	* Get list of children for name. Check if instance is in error state before
	* using any of it's returned children.
	*/
	public List<XmlNode> child_nodes(String name)
	{
		List<XmlNode> ret = new ArrayList<XmlNode>();
		
		// An error or uninitialized node yields an empty list, never null. The returned nodes are
		// never in error state.
		if (!_error && _node != null)
		{					
			NodeList node_list = _node.getElementsByTagName(name);   
			
			for (int i = 0; i < node_list.getLength(); i++)
			{
				if (node_list.item(i).getParentNode() == _node)
				{
					XmlNode new_node = new XmlNode();
					new_node._name = name;
					new_node._node = (Element)node_list.item(i);
					ret.add(new_node);
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	* Use to get XML attributes.
	*/	
	public String attribute(String name)
	{
		String ret = "";
		
		if (!_error && _node != null)
		{
			// DOM returns "" for an absent attribute, so a missing attribute cannot be told apart
			// from an empty one.
			ret = _node.getAttribute(name);
		}
		
		return ret;
	}
	
	/**
	* Use to get the XML node value.
	*/
	public String value()
	{
		String ret = "";
		
		if (!_error && _node != null)
		{
			ret = getValue(_node);
		}
		
		return ret;
	}

	/**
	* Use to get name of this node.
	*/
	public String name()
	{
		return _name;
	}

	/**
	* Check for error state. If you have an error, call get_error_message()
	* to get some explanation on what went wrong.
	*/
	public boolean get_error()
	{
		return _error;
	}		
	public String get_error_message()
	{
		return _error_message;
	}
		
	
	// --------------------------------------------------------------------------------------------------------------------
	// ------------------ internals -------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------------------------------		
	
	private String _name = "";
	private Element _node = null;
	private boolean _error = false;
	private String _error_message = "";
	private void set_error(String message)
	{
		_error = true;
		_error_message = message;
	}
	private static void disable_feature(DocumentBuilderFactory factory, String feature)
	{
		// parsers that don't know the feature are left as they are
		try {factory.setFeature(feature, false);}
		catch (Exception e) {}
	}
	private String getValue(Element e)
	{		
	    String data = "";
	    // Only the first child is read. An element that starts with a child element, or has no
	    // content, gives "".
	    Node child = e.getFirstChild();
	    if (child instanceof CharacterData)
	    {
	    	CharacterData cd = (CharacterData) child;
	    	data = cd.getData();
	    }
	    return data;
	}
}
