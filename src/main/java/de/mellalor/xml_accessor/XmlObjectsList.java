package de.mellalor.xml_accessor;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of XML nodes that are initialized into list of objects.
 */
public final class XmlObjectsList<T extends IInitializableFromXmlNode> implements IInitializableFromXmlNode
{		
	/**
	* Initialize empty list.
	*/
	public XmlObjectsList()
	{	
		_class = null;
		_xml_tag = "";
		_list = new ArrayList<T>();
	}

	/**
	* Initialize list. Pass xml_tag_name of elements and list_root_xml_node,
	* the XmlNode of root element of your list.
	*/
	public XmlObjectsList(String element_xml_tag, XmlNode list_root_xml_node, 
						  Class<T> c)
	{	
		_class = c;
		_xml_tag = element_xml_tag;
		_list = new ArrayList<T>();
		
		init_from_xml(list_root_xml_node);
	}
	
			
	@Override
	public void init_from_xml(XmlNode xml)
	{				
		// Appends to the current list, so calling this again adds duplicates. A node in error
		// state adds nothing.
		List<XmlNode> nodes = xml.child_nodes(_xml_tag);
		for (XmlNode item : nodes)
		{
			// A failing item is printed and skipped while the rest still load, so the count can be
			// lower than the number of matching elements.
			try
			{
				// Requires an accessible no-argument constructor on _class.
				T listobj = _create_instance(_class);
				listobj.init_from_xml(item);
				_list.add(listobj);
			}
			catch (Exception e)
			{				
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	
	/**
	* Get copy of underlying list.
	*/
	public final List<T> get_list()
	{
		// Only the list is copied; the items are shared with this object.
		return new ArrayList<T>(_list);
	}
	
	
	/**
	* Get item at specific position.
	*/
	public final T get_item(int index)
	{
		// An index outside 0..get_count()-1 throws IndexOutOfBoundsException.
		return _list.get(index);
	}
	
	/**
	* Set item at specific position.
	*/
	public final void set_item(int index, T value)
	{
		_list.set(index, value);
	}
	
	
	/**
	* Count items in underlying list.
	*/
	public final int get_count()
	{
		return _list.size();
	}
			
	
		
	// ---------------------------------------------------------------------------------------------
	
	
	private Class<T> _class = null;
	private T _create_instance(Class<T> c) throws InstantiationException, IllegalAccessException
	{
		return c.newInstance();
	}
	private String _xml_tag = "";
	private ArrayList<T> _list = new ArrayList<T>();
}
