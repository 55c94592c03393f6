package de.mellalor.xml_accessor;

/**
 * Objects that want to be able to initialize themselves from an
 * XML Node provide an init_from_xml() function. 
 * Use this interface if you just want to be able to init an 
 * object from an XML node.
 */
public interface IInitializableFromXmlNode 
{
	/**
	 * Runs on an already constructed instance; XmlObjectsList builds each element through the
	 * class's no-argument constructor before calling this.
	 */
	void init_from_xml(XmlNode xml);
}
