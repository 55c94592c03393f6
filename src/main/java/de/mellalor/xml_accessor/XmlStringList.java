package de.mellalor.xml_accessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to initialize a list of string done in xml into a real list of strings.
 */
public final class XmlStringList implements IInitializableFromXmlNode 
{	
	/**
	* Initialize empty list.
	*/
	public XmlStringList()
	{	
		_xml_tag = "";
		_list = new ArrayList<String>();
	}

	/**
	* Initialize list. Pass xml_tag_name of elements and list_root_xml_node,
	* the XmlNode of root element of your list.
	*/
	public XmlStringList(String element_xml_tag, XmlNode list_root_xml_node)
	{	
		_xml_tag = element_xml_tag;
		_list = new ArrayList<String>();
		
		init_from_xml(list_root_xml_node);
	}

	@Override
	public void init_from_xml(XmlNode xml) 
	{	
		// Appends to the current list, so a second call duplicates the entries.
		List<XmlNode> children = xml.child_nodes(_xml_tag);
		
		for (XmlNode child : children)
			_list.add(child.value());
	}

	/**
	* Get string tag name in list.
	*/
	public String get_xml_tag()
	{
		return _xml_tag;
	}
			
	/**
	* Set string tag name in list. Does not reinitialise list!
	*/
	public void set_xml_tag(String value)
	{
		// Only later init_from_xml() calls use the new tag.
		_xml_tag = value;
	}
	
	/**
	* Reference to underlying list of strings.
	*/
	public List<String> get_list()
	{
		// Returns the live list, so changes made through it show up here.
		return _list;
	}
	public void set_list(ArrayList<String> value)
	{
		_list = value;
	}
	
	
	// ---------------------------------------------------------------------------------------------
	
	
	private String _xml_tag;
	private List<String> _list;
}
